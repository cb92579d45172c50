/* Stand-in for the Honeywell decoder SDK's DecoderException (com.hsm.barcode, see Decoder). */
package com.hsm.barcode;

public class DecoderException extends Exception {
    private final int errorCode;

    public DecoderException(int errorCode) {
        super("decoder error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
