/*
 * Keeps one eagerly created instance whose volatile flag lets a power call on one thread be seen
 * by scanners on another without locking. The flag has three values: null before any power call,
 * then true or false after the latest one.
 */
package com.ralvivan.iot.support.barcode;

/**
 * The module's power as the platform's power calls (Platform.Hardware powerOn and powerOff) left
 * it, for the scanners to see whether it was already on.
 */
public final class PowerStateHolder {
    private static final PowerStateHolder instance = new PowerStateHolder();

    private volatile Boolean powered;

    public static PowerStateHolder getInstance() {
        return instance;
    }

    private PowerStateHolder() {
    }

    /** Whether the last power call left the module on; null before any. */
    public Boolean hadBeenPowered() {
        return powered;
    }

    /** The platform writes "off" at once: a power-off is never delayed. */
    public boolean isPowerOffDelayed() {
        return false;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
    }
}
