// Stand-in for JavaCPP's com.googlecode.javacpp.Pointer (JavaCV's JNI libraries are not served
// here): no native memory, a pointer is a Java object and, in its subclasses, a Java array.
package com.googlecode.javacpp;

public class Pointer {
    protected int position = 0;

    public int position() {
        return position;
    }
}
