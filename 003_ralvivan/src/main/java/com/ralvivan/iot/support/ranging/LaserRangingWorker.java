/*
 * Drives a laser ranging module over the barcode hardware's serial port through one shared worker.
 * init() powers the hardware, registers a listener that pushes each non-trivial incoming piece
 * onto responseQueue and starts the transceiver; uninit() undoes this. Each command clears the
 * queue, sends a frame built by buildFrame, and then receiveFrame joins queued pieces into one
 * reply, which the measure methods decode with parseRangeInfo. init() must succeed before any
 * command is sent.
 */
package com.ralvivan.iot.support.ranging;

import android.os.SystemClock;
import android.util.Log;

import com.ralvivan.iot.support.platform.Platform;
import com.ralvivan.iot.support.util.ByteUtils;
import com.ralvivan.iot.support.util.Checks;
import com.ralvivan.iot.support.util.DebugLog;
import com.ralvivan.iot.support.util.SerialTransceiver;
import com.ralvivan.support.openapi.LaserRangingModelC;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LaserRangingWorker {

    private final static String TAG = "LaserRangingWorker";

    private static LaserRangingWorker instance = null;
    /**
     * Holds incoming serial pieces until receiveFrame polls them; capacity 1000 with fair
     * ordering, and offer() drops a piece rather than blocking when the queue is full.
     */
    private final ArrayBlockingQueue<byte[]> responseQueue = new ArrayBlockingQueue<>(1000, true);
    /**
     * Bound to the barcode hardware's serial port and baud rate when the worker is first created,
     * so Platform.getInstance() is consulted at that moment.
     */
    private SerialTransceiver transceiver = SerialTransceiver.create(5L, Platform.getInstance().getBarcodeHardware().getSerialPort(),
            Platform.getInstance().getBarcodeHardware().getBaudRate());
    /**
     * True only between a successful init() and the next uninit(); every command method checks it.
     */
    private boolean initialized = false;

    /**
     * Creates the worker on the first call and returns that same worker afterwards.
     */
    public static LaserRangingWorker getInstance() {
        if (instance == null) {
            instance = new LaserRangingWorker();
        }
        return instance;
    }

    private LaserRangingWorker() {
    }

    public synchronized boolean init() {
        if (initialized)
            return true;
        if (DebugLog.isEnabled())
            DebugLog.info(TAG, "init");

        // Returns false while the barcode hardware has any holders, before anything is powered on.
        if (Platform.getInstance().getBarcodeHardware().getHolders().size() != 0)
            return false;
        // Drops pieces left from an earlier session so they are not read as a reply.
        responseQueue.clear();
        DebugLog.debug("mine", "");
        Platform.getInstance().getBarcodeHardware().powerOn();
        DebugLog.debug("mine", "");

        boolean ret = false;
        try {
            // Empty pieces and a lone 0x00 byte are discarded; every other piece is queued for
            // receiveFrame.
            transceiver.setListener(new SerialTransceiver.DataListener() {
                @Override
                public void onDataReceived(byte[] bytes) {
                    if (DebugLog.isEnabled())
                        DebugLog.debug("mine", "前  收到串口来的回复：[" + bytes.length + "] " + ByteUtils.toHexString(bytes));
                    if (bytes == null || bytes.length == 0)
                        return;
                    else if (bytes.length == 1 && bytes[0] == 0x00)
                        return;
                    else {
                        if (DebugLog.isEnabled())
                            DebugLog.debug("mine", "收到串口来的回复：[" + bytes.length + "] " + ByteUtils.toHexString(bytes));
                        responseQueue.offer(bytes);
                    }
                }
            });
            try {
                if (DebugLog.isEnabled()) DebugLog.debug(TAG, "init:Transceiver.startWork pre");
                transceiver.startWork();
                if (DebugLog.isEnabled()) DebugLog.debug(TAG, "init:Transceiver.startWork post");

                ret = true;
            } catch (IOException e) {
                e.printStackTrace();
                ret = false;
            }
        } finally {
            // On failure, including an unchecked exception from setListener or startWork, the
            // transceiver is stopped and the hardware is powered off and released, leaving
            // initialized false.
            if (ret)
                initialized = true;
            else {
                transceiver.stopWork();
                Platform.getInstance().getBarcodeHardware().powerOff();
                Platform.getInstance().getBarcodeHardware().release();
                initialized = false;
            }
        }


        if (DebugLog.isEnabled()) DebugLog.debug(TAG, "init:return:" + ret);

        // Sent only after a successful start; if this send fails the error is printed and init()
        // still returns true.
        if (ret)
            try {
                transceiver.send(new byte[]{0x55});
            } catch (IOException e) {
                e.printStackTrace();
            }
        return ret;
    }

    public synchronized void uninit() {
        if (DebugLog.isEnabled())
            DebugLog.info(TAG, "uninit");

        // Does nothing when not initialized, so a second call has no effect.
        if (initialized) {
            responseQueue.clear();
            transceiver.stopWork();
            Platform.getInstance().getBarcodeHardware().powerOff();
            Platform.getInstance().getBarcodeHardware().release();
            initialized = false;
        }
    }

    /**
     * 打开激光测距
     */
    public boolean openLaser() {
        Checks.checkState(initialized, "Please init() first");
        byte[] receive = null;
        try {
            // Keeps pieces queued before this command out of the reply collected below.
            responseQueue.clear();
            // Frame AA 00, empty register, count 00 01, payload 00 01, then checksum 0+0+1+0+1 =
            // 0x02.
            transceiver.send(
                    buildFrame((byte) 0x00, new byte[]{}, new byte[]{0x00, 0x01}, new byte[]{0x00, 0x01})
            );
            receive = receiveFrame(4000);
            // Any non-null reply counts as success; its content is not inspected.
            if (receive == null)
                return false;
            else return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 关闭激光测距
     */
    public boolean closeLaser() {
        Checks.checkState(initialized, "Please init() first");
        byte[] receive = null;
        try {
            responseQueue.clear();
            // Same frame as openLaser except payload 00 00, which gives checksum 0x01.
            transceiver.send(
                    buildFrame((byte) 0x00, new byte[]{}, new byte[]{0x00, 0x01}, new byte[]{0x00, 0x00})
            );
            receive = receiveFrame(4000);
            if (receive == null)
                return false;
            else return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends register 00 20 with payload 00 00, so the frame is AA 00 00 20 00 01 00 00 21. Returns
     * null on a send failure, on a timeout, or when parseRangeInfo rejects the reply.
     */
    public LaserRangingModelC.RangeInfo startAutoMeasure() {
        Checks.checkState(initialized, "Please init() first");
        byte[] receive = null;
        try {
            responseQueue.clear();
            transceiver.send(
                    buildFrame((byte) 0x00, new byte[]{0x00, 0x20}, new byte[]{0x00, 0x01}, new byte[]{0x00, 0x00})
            );
            receive = receiveFrame(4000);
            return parseRangeInfo(receive);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Differs from startAutoMeasure only in payload 00 01, so the checksum is 0x22.
     */
    public LaserRangingModelC.RangeInfo startSlowMeasure() {
        Checks.checkState(initialized, "Please init() first");
        byte[] receive = null;
        try {
            responseQueue.clear();
            transceiver.send(
                    buildFrame((byte) 0x00, new byte[]{0x00, 0x20}, new byte[]{0x00, 0x01}, new byte[]{0x00, 0x01})
            );
            receive = receiveFrame(4000);
            return parseRangeInfo(receive);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Payload 00 02 and checksum 0x23; otherwise the same as the other measure methods.
     */
    public LaserRangingModelC.RangeInfo startFastMeasure() {
        Checks.checkState(initialized, "Please init() first");

        byte[] receive = null;
        try {
            responseQueue.clear();
            transceiver.send(
                    buildFrame((byte) 0x00, new byte[]{0x00, 0x20}, new byte[]{0x00, 0x01}, new byte[]{0x00, 0x02})
            );
            receive = receiveFrame(4000);
            return parseRangeInfo(receive);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Lays out 0xAA, rw_Address, register, payloadCount, payload and a trailing checksum byte,
     * with null arrays treated as empty. Example: register {}, count {00,01} and payload {00,01}
     * give length 3+0+2+2 = 7.
     */
    private byte[] buildFrame(byte rw_Address, byte[] register, byte[] payloadCount, byte[] payload) {
        // The three fixed bytes are the 0xAA start byte, rw_Address and the checksum.
        int length = 3;
        int registerLen = 0, payloadCountLen = 0, payloadLen = 0;
        if (register != null) {
            registerLen = register.length;
        }
        length += registerLen;
        if (payloadCount != null) {
            payloadCountLen = payloadCount.length;
        }
        length += payloadCountLen;
        if (payload != null) {
            payloadLen = payload.length;
        }
        length += payloadLen;
        byte send[] = new byte[length];
        send[0] = (byte) 0xAA;
        send[1] = rw_Address;
        if (register != null) {
            for (int i = 0; i < registerLen; i++) {
                send[2 + i] = register[i];
            }
        }
        if (payloadCount != null) {
            for (int i = 0; i < payloadCountLen; i++) {
                send[2 + registerLen + i] = payloadCount[i];
            }
        }
        if (payload != null) {
            for (int i = 0; i < payloadLen; i++) {
                send[2 + registerLen + payloadCountLen + i] = payload[i];
            }
        }

        // The checksum is the byte-truncated sum of every byte after 0xAA up to the checksum slot,
        // which is excluded; overflow wraps modulo 256.
        byte crc = 0x00;
        for (int i = 1; i < send.length; i++) {
            if (i != send.length - 1) {
                crc = (byte) (crc + send[i]);
            }
        }
        send[send.length - 1] = crc;
        Log.d("mine", "" + ByteUtils.toHexString(send));
        return send;
    }


    /**
     * Accepts a reply only if it has at least 13 bytes, starts with 0xAA and carries 00 22 at
     * offsets 2 and 3; otherwise it returns null. Offsets 1, 4, 5 and 12 are not read.
     */
    private LaserRangingModelC.RangeInfo parseRangeInfo(byte[] data) {
        Log.d("mine", "parse-->" + ByteUtils.toHexString(data));
        if (data == null) {
            return null;
        }
        if (data.length < 13 || data[0] != (byte) 0xAA) {
            return null;
        }
        if (data[2] != (byte) 0x00 || data[3] != (byte) 0x22) {
            return null;
        }
        // Distance is the unsigned 32-bit value in bytes 6 to 9 divided by 1000f, so a raw 2345
        // becomes 2.345f.
        long distance = ByteUtils.bytesToUInt32(new byte[]{data[6], data[7], data[8], data[9]});
        // Quality comes from bytes 10 and 11 and is narrowed to int.
        long qulity = ByteUtils.toInt(new byte[]{data[10], data[11]});
        return new LaserRangingModelC.RangeInfo(distance / 1000f, (int) qulity);
    }


    /**
     * Waits up to timeByMs for one queued piece and returns null on timeout.
     */
    private byte[] pollPiece(int timeByMs) throws InterruptedException {
        byte[] ret = responseQueue.poll(timeByMs, TimeUnit.MILLISECONDS);
        if (DebugLog.isEnabled() && ret != null)
            DebugLog.debug(TAG, "LaserRanging:getDataPiece:length=" + (ret != null ? ret.length : 0));

        return ret;
    }


    /**
     * Collects one reply within timeout ms. Each round polls for 50 ms and then sleeps 150 ms, so
     * a 4000 ms timeout allows about 20 rounds. Collection begins once a piece longer than one
     * byte arrives, and the first empty poll after that ends it.
     */
    private byte[] receiveFrame(long timeout) {
        final long dst = SystemClock.elapsedRealtime() + timeout;
        long now = SystemClock.elapsedRealtime();
        final ByteUtils.ByteBuilder bb = ByteUtils.newBuilder();
        byte[] bytes;
        boolean hasFirstReceivedPiece = false;

        try {
            for (; now <= dst; now = SystemClock.elapsedRealtime()) {
                bytes = pollPiece(50);
                Log.d(TAG, "piece data ->" + ByteUtils.toHexString(bytes));
                if (bytes != null) {
                    // Single-byte pieces that arrive before the first longer one are still
                    // appended, but they do not start the frame.
                    if (!hasFirstReceivedPiece)
                        if (bytes.length > 1) {
                            hasFirstReceivedPiece = true;
                        }
                    bb.append(bytes);
                }
                if (bytes == null && hasFirstReceivedPiece) {
                    break;
                }
                SystemClock.sleep(150);
            }
        } catch (InterruptedException e) {
            if (DebugLog.isEnabled()) {
                e.printStackTrace();
            }
            Thread.currentThread().interrupt();
            return null;
        }

        // Null means no piece longer than one byte arrived before the deadline.
        return hasFirstReceivedPiece ? bb.toBytes() : null;
    }

}
