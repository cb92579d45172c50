/*
 * Groups the shared parts of a serial-port protocol layer in one package-private abstract holder.
 * These are a table-driven 16-bit checksum over byte arrays and the interfaces that separate a
 * session from the raw link beneath it. A session registers listeners per command id, opens and
 * closes, and writes from a data source. A link writes bytes and reports start, data and stop to
 * one SerialPortListener. SerialPortListenerProxy lets that listener be swapped or cleared from
 * other threads while callbacks keep arriving. The holder has no state of its own; the only shared
 * state is the checksum table, built once when Crc16 is initialized.
 */
package com.ralvivan.support.uhf;

import com.ralvivan.support.uhf.util.RfidLog;
import java.io.ByteArrayInputStream;
import java.io.IOException;

abstract class SerialPortBase {

    /**
     * Marker for events dispatched to an {@link EventHandler}.
     */
    interface Event {
    }

    /**
     * A handler is bound to one Event subtype, so PortSession's listener type decides which events
     * a registered handler can take.
     */
    interface EventHandler<T extends Event> {
         void handle(T event);
    }

    /**
     * Computes a 16-bit checksum one byte at a time from a 256-entry lookup table, shifting the
     * register left so each input byte is combined with the register's high byte.
     */
    protected static class Crc16 {
        /**
         * Filled once in the static initializer; every lookup index is masked to 0..255, so all
         * 256 slots must be populated before crc16 runs.
         */
        private static final short CRC_TABLE[];
        /**
         * Initial value of CRC
         */
        private static final short INITIAL_VALUE = (short) 0xffFF;

        /**
         * Returns a new two-byte array, high byte first, or null for a null buffer. An empty
         * buffer skips the loop, so the register stays 0xFFFF and the final inversion yields
         * {0x00, 0x00}.
         */
        public static byte[] crc16(byte[] buffer) {
            if (buffer == null) {
                return null;
            }
            // Reading through a stream yields each byte as 0..255 and ends with -1, which is what
            // stops the loop.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffer);
            int value;
            short register = INITIAL_VALUE;
            while ((value = byteArrayInputStream.read()) != -1) {
                byte b = (byte) value;
                // The short register is sign-extended when promoted, so >>> 8 can leave extra high
                // bits. Casting to byte keeps only the register's top eight bits XORed with the
                // input, and & 0xFF makes that an unsigned index. Example: register 0xFFFF and
                // input 0x01 give ix 0xFE, which is 254.
                final int ix = (byte) ((register >>> 8) ^ b) & 0xFF;
                // Shifting left by eight and casting back to short drops the byte just consumed
                // and moves the low byte up to become the new high byte, then the table entry is
                // folded in.
                register = (short) ((register << 8) ^ CRC_TABLE[ix]);
            }
            // Inverts all 16 bits as the last step, so the result depends on both the starting
            // value and this inversion; any checksum compared against this one must be produced
            // the same way.
            register = (short) (register ^ ((short) 0xffff));
            byte[] ret = new byte[2];
            // Big-endian order: ret[0] holds bits 15..8 and ret[1] bits 7..0. The byte cast after
            // >>> 8 keeps the right top byte even when register is negative.
            ret[0] = (byte) (register >>> 8);
            ret[1] = (byte) register;
            return ret;
        }

