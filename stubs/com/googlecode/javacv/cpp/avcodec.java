// Stand-in for JavaCV's FFmpeg binding com.googlecode.javacv.cpp.avcodec (not served here): the
// H.264 decoder (codec id 28) hands each packet, an Annex B access unit, to jcodec's H264Decoder,
// which keeps its reference frames across calls, and fills the frame's YUV 4:2:0 planes.
package com.googlecode.javacv.cpp;

import com.googlecode.javacpp.BytePointer;
import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.Pointer;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.Picture;

public class avcodec {
    public static final int CODEC_ID_H264 = 28;
    public static final int PIX_FMT_YUV420P = 0;
    public static final int PIX_FMT_RGB24 = 2;

    public static class AVCodec extends Pointer {
    }

    public static class AVCodecContext extends Pointer {
        private int width, height, pix_fmt;
        private H264Decoder decoder;

        public int width() { return width; }
        public AVCodecContext width(int width) { this.width = width; return this; }
        public int height() { return height; }
        public AVCodecContext height(int height) { this.height = height; return this; }
        public int pix_fmt() { return pix_fmt; }
        public AVCodecContext pix_fmt(int pix_fmt) { this.pix_fmt = pix_fmt; return this; }
    }

    public static class AVPicture extends Pointer {
        final BytePointer[] data = new BytePointer[4];
        IntPointer linesize = new IntPointer(0, 0, 0, 0);

        public BytePointer data(int i) { return data[i]; }
        public IntPointer linesize() { return linesize; }
        public int linesize(int i) { return linesize.get(i); }
    }

    public static class AVFrame extends AVPicture {
    }

    public static class AVPacket extends Pointer {
        private BytePointer data;
        private int size;

        public AVPacket data(BytePointer data) { this.data = data; return this; }
        public int size() { return size; }
        public AVPacket size(int size) { this.size = size; return this; }
    }

    public static AVCodec avcodec_find_decoder(int id) {
        // Only the H.264 id finds a decoder in this stub, while FFmpeg returns decoders for many
        // other codec ids.
        return id == CODEC_ID_H264 ? new AVCodec() : null;
    }

    public static AVCodecContext avcodec_alloc_context2(int mediaType) {
        return new AVCodecContext();
    }

    public static AVFrame avcodec_alloc_frame() {
        return new AVFrame();
    }

    public static int avcodec_open(AVCodecContext context, AVCodec codec) {
        context.decoder = new H264Decoder();
        return 0;
    }

    public static int avcodec_close(AVCodecContext context) {
        context.decoder = null;
        return 0;
    }

    /** Only RGB24 is asked for: one packed plane, 3 bytes a pixel. */
    public static int avpicture_alloc(AVPicture picture, int pix_fmt, int width, int height) {
        // Any other pixel format fails here with -1, unlike FFmpeg, which allocates planes for
        // every format it supports.
        if (pix_fmt != PIX_FMT_RGB24) {
            return -1;
        }
        picture.data[0] = new BytePointer(new byte[width * 3 * height]);
        picture.linesize = new IntPointer(width * 3, 0, 0, 0);
        return 0;
    }

    public static void avpicture_free(AVPicture picture) {
        picture.data[0] = null;
    }

    public static void av_init_packet(AVPacket packet) {
        packet.data = null;
        packet.size = 0;
    }

    /** Decodes the packet's bytes from its position; returns the bytes used, or -1 on an error. */
    public static int avcodec_decode_video2(AVCodecContext context, AVFrame frame, int[] got_picture, AVPacket packet) {
        got_picture[0] = 0;
        // This stub never sets the context's width and height from the stream as FFmpeg's decoder
        // does, so the caller must set them before decoding.
        int[][] planes = new int[3][context.width * context.height];
        Picture picture;
        try {
            picture = context.decoder.decodeFrame(ByteBuffer.wrap(packet.data.array(), packet.data.position(), packet.size).slice(), planes);
        } catch (RuntimeException e) {
            return -1;
        }
        if (picture != null) {
            int[] lines = new int[4];
            for (int c = 0; c < 3; c++) {
                int[] plane = picture.getPlaneData(c);
                byte[] bytes = new byte[picture.getPlaneWidth(c) * picture.getPlaneHeight(c)];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) plane[i];
                }
                frame.data[c] = new BytePointer(bytes);
                lines[c] = picture.getPlaneWidth(c);
            }
            frame.linesize = new IntPointer(lines);
            got_picture[0] = 1;
        }
        // The stub reports the whole packet as used, whereas FFmpeg returns the number of bytes it
        // actually consumed.
        return packet.size;
    }
}
