/*
 * Adds nothing to SerialBarcodeScanner: its ready wait after power-on, its longest wait after
 * trigger and its least gap between scans pass through unchanged.
 */
package com.ralvivan.iot.support.barcode;

/** The CompatibleTrigPin scanner: the serial scanner with the provider's times. */
class CompatibleTrigPinBarcodeScanner extends SerialBarcodeScanner {

    CompatibleTrigPinBarcodeScanner(int waitTimeForDeviceReadyAfterPowerOn, int maxTimeWaitingForBarcodeAfterTrig,
            int minTimeBetweenScanningByMs) {
        super(waitTimeForDeviceReadyAfterPowerOn, maxTimeWaitingForBarcodeAfterTrig, minTimeBetweenScanningByMs);
    }
}