        static {

            // count walks the table from index 0 upward. The entries below must stay in exactly
            // this order because position is the lookup key, and exactly 256 assignments fill the
            // array without running past its end.
            int count = 0;
            CRC_TABLE = new short[256];
            CRC_TABLE[count++] = 0;
            CRC_TABLE[count++] = 4129;
            CRC_TABLE[count++] = 8258;
            CRC_TABLE[count++] = 12387;
            CRC_TABLE[count++] = 16516;
            CRC_TABLE[count++] = 20645;
            CRC_TABLE[count++] = 24774;
            CRC_TABLE[count++] = 28903;
            CRC_TABLE[count++] = -32504;
            CRC_TABLE[count++] = -28375;
            CRC_TABLE[count++] = -24246;
            CRC_TABLE[count++] = -20117;
            CRC_TABLE[count++] = -15988;
            CRC_TABLE[count++] = -11859;
            CRC_TABLE[count++] = -7730;
            CRC_TABLE[count++] = -3601;
            CRC_TABLE[count++] = 4657;
            CRC_TABLE[count++] = 528;
            CRC_TABLE[count++] = 12915;
            CRC_TABLE[count++] = 8786;
            CRC_TABLE[count++] = 21173;
            CRC_TABLE[count++] = 17044;
            CRC_TABLE[count++] = 29431;
            CRC_TABLE[count++] = 25302;
            CRC_TABLE[count++] = -27847;
            CRC_TABLE[count++] = -31976;
            CRC_TABLE[count++] = -19589;
            CRC_TABLE[count++] = -23718;
            CRC_TABLE[count++] = -11331;
            CRC_TABLE[count++] = -15460;
            CRC_TABLE[count++] = -3073;
            CRC_TABLE[count++] = -7202;
            CRC_TABLE[count++] = 9314;
            CRC_TABLE[count++] = 13379;
            CRC_TABLE[count++] = 1056;
            CRC_TABLE[count++] = 5121;
            CRC_TABLE[count++] = 25830;
            CRC_TABLE[count++] = 29895;
            CRC_TABLE[count++] = 17572;
            CRC_TABLE[count++] = 21637;
            CRC_TABLE[count++] = -23190;
            CRC_TABLE[count++] = -19125;
            CRC_TABLE[count++] = -31448;
            CRC_TABLE[count++] = -27383;
            CRC_TABLE[count++] = -6674;
            CRC_TABLE[count++] = -2609;
            CRC_TABLE[count++] = -14932;
            CRC_TABLE[count++] = -10867;
            CRC_TABLE[count++] = 13907;
            CRC_TABLE[count++] = 9842;
            CRC_TABLE[count++] = 5649;
            CRC_TABLE[count++] = 1584;
            CRC_TABLE[count++] = 30423;
            CRC_TABLE[count++] = 26358;
            CRC_TABLE[count++] = 22165;
            CRC_TABLE[count++] = 18100;
            CRC_TABLE[count++] = -18597;
            CRC_TABLE[count++] = -22662;
            CRC_TABLE[count++] = -26855;
            CRC_TABLE[count++] = -30920;
            CRC_TABLE[count++] = -2081;
            CRC_TABLE[count++] = -6146;
            CRC_TABLE[count++] = -10339;
            CRC_TABLE[count++] = -14404;
            CRC_TABLE[count++] = 18628;
            CRC_TABLE[count++] = 22757;
            CRC_TABLE[count++] = 26758;
            CRC_TABLE[count++] = 30887;
            CRC_TABLE[count++] = 2112;
            CRC_TABLE[count++] = 6241;
            CRC_TABLE[count++] = 10242;
            CRC_TABLE[count++] = 14371;
            CRC_TABLE[count++] = -13876;
            CRC_TABLE[count++] = -9747;
            CRC_TABLE[count++] = -5746;
            CRC_TABLE[count++] = -1617;
            CRC_TABLE[count++] = -30392;
            CRC_TABLE[count++] = -26263;
            CRC_TABLE[count++] = -22262;
            CRC_TABLE[count++] = -18133;
            CRC_TABLE[count++] = 23285;
            CRC_TABLE[count++] = 19156;
            CRC_TABLE[count++] = 31415;
            CRC_TABLE[count++] = 27286;
            CRC_TABLE[count++] = 6769;
            CRC_TABLE[count++] = 2640;
            CRC_TABLE[count++] = 14899;
            CRC_TABLE[count++] = 10770;
            CRC_TABLE[count++] = -9219;
            CRC_TABLE[count++] = -13348;
            CRC_TABLE[count++] = -1089;
            CRC_TABLE[count++] = -5218;
            CRC_TABLE[count++] = -25735;
            CRC_TABLE[count++] = -29864;
            CRC_TABLE[count++] = -17605;
            CRC_TABLE[count++] = -21734;
            CRC_TABLE[count++] = 27814;
            CRC_TABLE[count++] = 31879;
            CRC_TABLE[count++] = 19684;
            CRC_TABLE[count++] = 23749;
            CRC_TABLE[count++] = 11298;
            CRC_TABLE[count++] = 15363;
            CRC_TABLE[count++] = 3168;
            CRC_TABLE[count++] = 7233;
            CRC_TABLE[count++] = -4690;
            CRC_TABLE[count++] = -625;
            CRC_TABLE[count++] = -12820;
            CRC_TABLE[count++] = -8755;
            CRC_TABLE[count++] = -21206;
            CRC_TABLE[count++] = -17141;
            CRC_TABLE[count++] = -29336;
            CRC_TABLE[count++] = -25271;
            CRC_TABLE[count++] = 32407;
            CRC_TABLE[count++] = 28342;
            CRC_TABLE[count++] = 24277;
            CRC_TABLE[count++] = 20212;
            CRC_TABLE[count++] = 15891;
            CRC_TABLE[count++] = 11826;
            CRC_TABLE[count++] = 7761;
            CRC_TABLE[count++] = 3696;
            CRC_TABLE[count++] = -97;
            CRC_TABLE[count++] = -4162;
            CRC_TABLE[count++] = -8227;
            CRC_TABLE[count++] = -12292;
            CRC_TABLE[count++] = -16613;
            CRC_TABLE[count++] = -20678;
            CRC_TABLE[count++] = -24743;
            CRC_TABLE[count++] = -28808;
            CRC_TABLE[count++] = -28280;
            CRC_TABLE[count++] = -32343;
            CRC_TABLE[count++] = -20022;
            CRC_TABLE[count++] = -24085;
            CRC_TABLE[count++] = -12020;
            CRC_TABLE[count++] = -16083;
            CRC_TABLE[count++] = -3762;
            CRC_TABLE[count++] = -7825;
            CRC_TABLE[count++] = 4224;
            CRC_TABLE[count++] = 161;
            CRC_TABLE[count++] = 12482;
            CRC_TABLE[count++] = 8419;
            CRC_TABLE[count++] = 20484;
            CRC_TABLE[count++] = 16421;
            CRC_TABLE[count++] = 28742;
            CRC_TABLE[count++] = 24679;
            CRC_TABLE[count++] = -31815;
            CRC_TABLE[count++] = -27752;
            CRC_TABLE[count++] = -23557;
            CRC_TABLE[count++] = -19494;
            CRC_TABLE[count++] = -15555;
            CRC_TABLE[count++] = -11492;
            CRC_TABLE[count++] = -7297;
            CRC_TABLE[count++] = -3234;
            CRC_TABLE[count++] = 689;
            CRC_TABLE[count++] = 4752;
            CRC_TABLE[count++] = 8947;
            CRC_TABLE[count++] = 13010;
            CRC_TABLE[count++] = 16949;
            CRC_TABLE[count++] = 21012;
            CRC_TABLE[count++] = 25207;
            CRC_TABLE[count++] = 29270;
            CRC_TABLE[count++] = -18966;
            CRC_TABLE[count++] = -23093;
            CRC_TABLE[count++] = -27224;
            CRC_TABLE[count++] = -31351;
            CRC_TABLE[count++] = -2706;
            CRC_TABLE[count++] = -6833;
            CRC_TABLE[count++] = -10964;
            CRC_TABLE[count++] = -15091;
            CRC_TABLE[count++] = 13538;
            CRC_TABLE[count++] = 9411;
            CRC_TABLE[count++] = 5280;
            CRC_TABLE[count++] = 1153;
            CRC_TABLE[count++] = 29798;
            CRC_TABLE[count++] = 25671;
            CRC_TABLE[count++] = 21540;
            CRC_TABLE[count++] = 17413;
            CRC_TABLE[count++] = -22565;
            CRC_TABLE[count++] = -18438;
            CRC_TABLE[count++] = -30823;
            CRC_TABLE[count++] = -26696;
            CRC_TABLE[count++] = -6305;
            CRC_TABLE[count++] = -2178;
            CRC_TABLE[count++] = -14563;
            CRC_TABLE[count++] = -10436;
            CRC_TABLE[count++] = 9939;
            CRC_TABLE[count++] = 14066;
            CRC_TABLE[count++] = 1681;
            CRC_TABLE[count++] = 5808;
            CRC_TABLE[count++] = 26199;
            CRC_TABLE[count++] = 30326;
            CRC_TABLE[count++] = 17941;
            CRC_TABLE[count++] = 22068;
            CRC_TABLE[count++] = -9908;
            CRC_TABLE[count++] = -13971;
            CRC_TABLE[count++] = -1778;
            CRC_TABLE[count++] = -5841;
            CRC_TABLE[count++] = -26168;
            CRC_TABLE[count++] = -30231;
            CRC_TABLE[count++] = -18038;
            CRC_TABLE[count++] = -22101;
            CRC_TABLE[count++] = 22596;
            CRC_TABLE[count++] = 18533;
            CRC_TABLE[count++] = 30726;
            CRC_TABLE[count++] = 26663;
            CRC_TABLE[count++] = 6336;
            CRC_TABLE[count++] = 2273;
            CRC_TABLE[count++] = 14466;
            CRC_TABLE[count++] = 10403;
            CRC_TABLE[count++] = -13443;
            CRC_TABLE[count++] = -9380;
            CRC_TABLE[count++] = -5313;
            CRC_TABLE[count++] = -1250;
            CRC_TABLE[count++] = -29703;
            CRC_TABLE[count++] = -25640;
            CRC_TABLE[count++] = -21573;
            CRC_TABLE[count++] = -17510;
            CRC_TABLE[count++] = 19061;
            CRC_TABLE[count++] = 23124;
            CRC_TABLE[count++] = 27191;
            CRC_TABLE[count++] = 31254;
            CRC_TABLE[count++] = 2801;
            CRC_TABLE[count++] = 6864;
            CRC_TABLE[count++] = 10931;
            CRC_TABLE[count++] = 14994;
            CRC_TABLE[count++] = -722;
            CRC_TABLE[count++] = -4849;
            CRC_TABLE[count++] = -8852;
            CRC_TABLE[count++] = -12979;
            CRC_TABLE[count++] = -16982;
            CRC_TABLE[count++] = -21109;
            CRC_TABLE[count++] = -25112;
            CRC_TABLE[count++] = -29239;
            CRC_TABLE[count++] = 31782;
            CRC_TABLE[count++] = 27655;
            CRC_TABLE[count++] = 23652;
            CRC_TABLE[count++] = 19525;
            CRC_TABLE[count++] = 15522;
            CRC_TABLE[count++] = 11395;
            CRC_TABLE[count++] = 7392;
            CRC_TABLE[count++] = 3265;
            CRC_TABLE[count++] = -4321;
            CRC_TABLE[count++] = -194;
            CRC_TABLE[count++] = -12451;
            CRC_TABLE[count++] = -8324;
            CRC_TABLE[count++] = -20581;
            CRC_TABLE[count++] = -16454;
            CRC_TABLE[count++] = -28711;
            CRC_TABLE[count++] = -24584;
            CRC_TABLE[count++] = 28183;
            CRC_TABLE[count++] = 32310;
            CRC_TABLE[count++] = 20053;
            CRC_TABLE[count++] = 24180;
            CRC_TABLE[count++] = 11923;
            CRC_TABLE[count++] = 16050;
            CRC_TABLE[count++] = 3793;
            CRC_TABLE[count++] = 7920;
        }

    }

