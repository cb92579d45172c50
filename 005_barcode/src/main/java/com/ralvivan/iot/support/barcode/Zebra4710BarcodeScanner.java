/*
 * Forwards the ready wait, barcode wait and minimum scan interval to SerialBarcodeScanner and
 * overrides nothing. Its constructor is package-private, so only this package creates it.
 */
package com.ralvivan.iot.support.barcode;

/** The Zebra4710 scanner: the serial scanner with the provider's times. */
class Zebra4710BarcodeScanner extends SerialBarcodeScanner {

    Zebra4710BarcodeScanner(int waitTimeForDeviceReadyAfterPowerOn, int maxTimeWaitingForBarcodeAfterTrig,
            int minTimeBetweenScanningByMs) {
        super(waitTimeForDeviceReadyAfterPowerOn, maxTimeWaitingForBarcodeAfterTrig, minTimeBetweenScanningByMs);
    }
}
