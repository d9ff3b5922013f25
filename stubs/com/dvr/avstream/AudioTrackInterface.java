// Stand-in for the DVR vendor SDK's audio callback (the SDK is not served): 16-bit PCM.
package com.dvr.avstream;

public interface AudioTrackInterface {
    void InputAudioData(int channel, byte[] pcm, int len);
}
