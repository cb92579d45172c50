package com.ralvivan.iot.support.barcode;

/** The Honeywell N6603 imager, November variant (the provider's pick on November and its like products). */
class HoneywellN6603NovemberBarcodeScanner extends HoneywellN6603BarcodeScanner {
}
