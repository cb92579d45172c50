/*
 * Stand-in for the Honeywell decoder SDK's Decoder (com.hsm.barcode, a library of the device's
 * imaging engine that no registry serves), with only the members HoneywellBarcodeScanner calls.
 * The engine is the file $STUB_ROOT/dev/imager: absent, connecting fails; its text is what lies
 * before the imager, one barcode as "SYMBOLOGY X Y DATA" (SYMBOLOGY a SymbologyConfig.symID, e.g.
 * 3 Code 128, 10 EAN-13, 17 QR; X Y its place in the image), or nothing. A wait for a decode
 * decodes that barcode when its symbology is enabled (flag 1), DATA's length is within the
 * symbology's lengths and, while the decode window mode is not 0, X Y lie inside the decode window
 * (until one is set, the engine's own: the middle of its 640x480 image, 160 120 to 480 360).
 */
package com.hsm.barcode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class Decoder {
    /** The lengths any symbology allows. */
    private static final int MIN_RANGE = 1, MAX_RANGE = 4096;

    private final Path imager = Paths.get(System.getenv("STUB_ROOT"), "dev", "imager");
    private final Map<Integer, SymbologyConfig> symbologies = new HashMap<>();
    private volatile boolean connected;
    private DecoderListener listener;
    private int windowMode;
    private DecodeWindowing.DecodeWindow window;
    private byte[] barcode;

    /** A fresh connection has the engine's defaults: no symbology enabled, window mode 0, its window. */
    public synchronized void connectDecoderLibrary() throws DecoderException {
        if (!Files.exists(imager)) {
            throw new DecoderException(1);
        }
        symbologies.clear();
        windowMode = 0;
        window = new DecodeWindowing.DecodeWindow();
        window.UpperLeftX = 160;
        window.UpperLeftY = 120;
        window.LowerRightX = 480;
        window.LowerRightY = 360;
        connected = true;
    }

    /**
     * Only clears the connected flag, which ends a running wait at its next look, and keeps the
     * symbology settings, window and listener, where the real SDK releases the imaging engine.
     */
    public void disconnectDecoderLibrary() throws DecoderException {
        connected = false;
    }

    public void setDecoderListeners(DecoderListener listener) throws DecoderException {
        this.listener = listener;
    }

    /**
     * Looks at the imager every 20 ms until it decodes, timeout ms pass, the listener's
     * onKeepGoingCallback says false, the library disconnects or the thread is interrupted.
     */
    public void waitForDecodeTwo(int timeout, DecodeResult result) throws DecoderException {
        barcode = null;
        long end = System.currentTimeMillis() + timeout;
        while (connected && (listener == null || listener.onKeepGoingCallback())) {
            barcode = decode();
            if (barcode != null || System.currentTimeMillis() >= end) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The data of the last wait's decode, null when it decoded nothing. */
    public byte[] getBarcodeByteData() throws DecoderException {
        return barcode;
    }

    private synchronized byte[] decode() {
        String[] seen;
        try {
            seen = new String(Files.readAllBytes(imager), StandardCharsets.UTF_8).trim().split(" ", 4);
        } catch (IOException e) {
            return null;
        }
        if (seen.length < 4) {
            return null;
        }
        SymbologyConfig c = symbology(Integer.parseInt(seen[0]));
        int x = Integer.parseInt(seen[1]), y = Integer.parseInt(seen[2]);
        String data = seen[3];
        if ((c.Flags & 1) == 0 || data.length() < c.MinLength || data.length() > c.MaxLength) {
            return null;
        }
        if (windowMode != 0 && window != null && (x < window.UpperLeftX || x > window.LowerRightX || y < window.UpperLeftY || y > window.LowerRightY)) {
            return null;
        }
        return data.getBytes(StandardCharsets.UTF_8);
    }

    private SymbologyConfig symbology(int id) {
        SymbologyConfig c = symbologies.get(id);
        if (c == null) {
            c = new SymbologyConfig(id);
            c.MinLength = MIN_RANGE;
            c.MaxLength = MAX_RANGE;
            symbologies.put(id, c);
        }
        return c;
    }

    public synchronized void getSymbologyConfig(SymbologyConfig config) throws DecoderException {
        SymbologyConfig c = symbology(config.symID);
        config.Flags = c.Flags;
        config.MinLength = c.MinLength;
        config.MaxLength = c.MaxLength;
    }

    /** Mask 1 sets the flags, 2 the least length, 4 the greatest. */
    public synchronized void setSymbologyConfig(SymbologyConfig config) throws DecoderException {
        SymbologyConfig c = symbology(config.symID);
        if ((config.Mask & 1) != 0) {
            c.Flags = config.Flags;
        }
        if ((config.Mask & 2) != 0) {
            c.MinLength = config.MinLength;
        }
        if ((config.Mask & 4) != 0) {
            c.MaxLength = config.MaxLength;
        }
    }

    /**
     * Gives the same fixed least length for every symbology and ignores the argument, unlike the
     * real SDK, which reports the range of the symbology asked for.
     */
    public int getSymbologyMinRange(int symbology) throws DecoderException {
        return MIN_RANGE;
    }

    /**
     * Gives the same fixed greatest length for every symbology and ignores the argument, unlike
     * the real SDK, whose range differs by symbology.
     */
    public int getSymbologyMaxRange(int symbology) throws DecoderException {
        return MAX_RANGE;
    }

    public synchronized void setDecodeWindowMode(int mode) throws DecoderException {
        windowMode = mode;
    }

    public synchronized void setDecodeWindow(DecodeWindowing.DecodeWindow window) throws DecoderException {
        this.window = window;
    }

    /** The imager has no screen to show the window on. */
    public void setShowDecodeWindow(int mode) throws DecoderException {
    }

    /** No barcode here is text to read: the OCR settings change no decode. */
    public void setOCRMode(int mode) throws DecoderException {
    }

    /**
     * Ignores the templates, as setOCRUserTemplate does, where the real SDK applies them to OCR
     * reads.
     */
    public void setOCRTemplates(int templates) throws DecoderException {
    }

    public void setOCRUserTemplate(byte[] template) throws DecoderException {
    }

    /** The stand-in's image needs no light. */
    public void setLightsMode(int mode) throws DecoderException {
    }
}
