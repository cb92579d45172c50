/*
 * Stand-in for the Honeywell decoder SDK's DecodeWindowing (com.hsm.barcode, see Decoder): its
 * DecodeWindow, upper left UpperLeftX UpperLeftY and lower right LowerRightX LowerRightY in the
 * image.
 */
package com.hsm.barcode;

public class DecodeWindowing {
    public static class DecodeWindow {
        public int UpperLeftX;
        public int UpperLeftY;
        public int LowerRightX;
        public int LowerRightY;
    }
}
