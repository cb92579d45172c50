/*
 * Passes the provider's ready wait, barcode wait and minimum scan gap straight to
 * SerialBarcodeScanner, with no behaviour of its own.
 */
package com.ralvivan.iot.support.barcode;

/** The NewLandEm3096 scanner: the serial scanner with the provider's times. */
class NewLandEm3096BarcodeScanner extends SerialBarcodeScanner {

    NewLandEm3096BarcodeScanner(int waitTimeForDeviceReadyAfterPowerOn, int maxTimeWaitingForBarcodeAfterTrig,
            int minTimeBetweenScanningByMs) {
        super(waitTimeForDeviceReadyAfterPowerOn, maxTimeWaitingForBarcodeAfterTrig, minTimeBetweenScanningByMs);
    }
}
