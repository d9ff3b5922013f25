// Stand-in for JavaCV's FFmpeg binding com.googlecode.javacv.cpp.swscale (not served here): it
// converts YUV 4:2:0 planes to packed RGB24 (BT.601) of the same size, the one conversion asked for.
package com.googlecode.javacv.cpp;

import com.googlecode.javacpp.DoublePointer;
import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.Pointer;
import com.googlecode.javacpp.PointerPointer;

public class swscale {
    public static final int SWS_FAST_BILINEAR = 1;

    public static class SwsContext extends Pointer {
        private int width;
    }

    public static SwsContext sws_getContext(int srcW, int srcH, int srcFormat, int dstW, int dstH, int dstFormat,
            int flags, Pointer srcFilter, Pointer dstFilter, DoublePointer param) {
        SwsContext context = new SwsContext();
        context.width = srcW;
        return context;
    }

    public static void sws_freeContext(SwsContext context) {
    }

    /** srcSlice and dst each point at a picture, whose planes are its data(0), data(1), data(2). */
    public static int sws_scale(SwsContext context, PointerPointer srcSlice, IntPointer srcStride, int srcSliceY,
            int srcSliceH, PointerPointer dst, IntPointer dstStride) {
        avcodec.AVPicture in = (avcodec.AVPicture) srcSlice.get(0);
        byte[] y = in.data(0).array(), u = in.data(1).array(), v = in.data(2).array();
        byte[] rgb = ((avcodec.AVPicture) dst.get(0)).data(0).array();
        for (int row = srcSliceY; row < srcSliceY + srcSliceH; row++) {
            for (int col = 0; col < context.width; col++) {
                double luma = 1.164 * ((y[row * srcStride.get(0) + col] & 0xff) - 16);
                int cb = (u[row / 2 * srcStride.get(1) + col / 2] & 0xff) - 128;
                int cr = (v[row / 2 * srcStride.get(2) + col / 2] & 0xff) - 128;
                int out = row * dstStride.get(0) + col * 3;
                rgb[out] = clip(luma + 1.596 * cr);
                rgb[out + 1] = clip(luma - 0.392 * cb - 0.813 * cr);
                rgb[out + 2] = clip(luma + 2.017 * cb);
            }
        }
        return srcSliceH;
    }

    private static byte clip(double value) {
        return (byte) Math.max(0, Math.min(255, (int) Math.round(value)));
    }
}
