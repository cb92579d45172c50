/*
 * Drives a SAM card over the barcode hardware's serial port by framing commands, sending them and
 * reassembling the replies. init powers the hardware and installs a listener that pushes each
 * incoming piece onto receiveQueue. resetSamCard and transmitApdu clear that queue, send a frame
 * from buildFrame, gather pieces with receiveResponse and check them with parseResponse into a
 * SamCardModelA.Result. Frames start AA 66 (replies AA 55 or AA 66), then carry a two-byte length,
 * a command byte, a payload with each AA escaped as AA 00, and an additive checksum. init must
 * succeed before resetSamCard, and uninit stops the port and releases the hardware.
 */
package com.ralvivan.iot.support.samcard;

import android.os.SystemClock;

import com.ralvivan.iot.support.platform.Platform;
import com.ralvivan.iot.support.util.ByteUtils;
import com.ralvivan.iot.support.util.Checks;
import com.ralvivan.iot.support.util.DebugLog;
import com.ralvivan.iot.support.util.SerialTransceiver;
import com.ralvivan.support.openapi.SamCardModelA;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SamCardWorker {
    private static SamCardWorker instance = null;
    private static final String TAG = "SamCardWork_ModelA";
    /**
     * Shared by the serial listener, which offers pieces, and the request methods, which clear and
     * poll it; it holds 1000 pieces in fair order, and offer drops a piece instead of blocking
     * when the queue is full.
     */
    private final ArrayBlockingQueue<byte[]> receiveQueue;

    private SerialTransceiver transceiver;
    /**
     * Set only by init after startWork succeeds, and cleared by uninit or by a failed init.
     */
    private boolean initialized = false;

    /**
     * Lazily creates the shared worker on the first call and returns that same worker afterwards.
     */
    public static SamCardWorker getInstance() {
        if (instance == null) {
            instance = new SamCardWorker();
        }
        return instance;
    }

    public SamCardWorker() {
        receiveQueue = new ArrayBlockingQueue<byte[]>(1000, true);
        // The transceiver is built once here from the barcode hardware's port and baud rate, and
        // is reused across init and uninit cycles.
        transceiver = SerialTransceiver.create(5L, Platform.getInstance().getBarcodeHardware().getSerialPort(),
                Platform.getInstance().getBarcodeHardware().getBaudRate());
    }

    /**
     * Returns true at once if already initialized. Otherwise it powers the hardware on, then
     * installs the listener, then starts the transceiver.
     */
    public synchronized boolean init() {
        if (initialized) {
            return true;
        }
        if (DebugLog.isEnabled()) {DebugLog.debug(TAG, "init");}
        // Refuses to start while another caller holds the hardware.
        if (Platform.getInstance().getBarcodeHardware().getHolders().size() != 0) {
            return false;
        }
        // Drops pieces left from an earlier session before the listener is attached.
        receiveQueue.clear();

        Platform.getInstance().getBarcodeHardware().powerOn();

        boolean ret = false;
        try {
            transceiver.setListener(new SerialTransceiver.DataListener() {
                @Override
                public void onDataReceived(byte[] bytes) {
                    if (DebugLog.isEnabled()) {DebugLog.info(TAG, "收到串口来的回复：[" + bytes.length + "] " + ByteUtils.toHexString(bytes));}
                    if (bytes == null || bytes.length == 0) {
                        return;
                    }
                    // A lone zero byte is discarded, so it never reaches receiveResponse.
                    if (bytes.length == 1 && bytes[0] == 0) {
                        return;
                    } else {
                        receiveQueue.offer(bytes);
                    }
                }
            });

            try {
                if (DebugLog.isEnabled()) {DebugLog.info(TAG, "init:Transceiver.startWork pre");}
                transceiver.startWork();
                if (DebugLog.isEnabled()) {DebugLog.info(TAG, "init:Transceiver.startWork post");}
                ret = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            // Only a successful startWork marks the worker initialized. Otherwise the transport is
            // stopped, closed and reset, so a later init starts fresh.
            if (ret) {
                initialized = true;
            } else {
                transceiver.stopWork();
                Platform.getInstance().getBarcodeHardware().powerOff();
                Platform.getInstance().getBarcodeHardware().release();
                initialized = false;
            }
        }
        if (DebugLog.isEnabled()) {DebugLog.info(TAG, "init:return:" + ret);}
        return ret;
    }

    /**
     * Does nothing unless initialized; otherwise it clears pending pieces, stops the port, powers
     * the hardware off and releases it.
     */
    public synchronized void uninit() {
        if (DebugLog.isEnabled()) {DebugLog.debug(TAG, "uninit");}
        if (initialized) {
            receiveQueue.clear();
            transceiver.stopWork();
            Platform.getInstance().getBarcodeHardware().powerOff();
            Platform.getInstance().getBarcodeHardware().release();
            initialized = false;
        }
    }

    public boolean isInited() {
        return initialized;
    }


    /**
     * 复位SAM卡
     *
     * @return 复位结果
     */
    public SamCardModelA.Result resetSamCard() {
        Checks.checkState(initialized, "Please init() first");
        try {
            // Cleared before sending so that the reply is not mixed with stale pieces.
            receiveQueue.clear();

            // Command 0x37 with the single payload byte 0x50.
            transceiver.send(buildFrame((byte) 0x37, new byte[]{0x50}));

            //接收卡的响应
            byte[] result = receiveResponse(4000);

            return parseResponse((byte) 0x37, result);
        } catch (IOException e) {
            e.printStackTrace();
            // A send failure yields a failed Result with no data and checksum 0.
            return new SamCardModelA.Result(false, null, (byte) 0);
        }
    }

    /**
     * 执行SAM卡APDU命令
     *
     * @param data 指令的内容
     * @return 卡的响应
     */
    public SamCardModelA.Result transmitApdu(byte[] data) {
        try {
            receiveQueue.clear();
            ByteUtils.ByteBuilder builder = ByteUtils.newBuilder();
            // The payload is 0x05 followed by the caller's APDU bytes, sent under command 0x38.
            builder.append(new byte[]{0x05});
            builder.append(data);
            transceiver.send(buildFrame((byte) 0x38, builder.toBytes()));

            //接收卡的响应
            byte[] result = receiveResponse(4000);
            return parseResponse((byte) 0x38, result);
        } catch (IOException e) {
            e.printStackTrace();
            // Unlike resetSamCard, a send failure returns null rather than a failed Result.
            return null;
        }
    }


    /**
     * Builds AA 66, two length bytes holding the unescaped payload length plus 3, the command, the
     * escaped payload and the checksum. For resetSamCard, payload {0x50} gives length 4 and
     * checksum 0x04 + 0x37 + 0x50 = 0x8B, so the frame is 7 bytes.
     */
    private byte[] buildFrame(byte cmd, byte[] data) {
        int dataLen = (data == null) ? 0 : data.length;
        byte[] realData = dataLen == 0 ? null : escapeFrameBytes(data);
        int realDataLen = (realData == null) ? 0 : realData.length;
        byte[] content = new byte[6 + realDataLen];
        content[0] = (byte) 0xAA;
        content[1] = (byte) 0x66;
        byte[] lenBytes = ByteUtils.toIntBytes(dataLen + 3, 2);
        content[2] = lenBytes[0];
        content[3] = lenBytes[1];
        content[4] = cmd;//命令码
        //把命令加长度填充数据
        for (int i = 0; i < realDataLen; i++) {
            content[5 + i] = realData[i];
        }
        //填充校验和
        byte crc = 0;
        // Sums the length bytes, the command and the escaped payload with byte wraparound; the AA
        // 66 header and the checksum slot are left out.
        for (int i = 0; i < 3 + realDataLen; i++) {
            crc += content[2 + i];
        }
        content[content.length - 1] = crc;
        // A checksum of AA gets a trailing 00, like the payload escaping; the length field does
        // not count it.
        if ((crc) == (byte) 0xaa) {//0xaa 需要转义
            content = ByteUtils.concat(content, new byte[]{0x00});
        }

        if (DebugLog.isEnabled()) {
            DebugLog.verbose(TAG, "send content->" + ByteUtils.toHexString(content));
        }

        return content;
    }

    /**
     * AA转义为AA 00
     */
    private byte[] escapeFrameBytes(byte[] data) {
        // Each AA becomes AA 00, so {0x12, 0xAA} becomes {0x12, 0xAA, 0x00}; other bytes are
        // copied unchanged.
        if (data == null || data.length == 0) {
            return data;
        }

        int len = data.length;
        ByteUtils.ByteBuilder builder = ByteUtils.newBuilder();
        for (int i = 0; i < len; i++) {
            builder.append(new byte[]{data[i]});
            if (data[i] == (byte) 0xaa) {
                builder.append(new byte[]{0x00});
            }
        }
        return builder.toBytes();
    }

    /**
     * Success needs all of these: header AA then 55 or 66, at least 6 bytes after unescaping, a
     * declared length plus 3 that fits in the frame, a matching checksum over bytes 2 to the
     * second-last, and the echoed command byte. The payload is everything between the command byte
     * and the checksum. A null reply gives failure, null data and checksum 0.
     */
    private SamCardModelA.Result parseResponse(byte cmd, byte[] result) {
        if (DebugLog.isEnabled()) {
            DebugLog.verbose(TAG, "recv result ->" + ByteUtils.toHexString(result));
        }
        boolean isSuccess = false;
        byte checCrcByte = 0;
        byte[] realData = null;

        // Escapes are removed before the header, length and checksum are checked.
        result = unescapeFrameBytes(result);

        if (result != null && result.length >= 6
                && (result[0] == (byte) 0xaa)
                && (result[1] == 0x55 || result[1] == 0x66)) {
            int calLen = ByteUtils.toInt(new byte[]{result[2], result[3]});
            if (calLen + 3 <= result.length) {
                byte crc = 0;
                for (int i = 2; i < result.length - 1; i++) {
                    crc += result[i];
                }
                if (crc == result[result.length - 1]) {
                    // The checksum is reported whenever it matches, even if the command byte then
                    // differs.
                    checCrcByte = crc;
                    if (result[4] == cmd) {
                        isSuccess = true;
                        realData = new byte[result.length - 6];
                        for (int i = 0; i < realData.length; i++) {
                            realData[i] = result[5 + i];
                        }
                    }
                }
            }
        }
        if (DebugLog.isEnabled()) {
            DebugLog.verbose(TAG, "recv realData->" + ByteUtils.toHexString(realData));
        }
        return new SamCardModelA.Result(isSuccess, realData, checCrcByte);
    }

    /**
     * Drops a 00 that directly follows AA in the input, and always keeps index 0; AA 00 00 becomes
     * AA 00, because the second 00 follows a 00.
     */
    private byte[] unescapeFrameBytes(byte[] data) {
        if (data == null || data.length == 0) {
            return data;
        }

        int len = data.length;
        ByteUtils.ByteBuilder builder = ByteUtils.newBuilder();
        for (int i = 0; i < len; i++) {
            if (i != 0 && data[i] == 0x00 && data[i - 1] == (byte) 0xaa) {
                continue;
            }
            builder.append(new byte[]{data[i]});
        }
        return builder.toBytes();
    }


    /**
     * 带超时地从接收队列取出一片数据
     */
    private byte[] pollPiece(int timeByMs) throws InterruptedException {
        return receiveQueue.poll(timeByMs, TimeUnit.MILLISECONDS);
    }

    /**
     * 接收来自对方的多分片数据，收到数据后若一次轮询未取到新的分片则判定为数据包收全。
     * 超过timeout仍未收到数据则返回null。
     */
    private byte[] receiveResponse(final long timeout) {
        // elapsedRealtime is monotonic, so changes to the wall clock do not move the deadline.
        final long dst = SystemClock.elapsedRealtime() + timeout;
        long now;
        {
            now = SystemClock.elapsedRealtime();
        }
        ByteUtils.ByteBuilder bb = ByteUtils.newBuilder();
        byte[] bytes = null;
        boolean hasFirstReceivedPiece = false;
        while (now <= dst) {
            try {
                bytes = pollPiece(50);
                if (bytes != null) {
                    if ((!hasFirstReceivedPiece) && bytes.length > 1) {
                        hasFirstReceivedPiece = true;
                    }
                    bb.append(bytes);
                }
                if ((bytes == null) && hasFirstReceivedPiece) {
                    //has received data and then 50ms interval, so return
                    break;
                }
                // Pieces that arrive during this pause wait in receiveQueue, so the reply ends
                // only when the pause and the next 50 ms poll both bring nothing new.
                SystemClock.sleep(150);
            } catch (InterruptedException e) {
                if (DebugLog.isEnabled()) {
                    e.printStackTrace();
                }
                Thread.currentThread().interrupt();
                return null;
            }
            now = SystemClock.elapsedRealtime();
        }
        if (!hasFirstReceivedPiece) {//receive nothing, so return null
            return null;
        }
        bytes = bb.toBytes();
        return bytes;
    }
}
