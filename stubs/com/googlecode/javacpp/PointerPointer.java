// Stand-in for JavaCPP's com.googlecode.javacpp.PointerPointer: an array of pointers.
package com.googlecode.javacpp;

public class PointerPointer extends Pointer {
    private final Pointer[] array;

    public PointerPointer(Pointer... array) {
        this.array = array;
    }

    public Pointer get(int i) {
        return array[position + i];
    }
}
