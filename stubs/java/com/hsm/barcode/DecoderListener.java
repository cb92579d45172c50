/*
 * Stand-in for the Honeywell decoder SDK's DecoderListener (com.hsm.barcode, see Decoder):
 * onKeepGoingCallback is asked while a wait for a decode goes on (false ends it),
 * onMultiReadCallback on multiple reads.
 */
package com.hsm.barcode;

public interface DecoderListener {
    boolean onKeepGoingCallback();

    boolean onMultiReadCallback();
}
