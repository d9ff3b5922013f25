// Stand-in for JavaCPP's com.googlecode.javacpp.BytePointer: a byte array and a position in it.
package com.googlecode.javacpp;

public class BytePointer extends Pointer {
    private final byte[] array;

    public BytePointer(byte[] array) {
        this.array = array;
    }

    public byte[] array() {
        return array;
    }

    public BytePointer position(int position) {
        this.position = position;
        return this;
    }

    public BytePointer get(byte[] dst, int offset, int length) {
        System.arraycopy(array, position, dst, offset, length);
        return this;
    }
}
