// Stand-in for JavaCPP's com.googlecode.javacpp.DoublePointer: only passed as null.
package com.googlecode.javacpp;

public class DoublePointer extends Pointer {
}
