/*
 * Stand-in for the Honeywell decoder SDK's DecodeWindowing (com.hsm.barcode, see Decoder): its
 * window, upper left a b and lower right c d in the image.
 */
package com.hsm.barcode;

public class DecodeWindowing {
    public static class a_2 {
        public int a;
        public int b;
        public int c;
        public int d;
    }
}
