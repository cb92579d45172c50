/*
 * Maps each scanner model to a factory for its BarcodeScanner and hands out one cached scanner per
 * constant. Each constant stores a Callable. Most are anonymous classes whose create() picks a
 * scanner class, usually by switching on the platform product. The others pass a scanner built in
 * place, which the first constructor wraps in a Callable that returns it. Scanner arguments are
 * the ready wait after power-on, the longest wait for a barcode and the shortest gap between
 * scans, all in ms. getBarcodeDevice runs the factory when first asked and caches the result in
 * the constant.
 */
package com.ralvivan.iot.support.barcode;

import android.os.SystemClock;

import com.ralvivan.iot.support.platform.Platform;
import com.ralvivan.support.openapi.StBarcodeScanner;
import com.ralvivan.support.util.SharedPrefs;

import java.util.concurrent.Callable;

/**
 * Every constant given a scanner instance constructs it when this enum class initializes, even if
 * that constant is never used; SerialBarcodeScanner's field initializer also builds its
 * SerialTransceiver at that moment. Constants given a Callable construct nothing until their first
 * getBarcodeDevice call.
 */
public enum BarcodeDeviceProvider {
        /**
         * Quebec gets the compatible-trigger subclass and every other product the plain serial
         * scanner, both with an 850 ms ready wait; on Quebec, adjustTimeByProduct raises it to
         * 875.
         */
        CompatibleTrigPin(new Callable<BarcodeScanner>() {
            @Override
            public BarcodeScanner call() throws Exception {
                return create();
            }

            BarcodeScanner create() throws Exception {
                Platform.Product product = Platform.getInstance().getProduct();

                switch (product) {
                    case Quebec:
                        // The empty braces make an anonymous subclass that adds no behavior; the
                        // same pattern recurs below.
                        return new CompatibleTrigPinBarcodeScanner(adjustTimeByProduct(850), 3000, 75) {
                        };
                    default:
                        return new SerialBarcodeScanner(adjustTimeByProduct(850), 3000, 75) {
                        };
                }
            }
        }),
        /**
         * Uses a fixed 100 ms ready wait that bypasses adjustTimeByProduct, and its getModel
         * returns null rather than the base class's unknown model, so code reading the model must
         * accept null.
         */
        Test(new SerialBarcodeScanner(100, 3000, 75) {
            @Override
            public StBarcodeScanner.BarcodeScannerModel getModel() {
                return null;
            }
        }),
        /**
         * The adjusted ready wait here is 0 ms or 25 ms depending on product, and the minimum gap
         * between scans is 85 ms.
         */
        MotorolaSE655(new SerialBarcodeScanner(adjustTimeByProduct(0), 3000, 85) {
        }),
        MotorolaSE955(new SerialBarcodeScanner(adjustTimeByProduct(7), 3000, 2) {
        }),
        /**
         * Mike, Lima and India get the model-specific subclass with a 200 ms ready wait, 225 after
         * adjustment; other products get the serial scanner with 110 ms, or 135 on Quebec, Golf,
         * Juliett or Papa.
         */
        ZebraEm1350(new Callable<BarcodeScanner>() {
            @Override
            public BarcodeScanner call() throws Exception {
                return create();
            }

            BarcodeScanner create() throws Exception {
                Platform.Product product = Platform.getInstance().getProduct();
                switch (product) {
                    case Mike:
                    case Lima:
                    case India:
                        return new ZebraEm1350BarcodeScanner(adjustTimeByProduct(200), 3000, 2) {
                        };
                    default:
                        return new SerialBarcodeScanner(adjustTimeByProduct(110), 3000, 2) {
                        };
                }
            }

        }),
        /**
         * No product switch: every product gets the same subclass, with a ready wait of 3 ms, or
         * 28 ms after adjustment.
         */
        Zebra4710(new Callable<BarcodeScanner>() {
            @Override
            public BarcodeScanner call() {
                return create();
            }

            BarcodeScanner create() {
                return new Zebra4710BarcodeScanner(adjustTimeByProduct(3), 3000, 5);
            }

        }),

        /**
         * Mike, Lima and India get the subclass to which getBarcodeDevice passes a context, with a
         * 500 ms ready wait (525 adjusted); other products use the serial scanner with 285 ms.
         */
        HoneywellN4313(new Callable<BarcodeScanner>() {
            @Override
            public BarcodeScanner call() throws Exception {
                return create();
            }

            BarcodeScanner create() throws Exception {

                Platform.Product product = Platform.getInstance().getProduct();
                switch (product) {
                    case Mike:
                    case Lima:
                    case India:
                        return new HoneywellBarcodeScanner(adjustTimeByProduct(500), 3000, 3) {
                        };
                    default:
                        return new SerialBarcodeScanner(adjustTimeByProduct(285), 3000, 3) {
                        };
                }
            }

        }),