    /**
     * Exposes a byte form and an int size; nothing shown here ties the two values together.
     */
    interface Packet {
        int size();

        byte[] getBytes();

    }

    @Deprecated
    interface ByteReader {
        abstract int read(byte[] buffer, int offset, int amount);
    }

    /**
     * A higher-level session over a port; listeners are keyed by command id, and L bounds them to
     * EventHandler types.
     */
    protected interface PortSession<L extends EventHandler<? extends Event>> {

        void addListener(int commandId, L listener);

        /**
         * Removal is by command id alone, not by listener instance.
         */
        void removeListener(int commandId);

        /**
         * Reports failure through its boolean result, unlike SerialLink.open, which declares
         * IOException.
         */
        boolean open();

        boolean isOpen();

        void close();

        /**
         * Accepts a DataSource rather than a byte array, so the bytes to send come from its
         * getData().
         */
        void write(SerialLink.DataSource dataSource) throws IOException;
    }

    /**
     * Raw transport below a session: write and open can fail with IOException, and incoming data
     * and lifecycle changes reach the single listener given to setListener.
     */
    interface SerialLink {
        void write(byte[] data) throws IOException;

        void open() throws IOException;

        boolean isOpen();

        /**
         * One listener slot; SerialPortListenerProxy below implements SerialPortListener and can
         * fill it, forwarding to a target that can be replaced later.
         */
        void setListener(SerialLink.SerialPortListener listener);

