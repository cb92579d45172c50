/*
 * Its no-argument constructor fixes the SerialBarcodeScanner times, so whoever creates it passes
 * none.
 */
package com.ralvivan.iot.support.barcode;

/**
 * The Zebra2100 scanner: the serial scanner. The provider gives it no times; it has those of the
 * Zebra4710 (3 ms ready wait, 3000 ms wait, 5 ms between scans).
 */
class Zebra2100BarcodeScanner extends SerialBarcodeScanner {

    Zebra2100BarcodeScanner() {
        super(3, 3000, 5);
    }
}
