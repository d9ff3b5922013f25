// Stand-in for JavaCV's FFmpeg binding com.googlecode.javacv.cpp.avformat (not served here):
// GetVideoThread reads no container, so these do nothing.
package com.googlecode.javacv.cpp;

import com.googlecode.javacpp.Pointer;

public class avformat {
    public static class AVFormatContext extends Pointer {
    }

    public static void av_register_all() {
    }

    public static void av_close_input_file(AVFormatContext context) {
    }
}