        /**
         * Same product split as the previous constant, but both branches share an 850 ms ready
         * wait and a 5 ms minimum scan gap.
         */
        HoneywellN3680(new Callable<BarcodeScanner>() {
            @Override
            public BarcodeScanner call() throws Exception {
                return create();
            }

            BarcodeScanner create() throws Exception {
                Platform.Product product = Platform.getInstance().getProduct();
                switch (product) {
                    case Mike:
                    case Lima:
                    case India:
                        return new HoneywellBarcodeScanner(adjustTimeByProduct(850), 3000, 5) {
                        };
                    default:
                        return new SerialBarcodeScanner(adjustTimeByProduct(850), 3000, 5) {
                        };
                }
            }

        }),

        /**
         * Chooses among four subclasses built with no arguments. This factory never calls
         * adjustTimeByProduct, so an unlisted product gets the default class instead of an
         * exception.
         */
        HoneywellN6603(new Callable<BarcodeScanner>() {
            @Override
            public BarcodeScanner call() {
                return create();
            }

            BarcodeScanner create() {
                Platform.Product product = Platform.getInstance().getProduct();
                switch (product) {
                    case Quebec:
                    case Papa:
                        return new HoneywellN6603QuebecBarcodeScanner();
                    case Juliett:
                    case Golf:
                        return new HoneywellN6603GolfBarcodeScanner();
                    case November:
                    case Oscar:
                    case Romeo:
                        return new HoneywellN6603NovemberBarcodeScanner();
                    default:
                        return new HoneywellN6603BarcodeScanner();
                }
            }

        }),

        NewLandEm3096(new Callable<BarcodeScanner>() {
            @Override
            public BarcodeScanner call() throws Exception {
                return create();
            }

            BarcodeScanner create() throws Exception {
                Platform.Product product = Platform.getInstance().getProduct();

                switch (product) {
                    case Mike:
                    case Lima:
                    case India:
                        return new NewLandEm3096BarcodeScanner(adjustTimeByProduct(200), 3000, 3) {
                            @Override
                            public void stopTrigger() {
                                super.stopTrigger();
                                // Both branches of this factory hold the caller 5 ms after the
                                // stop command goes out, so the next step starts no sooner.
                                SystemClock.sleep(5);
                            }
                        };
                    default:
                        return new SerialBarcodeScanner(adjustTimeByProduct(3), 3000, 3) {
                            @Override
                            public void stopTrigger() {
                                super.stopTrigger();
                                SystemClock.sleep(5);
                            }
                        };
                }
            }

        }),

        NewLandEm3070(new SerialBarcodeScanner(adjustTimeByProduct(400), 3000, 75) {
            @Override
            public void stopTrigger() {
                super.stopTrigger();
                SystemClock.sleep(5);
            }
        }),
        MindeoUe966(new SerialBarcodeScanner(adjustTimeByProduct(400), 3000, 75) {
        }),
        /**
         * A scanner that reads no serial data: waitBeforeNextScan arms a flag, readBarcode waits
         * for it and returns one fixed result, and stopTrigger disarms it.
         */
        St908NoSelected(new SerialBarcodeScanner(2, 3000, 2) {

            @Override
            public void waitBeforeNextScan() {
                selected = true;
            }

            @Override
            public void stopTrigger() {
                // Does not call super, so no stop command reaches the serial port.
                selected = false;
            }

            // Volatile so that a change made by one thread is seen by readBarcode polling on
            // another.
            private volatile boolean selected = false;

            @Override
            public BarcodeScanner.BarcodeResult readBarcode() throws InterruptedException {
                // Checks once per second with no timeout, so a result can lag the arming call by
                // up to 1000 ms, and readBarcode returns only when armed or interrupted.
                while (!selected) {
                    Thread.sleep(1000);
                }
                // Clearing the flag makes each arming yield exactly one result.
                selected = false;
                return BarcodeScanner.BarcodeResult.BarcodeResultFactory.fromBytes("0000000".getBytes());
            }
        }),
        /**
         * Oscar gets its own subclass and every other product the default one; neither goes
         * through adjustTimeByProduct.
         */
        Zebra4750(new Callable<BarcodeScanner>() {
            @Override
            public BarcodeScanner call() {
                return create();
            }

            BarcodeScanner create() {
                Platform.Product product = Platform.getInstance().getProduct();
                switch (product) {
                    case Oscar:
                        return new Zebra4750OscarBarcodeScanner();
                    default:
                        return new Zebra4750BarcodeScanner();
                }
            }

        }),
        /**
         * Built when the enum initializes: a ready wait of 3 ms (28 adjusted), a minimum scan gap
         * of 3 ms, and a 5 ms pause after each stop command.
         */
        NewLandEm3096_115230(new SerialBarcodeScanner(adjustTimeByProduct(3), 3000, 3) {
            @Override
            public void stopTrigger() {
                super.stopTrigger();
                SystemClock.sleep(5);
            }
        }),

