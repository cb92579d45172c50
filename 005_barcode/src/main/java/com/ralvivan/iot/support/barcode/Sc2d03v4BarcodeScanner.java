/*
 * Hands the three provider times to SerialBarcodeScanner as they come; all reading and triggering
 * is the serial scanner's own.
 */
package com.ralvivan.iot.support.barcode;

/** The Sc2d03v4 scanner: the serial scanner with the provider's times. */
class Sc2d03v4BarcodeScanner extends SerialBarcodeScanner {

    Sc2d03v4BarcodeScanner(int waitTimeForDeviceReadyAfterPowerOn, int maxTimeWaitingForBarcodeAfterTrig,
            int minTimeBetweenScanningByMs) {
        super(waitTimeForDeviceReadyAfterPowerOn, maxTimeWaitingForBarcodeAfterTrig, minTimeBetweenScanningByMs);
    }
}
