// Stand-in for JavaCPP's com.googlecode.javacpp.IntPointer: an int array, used for line sizes.
package com.googlecode.javacpp;

public class IntPointer extends Pointer {
    private final int[] array;

    public IntPointer(int... array) {
        this.array = array;
    }

    public int get(int i) {
        return array[position + i];
    }
}
