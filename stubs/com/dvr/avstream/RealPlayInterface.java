// Stand-in for the DVR vendor SDK's video callback (the SDK is not served): one RGB565 frame.
package com.dvr.avstream;

public interface RealPlayInterface {
    void RealPlayRGBFrame(int channel, byte[] rgb565, int width, int height);
}