        Zebra2100(new Callable<BarcodeScanner>() {
            @Override
            public BarcodeScanner call() {
                return create();
            }

            BarcodeScanner create() {
                return new Zebra2100BarcodeScanner();
            }
        }),
        /**
         * Mike, Lima and India get the model-specific subclass and other products the serial
         * scanner. The subclass path always waits 625 ms because those three products get +25; the
         * serial path waits 600 or 625 ms.
         */
        SC2D03V4(new Callable<BarcodeScanner>() {
            @Override
            public BarcodeScanner call() throws Exception {
                return create();
            }

            BarcodeScanner create() throws Exception {
                Platform.Product product = Platform.getInstance().getProduct();

                switch (product) {
                    case Mike:
                    case Lima:
                    case India:
                        return new Sc2d03v4BarcodeScanner(adjustTimeByProduct(600), 3000, 2) {
                        };
                    default:
                        return new SerialBarcodeScanner(adjustTimeByProduct(600), 3000, 2) {
                        };
                }
            }

        }),
        /**
         * Same product split and timings as SC2D03V4.
         */
        XHZC(new Callable<BarcodeScanner>() {
            @Override
            public BarcodeScanner call() throws Exception {
                return create();
            }

            BarcodeScanner create() throws Exception {
                Platform.Product product = Platform.getInstance().getProduct();

                switch (product) {
                    case Mike:
                    case Lima:
                    case India:
                        return new XhzcBarcodeScanner(adjustTimeByProduct(600), 3000, 2) {
                        };
                    default:
                        return new SerialBarcodeScanner(adjustTimeByProduct(600), 3000, 2) {
                        };
                }
            }

        });

    /**
     * Cache filled on the first successful factory call. Since each constant exists once, all
     * callers of a constant share this one scanner and its transceiver.
     */
    private BarcodeScanner barcodeDevice;

    /**
     * The factory that getBarcodeDevice runs until it returns a non-null scanner.
     */
    private final Callable<BarcodeScanner> barcodeDeviceGetter;

    // Some products need 25 ms more before the scanner is ready after power on.
    private static int adjustTimeByProduct(final int timeByMs) {
        // Example: adjustTimeByProduct(850) gives 875 on Quebec and 850 on Delta.
        final Platform.Product product = Platform.getInstance().getProduct();
        switch (product) {
            case India:
            case Lima:
            case Mike:
                return timeByMs + 25;
            case Quebec:
            case Golf:
            case Juliett:
                return timeByMs + 25;
            case Delta:
            case Alpha:
            case Bravo:
                return timeByMs;
            case November:
            case Oscar:
            case Romeo:
                return timeByMs;
            case Papa:
                return timeByMs + 25;
            case Charlie:
            case Echo:
            case Foxtrot:
                return timeByMs;
            case Hotel:
                return timeByMs;
            default:
                // Any unlisted product throws. For constants built in place this happens while the
                // enum class initializes; inside a factory, getBarcodeDevice turns it into
                // IllegalStateException.
                throw new UnsupportedOperationException("unadapted product :" + product);
        }
    }

    /**
     * Wraps an instance built in place so both kinds of constant share the factory path; its
     * Callable always returns that same object.
     */
    BarcodeDeviceProvider(final BarcodeScanner barcodeDevice) {
        this(new Callable<BarcodeScanner>() {
            @Override
            public BarcodeScanner call() {
                return barcodeDevice;
            }
        });
    }

    BarcodeDeviceProvider(Callable<BarcodeScanner> barcodeDeviceGetter) {
        this.barcodeDeviceGetter = barcodeDeviceGetter;
    }

    /**
     * The first call builds and caches the scanner, and later calls return that same object. A
     * failing getter is printed and rethrown as IllegalStateException with no cause; the field
     * stays null, so the next call tries again. A getter returning null is also retried on each
     * call. A Honeywell scanner gets the context the library was given (SharedPrefs.init) each
     * time.
     */
    public BarcodeScanner getBarcodeDevice() {
        if (barcodeDevice == null) {
            try {
                barcodeDevice = barcodeDeviceGetter.call();
            } catch (Exception e) {
                e.printStackTrace();
                throw new IllegalStateException();
            }
        }
        if (barcodeDevice instanceof HoneywellBarcodeScanner) {
            ((HoneywellBarcodeScanner) barcodeDevice).setContext(SharedPrefs.getContext());
        }
        return barcodeDevice;
    }

}