        void close();

        interface DataSource {
            byte[] getData();
        }

        interface SerialPortListener {
            void onStart();

            void onData(byte[] data);

            void onStop();
        }

        /**
         * Forwards serial port events to the currently set listener, if any.
         */
        final class SerialPortListenerProxy implements SerialPortListener {

            /**
             * Log tag used by onStart and onStop.
             */
            public static final String TAG = "SerialPortLisenerProxy";

            /**
             * volatile so the unsynchronized callbacks see the latest value written by the
             * synchronized setters on another thread.
             */
            volatile SerialPortListener listener;

            /**
             * The synchronized writers serialize setListener and clearListener with each other;
             * the callbacks never take this lock, so they are not blocked while the target
             * changes.
             */
            public synchronized void setListener(SerialPortListener lisener) {
                this.listener = lisener;
            }

            public synchronized void clearListener() {
                this.listener = null;
            }

            @Override
            public void onStart() {
                RfidLog.e(TAG, "onStart");
                // Reads the field once into a local so a concurrent clearListener between the null
                // check and the call cannot cause a NullPointerException. A thread that already
                // read the old target may still deliver one event to it after it has been
                // replaced.
                SerialPortListener lisener = this.listener;
                if (lisener != null)
                    lisener.onStart();
            }

            @Override
            public void onData(byte[] data) {
                // Same single-read pattern as onStart, but without logging, so each data callback
                // only forwards.
                SerialPortListener lisener = this.listener;
                if (lisener != null)
                    lisener.onData(data);
            }

            @Override
            public void onStop() {
                // Logged at error level through RfidLog, as onStart is; the event is still
                // forwarded when no listener is set only in the sense that the log line appears.
                RfidLog.e(TAG, "onStop");

                SerialPortListener lisener = this.listener;
                if (lisener != null)
                    lisener.onStop();
            }
        }
    }
}
