/*
 * Stand-in for the Honeywell decoder SDK's decoder listener (com.hsm.barcode, see Decoder): a is
 * asked while a wait for a decode goes on (false ends it), b on multiple reads.
 */
package com.hsm.barcode;

public interface a_2 {
    boolean a();

    boolean b();
}
