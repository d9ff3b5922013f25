// Stand-in for the DVR vendor SDK's com.dvr.avstream.AVStream (the SDK is not served): the stream
// of one channel; once started it hands each video frame and audio block that DvrNet reads for
// that channel to the interface set for it.
package com.dvr.avstream;

public class AVStream {
    public static final int VIDEO = 0;
    public static final int AUDIO = 1;

    private int channel;
    private boolean playing = false;
    private RealPlayInterface video;
    private AudioTrackInterface audio;

    public void GetHandle(int channel) {
        this.channel = channel;
    }

    public void SetVideoInterface(RealPlayInterface video) {
        this.video = video;
    }

    public void SetAudioInterface(AudioTrackInterface audio) {
        this.audio = audio;
    }

    public void StartPlay() {
        playing = true;
    }

    /** Called by DvrNet's reader with one packet of this stream's channel. */
    public void InputData(int type, byte[] data, int width, int height) {
        if (!playing) {
            return;
        }
        RealPlayInterface video = this.video;
        AudioTrackInterface audio = this.audio;
        if (type == VIDEO && video != null) {
            video.RealPlayRGBFrame(channel, data, width, height);
        } else if (type == AUDIO && audio != null) {
            audio.InputAudioData(channel, data, data.length);
        }
    }
}
