/*
 * Stand-in for the Honeywell decoder SDK's DecodeResult (com.hsm.barcode, see Decoder): the caller
 * only creates one for a wait; the decoded data comes from Decoder.getBarcodeByteData.
 */
package com.hsm.barcode;

public class DecodeResult {
}
