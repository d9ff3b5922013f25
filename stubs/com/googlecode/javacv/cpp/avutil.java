// Stand-in for JavaCV's FFmpeg binding com.googlecode.javacv.cpp.avutil (not served here):
// memory is Java's, so freeing is left to the garbage collector.
package com.googlecode.javacv.cpp;

import com.googlecode.javacpp.Pointer;

public class avutil {
    public static void av_free(Pointer pointer) {
    }
}
