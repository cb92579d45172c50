/*
 * Reads the device's product and the IoT module's hardware settings from system properties through
 * SysProp. It powers the module by having ShellExecutor echo "on" or "off" into the file the power
 * property names. getInstance hands out one Platform, whose single Hardware object records in
 * holders the process ids that powered the module on. SamCardModelATest expects init to be refused
 * while that set is non-empty. Enum settings are matched by exact constant name after trimming,
 * and an unset or unknown name yields null rather than an exception.
 */
package com.ralvivan.iot.support.platform;

import com.ralvivan.iot.support.barcode.PowerStateHolder;
import com.ralvivan.support.util.ShellExecutor;
import com.ralvivan.support.util.SysProp;

import java.util.HashSet;
import java.util.Set;

/**
 * The IoT platform of the device: its product and the hardware of its module (serial port, baud
 * rate, holders, power). Everything comes from system properties (see the README's settings).
 */
public final class Platform {
    /** The product's name, one of the Product constants. */
    public static final String PROP_PRODUCT = "iot.platform.product";
    /** The module's serial port, e.g. /dev/ttyS1. */
    public static final String PROP_PORT = "iot.module.port";
    /** The module's baud rate, e.g. 115200. */
    public static final String PROP_BAUDRATE = "iot.module.baudrate";
    /** The file that powers the module: "on" or "off" is written to it. */
    public static final String PROP_POWER = "iot.module.power";
    /** The barcode module's model, one of the BarcodeModule.Model constants. */
    public static final String PROP_BARCODE_MODEL = "iot.barcode.model";
    /** The barcode module's scanner, a BarcodeDeviceProvider constant's name; unset: no IoT barcode module. */
    public static final String PROP_BARCODE_SCANNER = "iot.barcode.scanner";

    public enum Product {
        Alpha, Bravo, Charlie, Delta, Echo, Foxtrot, Golf, Hotel, India, Juliett, Lima, Mike, November, Oscar, Papa,
        Quebec, Romeo
    }

    public static final class BarcodeModule {
        public enum Model {
            Bravo, Delta, Echo, Golf, Hotel, India, Juliett, Kilo, Lima, Oscar
        }

        private final Model model;

        BarcodeModule(Model model) {
            this.model = model;
        }

        public Model getModel() {
            return model;
        }
    }

    /** What is plugged in as the module. */
    public static final class Descriptor {
        private final BarcodeModule module;

        Descriptor(BarcodeModule module) {
            this.module = module;
        }

        public BarcodeModule getModule() {
            return module;
        }
    }

    /**
     * The module's hardware. A caller that powers it on holds it until release(), so a second user
     * sees getHolders().size() != 0.
     */
    public static final class Hardware {
        /**
         * Being a HashSet, repeated powerOn calls from one process leave a single entry. powerOff
         * keeps the entries; only release() empties the set.
         */
        private final Set<Integer> holders = new HashSet<Integer>();

        public String getSerialPort() {
            return SysProp.getSysProp(PROP_PORT);
        }

        public int getBaudRate() {
            // An unset property reads as "", which gives 0. A value that is not a number makes
            // parseInt throw NumberFormatException.
            String rate = SysProp.getSysProp(PROP_BAUDRATE).trim();
            return rate.length() == 0 ? 0 : Integer.parseInt(rate);
        }

        public Set<Integer> getHolders() {
            return holders;
        }

        /**
         * The power file is written first, then PowerStateHolder is updated, and the pid is
         * recorded last. Sharing the lock with powerOff and release keeps these steps from
         * interleaving with theirs.
         */
        public synchronized void powerOn() {
            power("on");
            PowerStateHolder.getInstance().setPowered(true);
            holders.add(android.os.Process.myPid());
        }

        public synchronized void powerOff() {
            power("off");
            PowerStateHolder.getInstance().setPowered(false);
        }

        public synchronized void release() {
            holders.clear();
        }

        /**
         * A new Descriptor is built on each call. Its model is null when the property is unset or
         * names no Model constant.
         */
        public Descriptor getDescriptor() {
            return new Descriptor(new BarcodeModule(valueOf(BarcodeModule.Model.class, PROP_BARCODE_MODEL)));
        }

        private static void power(String state) {
            String file = SysProp.getSysProp(PROP_POWER).trim();
            // When the power property is empty, the shell call is skipped, and only
            // PowerStateHolder changes.
            if (file.length() != 0) {
                ShellExecutor.execute("echo " + state + " > " + file);
            }
        }
    }

    /**
     * Created lazily under the class lock by getInstance, and never reset afterwards.
     */
    private static Platform instance;
    /**
     * There is one Hardware per Platform, so every caller of getBarcodeHardware shares the same
     * holders set.
     */
    private final Hardware barcodeHardware = new Hardware();

    public static synchronized Platform getInstance() {
        if (instance == null) {
            instance = new Platform();
        }
        return instance;
    }

    private Platform() {
    }

    /** The product, or null when the setting names none. */
    public Product getProduct() {
        return valueOf(Product.class, PROP_PRODUCT);
    }

    public Hardware getBarcodeHardware() {
        return barcodeHardware;
    }

    /**
     * A linear scan that compares name() exactly, case included. For example, " delta" trims to
     * "delta", which matches no constant, so the method returns null.
     */
    private static <E extends Enum<E>> E valueOf(Class<E> type, String prop) {
        String name = SysProp.getSysProp(prop).trim();
        for (E e : type.getEnumConstants()) {
            if (e.name().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
