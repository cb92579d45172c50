package com.ralvivan.iot.support.barcode;

/** The Honeywell N6603 imager, Golf variant (the provider's pick on Golf and its like products). */
class HoneywellN6603GolfBarcodeScanner extends HoneywellN6603BarcodeScanner {
}
