/*
 * Talks to a security module over the serial port of the platform's barcode hardware, turning each
 * module operation into a method that builds a command frame and waits for the matching reply.
 * Every command funnels into transceive: buildFrame makes the frame, the listener installed by
 * init pushes reply chunks onto responseQueue, receiveFrame reassembles them and parseResponse
 * turns them into a Result. init must succeed before any command is sent, or transceive answers
 * with STATUS_NO_INIT. Many operations pick their INS and P1 codes by comparing the cached
 * firmware software version with LEGACY_SOFTWARE_VERSION, so the first such call also sends a
 * version query. bootValidation and upgradeFirmware chain several commands and stop at the first
 * failed step.
 */
package com.ralvivan.iot.support.config;

import android.os.SystemClock;

import com.ralvivan.iot.support.platform.Platform;
import com.ralvivan.iot.support.util.ByteUtils;
import com.ralvivan.iot.support.util.DebugLog;
import com.ralvivan.iot.support.util.SerialTransceiver;
import com.ralvivan.support.openapi.SecurityUnitModelB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SecurityUnitWorkModelB {
    /**
     * Shared instance, created by the first getInstance call and reused afterwards; the private
     * constructor leaves all hardware setup to init.
     */
    private static SecurityUnitWorkModelB instance;
    private static final String TAG = "SecurityUnitWork_ModelB";
    /**
     * Holds raw chunks from the serial listener until receiveFrame drains them. transceive clears
     * it before each send, so bytes left from an earlier reply, or chunks that arrived between
     * commands, are not taken as the start of the next reply. When 1000 chunks are already
     * waiting, offer returns false and the new chunk is dropped.
     */
    private final ArrayBlockingQueue<byte[]> responseQueue = new ArrayBlockingQueue<byte[]>(1000, true);
    /**
     * Built when the singleton is constructed, from the port name and baud rate reported by the
     * barcode hardware. It is started only by init, and stopped by init's failure path or by
     * uninit.
     */
    private SerialTransceiver serialPort = SerialTransceiver.create(5L, Platform.getInstance().getBarcodeHardware().getSerialPort(),
            Platform.getInstance().getBarcodeHardware().getBaudRate());
    /**
     * Set true only once init has started the port; cleared by a failed init and by uninit.
     * transceive refuses to send while it is false.
     */
    private boolean initialized = false;
    /**
     * Cached on the first successful version query and never cleared, not even by uninit. A failed
     * query is not cached, so the next call asks the module again.
     */
    private SecurityUnitModelB.FirmwareVersion firmwareVersion;

    /**
     * Software version string that switches the command set. When the cached version equals it,
     * bootValidation runs the multi-step random-number exchange and several methods send different
     * INS/P1 codes.
     */
    private static final String LEGACY_SOFTWARE_VERSION = "0.10";
    /**
     * First byte of every frame sent, and the byte that receiveFrame and parseResponse require at
     * the start of every reply.
     */
    private static final byte FRAME_HEAD = (byte) 0x55;

    public static SecurityUnitWorkModelB getInstance() {
        if (instance == null) {
            instance = new SecurityUnitWorkModelB();
        }

        return instance;
    }


    private SecurityUnitWorkModelB() {

    }

    /**
     * Returns true at once when already initialized. Returns false, without touching power or the
     * port, when the barcode hardware already has holders. Otherwise it clears leftover chunks,
     * powers the hardware on, waits 100 ms, installs the listener and starts the port. If
     * startWork throws IOException, the finally block stops the port, powers off and releases the
     * hardware. It is synchronized together with uninit and transceive, so it cannot run while a
     * command is in flight.
     */
    public synchronized boolean init() {

        if (DebugLog.isEnabled()) {
            DebugLog.debug(TAG, "init");
        }

        if (initialized) {
            return true;
        }

        if (Platform.getInstance().getBarcodeHardware().getHolders().size() != 0) {//如果当前已经打开了别的会话，返回失败
            return false;
        }

        // Drop any chunks queued during a previous session before the new listener starts feeding
        // the queue.
        responseQueue.clear();
        Platform.getInstance().getBarcodeHardware().powerOn();
        SystemClock.sleep(100);

        boolean ret = false;
        try {
            // The listener queues every non-empty chunk except a lone 0x00 byte. If such a byte
            // reached the queue while transceive was waiting, it would become the first buffered
            // byte, and receiveFrame would reject the reply for not starting with FRAME_HEAD.
            // Queued chunks are read only by receiveFrame during transceive.
            serialPort.setListener(new SerialTransceiver.DataListener() {
                @Override
                public void onDataReceived(byte[] data) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.info(TAG, "前  收到串口来的回复：[" + data.length + "] " + ByteUtils.toHexString(data));
                    }

                    if (data == null || data.length == 0) {
                        return;
                    } else if (data.length == 1 && data[0] == 0x00) {
                        return;
                    }

                    if (DebugLog.isEnabled()) {
                        DebugLog.info(TAG, "收到串口来的回复：[" + data.length + "] " + ByteUtils.toHexString(data));
                    }

                    responseQueue.offer(data);
                }
            });

            try {
                serialPort.startWork();
                ret = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

        } finally {
            // ret is true only when startWork returned normally. If setListener or startWork
            // throws an unchecked exception, ret is still false, so the cleanup below runs before
            // the exception propagates.
            if (ret) {
                initialized = true;
            } else {
                serialPort.stopWork();
                Platform.getInstance().getBarcodeHardware().powerOff();
                Platform.getInstance().getBarcodeHardware().release();
                initialized = false;
            }
        }

        if (DebugLog.isEnabled()) {
            DebugLog.info(TAG, "init:return:" + ret);
        }

        return ret;
    }

    public boolean isInitialized() {
        return initialized;
    }


    /**
     * Works whether or not init succeeded. Power-off and release happen only when initialized and
     * the hardware still has holders. Stopping the port, clearing the queue and resetting the flag
     * happen on every call. The firmware version cache survives, so a later init reuses it.
     */
    public synchronized void uninit() {

        if (DebugLog.isEnabled()) {
            DebugLog.debug(TAG, "uninit");
        }

        if (initialized) {
            if (Platform.getInstance().getBarcodeHardware().getHolders().size() != 0) {
                Platform.getInstance().getBarcodeHardware().powerOff();
                Platform.getInstance().getBarcodeHardware().release();
            }
        }

        if (serialPort != null) {
            serialPort.stopWork();
        }

        responseQueue.clear();
        initialized = false;
    }

    /**
     * 获取固件版本
     */
    public SecurityUnitModelB.FirmwareVersion getFirmwareVersion() {
        // Once a query has succeeded, returns the cached version without contacting the module.
        // The method is not synchronized itself, but the query goes through the synchronized
        // transceive.
        if (firmwareVersion != null) {
            return firmwareVersion;
        }

        // Version query: CLA 00, INS A0, P1 00, P2 00, no payload. A failure, including
        // STATUS_NO_INIT before init, is returned without being cached.
        SecurityUnitModelB.Result result = transceive((byte) 0x00, (byte) 0xA0, (byte) 0x00, (byte) 0x00, null, SecurityUnitModelB.Command.cmd_get_version);
        if (!result.isSuccess()) {
            return  new SecurityUnitModelB.FirmwareVersion(false, result.getStatus(), result.getCommand());
        }

        byte[] data = result.getData();
        // The reply data must hold at least 8 bytes. Bytes 0–3 become the software version text
        // and bytes 4–7 the hardware version text, decoded with the platform's default charset.
        // Shorter data throws ArrayIndexOutOfBoundsException.
        String softwareVersion = new String(new byte[]{data[0], data[1], data[2], data[3]});
        String hardwareVersion = new String(new byte[]{data[4], data[5], data[6], data[7]});

        firmwareVersion =new SecurityUnitModelB.FirmwareVersion(true, result.getStatus(), result.getCommand(), softwareVersion, hardwareVersion);
        return firmwareVersion;
    }

    /**
     * 开机验证
     */
    public SecurityUnitModelB.BootValidationResult bootValidation() {

        // Which path runs depends only on the software version string. A failed version query does
        // not stop the method; whatever getSoftwareVersion returns is compared, and that decides
        // the branch. On success, both paths return a result carrying the module's SN.
        DebugLog.error(TAG, "access bootValidation");

        if (LEGACY_SOFTWARE_VERSION.equals(getFirmwareVersion().getSoftwareVersion())) {

            // Legacy path: read the SN from the ESAM info, then run two challenge rounds. Each
            // round fetches a random value and sends the SN to the first encrypt step. It then
            // sends the random value followed by its bitwise complement to the second step, and
            // folds the 16-byte result into 8 bytes by XORing its two halves. Any failed command
            // returns at once with that command's status and Command.
            SecurityUnitModelB.GetESAMInfoResult getESAMInfoResult = getEsamInfo();
            if (!getESAMInfoResult.isSuccess()) {
                DebugLog.error(TAG, "getESAMInfo error");
                return new SecurityUnitModelB.BootValidationResult(false, getESAMInfoResult.getStatus(), getESAMInfoResult.getCommand());
            }

            byte[] SN = getESAMInfoResult.getSn();

            DebugLog.error(TAG, "getRand2");
            SecurityUnitModelB.Result result = getRand2();
            if (!result.isSuccess()) {
                DebugLog.error(TAG, "getRand2 error");
                return new SecurityUnitModelB.BootValidationResult(false, result.getStatus(), result.getCommand());
            }
            byte[] rand2 = result.getData();

            DebugLog.error(TAG, "encryptRand2_Step1");
            result = encryptRand2Step1(SN);
            if (!result.isSuccess()) {
                DebugLog.error(TAG, "encryptRand2_Step1 error");
                return new SecurityUnitModelB.BootValidationResult(false, result.getStatus(), result.getCommand());
            }

            // Bytewise complement; for example, a rand2 byte 0x3C gives 0xC3. The second encrypt
            // step receives rand2 followed by these bytes.
            byte[] rand2_qufan = new byte[rand2.length];
            for (int i = 0; i < rand2.length; i++) {
                rand2_qufan[i] = (byte) (~rand2[i]);
            }

            DebugLog.error(TAG, "encryptRand2_Step2");
            result = encryptRand2Step2(rand2, rand2_qufan);
            if (!result.isSuccess()) {
                DebugLog.error(TAG, "encryptRand2_Step2 error");
                return new SecurityUnitModelB.BootValidationResult(false, result.getStatus(), result.getCommand());
            }


            // enRand2 must hold at least 16 bytes. Example fold: enRand2[0] = 0x12 and enRand2[8]
            // = 0x34 give enRand2_a[0] = 0x26.
            byte[] enRand2 = result.getData();
            byte[] enRand2_a = new byte[8];
            for (int i = 0; i < enRand2_a.length; i++) {
                enRand2_a[i] = (byte) (enRand2[i] ^ enRand2[8 + i]);
            }

            DebugLog.error(TAG, "authentication_Inner");
            // The inner authentication is sent the plain rand2, and its reply must equal the fold
            // computed above; Arrays.equals also fails when the lengths differ. A mismatch is
            // reported as STATUS_ENRAND2_NOT_EQUAL with cmd_local_handle, because no module
            // command failed.
            result = authenticationInner(rand2);
            if (!result.isSuccess()) {
                DebugLog.error(TAG, "authentication_Inner error");
                return new SecurityUnitModelB.BootValidationResult(false, result.getStatus(), result.getCommand());
            }

            byte[] enRand2_aa = result.getData();
            if (!Arrays.equals(enRand2_a, enRand2_aa)) {
                DebugLog.error(TAG, "EnRand2'和EnRand2''不一致");
                return new SecurityUnitModelB.BootValidationResult(false, SecurityUnitModelB.STATUS_ENRAND2_NOT_EQUAL, SecurityUnitModelB.Command.cmd_local_handle);
            }

            // getRand3 sends the same frame as getRand2 (A0/02/02 with payload 08); only the
            // Command tag in the result differs. Likewise, encryptRand3Step2 reuses the INS and P1
            // of encryptRand2Step2.
            DebugLog.error(TAG, "getRand3");
            result = getRand3();
            if (!result.isSuccess()) {
                DebugLog.error(TAG, "getRand3 error");
                return new SecurityUnitModelB.BootValidationResult(false, result.getStatus(), result.getCommand());
            }
            byte[] rand3 = result.getData();


            DebugLog.error(TAG, "encryptRand3_Step1");
            result = encryptRand3Step1(SN);
            if (!result.isSuccess()) {
                DebugLog.error(TAG, "encryptRand3_Step1 error");
                return new SecurityUnitModelB.BootValidationResult(false, result.getStatus(), result.getCommand());
            }

            byte[] rand3_qufan = new byte[rand3.length];
            for (int i = 0; i < rand3.length; i++) {
                rand3_qufan[i] = (byte) (~rand3[i]);
            }

            DebugLog.error(TAG, "encryptRand3_Step2");
            result = encryptRand3Step2(rand3, rand3_qufan);
            if (!result.isSuccess()) {
                DebugLog.error(TAG, "encryptRand3_Step2 error");
                return new SecurityUnitModelB.BootValidationResult(false, result.getStatus(), result.getCommand());
            }

            byte[] enRand3 = result.getData();
            byte[] enRand3_a = new byte[8];
            for (int i = 0; i < enRand3_a.length; i++) {
                enRand3_a[i] = (byte) (enRand3[i] ^ enRand3[8 + i]);
            }

            DebugLog.error(TAG, "authentication_Outer");
            // Unlike the inner round, the folded value here is sent to the module, and the
            // module's status decides the outcome. Success returns the Command of this last step.
            result = authenticationOuter(enRand3_a);
            if (!result.isSuccess()) {
                DebugLog.error(TAG, "authentication_Outer error");
                return new SecurityUnitModelB.BootValidationResult(false, result.getStatus(), result.getCommand());
            }

            return new SecurityUnitModelB.BootValidationResult(true, SecurityUnitModelB.STATUS_SUCCESS, result.getCommand(), SN);
        } else {
            // Non-legacy path: a single A0/01/00 command replaces the exchange. The first 8 bytes
            // of its reply data are taken as the SN, and shorter data throws.
            // getSessionCounterInfo sends the same frame to read the SN.
            SecurityUnitModelB.Result result = transceive((byte) 0x00, (byte) 0xA0, (byte) 0x01, (byte) 0x00, null, SecurityUnitModelB.Command.cmd_boot_validation);
            if (!result.isSuccess()) {
                return new SecurityUnitModelB.BootValidationResult(false, result.getStatus(), result.getCommand());
            }

            byte[] SN = new byte[8];
            System.arraycopy(result.getData(), 0, SN, 0, 8);

            return new SecurityUnitModelB.BootValidationResult(true, SecurityUnitModelB.STATUS_SUCCESS, result.getCommand(), SN);
        }
    }

    /**
     * 获取会话协商计数器信息
     */
    public SecurityUnitModelB.GetSessionCounterInfoResult getSessionCounterInfo() {

        // Gets the SN the same way bootValidation does on each path: from ESAM info when the
        // version matches, from the A0/01/00 command otherwise. It then reads the session
        // negotiate counter. The returned info carries the counter command's status and Command
        // with the SN and raw counter data attached; a failure at either stage returns early
        // without them.
        byte[] SN;
        if (LEGACY_SOFTWARE_VERSION.equals(getFirmwareVersion().getSoftwareVersion())) {
            SecurityUnitModelB.GetESAMInfoResult getESAMInfoResult = getEsamInfo();
            if (!getESAMInfoResult.isSuccess()) {
                DebugLog.error(TAG, "getESAMInfo error");
                return new SecurityUnitModelB.GetSessionCounterInfoResult(false, getESAMInfoResult.getStatus(), getESAMInfoResult.getCommand());
            }

            SN = getESAMInfoResult.getSn();
        } else {

            SecurityUnitModelB.Result result = transceive((byte) 0x00, (byte) 0xA0, (byte) 0x01, (byte) 0x00, null, SecurityUnitModelB.Command.cmd_boot_validation);
            if (!result.isSuccess()) {
                return new SecurityUnitModelB.GetSessionCounterInfoResult(false, result.getStatus(), result.getCommand());
            }

            SN = new byte[8];
            System.arraycopy(result.getData(), 0, SN, 0, 8);

        }

        SecurityUnitModelB.Result result = getSessionNegotiateCounter();
        if (!result.isSuccess()) {
            DebugLog.error(TAG, "getSessionNegotiateCounter error");
            return new SecurityUnitModelB.GetSessionCounterInfoResult(false, result.getStatus(), result.getCommand());
        }

        byte[] AMCTR = result.getData();


        SecurityUnitModelB.GetSessionCounterInfoResult info = new SecurityUnitModelB.GetSessionCounterInfoResult(true, result.getStatus(), result.getCommand());
        info.setSn(SN);
        info.setAmctr(AMCTR);


        return info;
    }

    public SecurityUnitModelB.Result confirmSessionAndInitLabel(byte[] EnData6) {
        // Confirms the session key negotiation and, only if that succeeds, initializes label
        // authentication. The returned Result comes from the last step that ran, so its Command
        // shows which step failed.
        SecurityUnitModelB.Result result = confirmSessionKeyNegotiate(EnData6);
        if (!result.isSuccess()) {
            DebugLog.error(TAG, "confirmSessionKeyNegotiate error");
            return result;
        }

        result = initLabelAuthentication();
        if (!result.isSuccess()) {
            DebugLog.error(TAG, "initLabelAuthentication error");
            return result;
        }

        return result;
    }
    /*
    upgrade firmware
     */

    public SecurityUnitModelB.Result upgradeFirmware(byte[] data) {
        SecurityUnitModelB.Result result;

        // Number of 128-byte blocks, rounded up. Example: 300 bytes give 300/128 = 2, plus 1 for
        // the 44-byte remainder, so 3 blocks covering 0–128, 128–256 and 256–300. Empty data gives
        // 0 blocks, so only the start and finish commands are sent. data must not be null.
        int block = data.length / 128 + ((data.length % 128) == 0 ? 0 : 1);

        DebugLog.error(TAG, "send start upgrade");
        // The block count goes out as a 2-byte value. A failed start ends the upgrade before any
        // block is sent.
        result = startUpgrade(ByteUtils.toIntBytes(block, 2));

        if (!result.isSuccess()) {
            return result;
        }

        // Fixed 1-second pause between the accepted start command and the first block.
        SystemClock.sleep(1000);

        for (int i = 0; i < block; i++) {


            int startPosition = i * 128;
            // The last block is cut short at data.length; every other block is exactly 128 bytes.
            int endPosition = (startPosition + 128) > data.length ? data.length : startPosition + 128;

            DebugLog.error(TAG, "update position:" + i + "" + " startPosition:" + startPosition + " endPosition:" + endPosition);

            byte[] piece = Arrays.copyOfRange(data, startPosition, endPosition);
            // Each block is preceded by its 2-byte index, counting from 0. The first failed block
            // ends the upgrade, so neither the remaining blocks nor the finish command are sent.
            result = upgradeBlock(ByteUtils.toIntBytes(i, 2), piece);

            if (!result.isSuccess()) {
                return result;
            }
        }

        DebugLog.error(TAG, "send finish upgrade");
        result = finishUpgrade();

        if (!result.isSuccess()) {
            return result;
        }

        // A second 1-second pause, taken only after a successful finish, before the finish result
        // is returned.
        SystemClock.sleep(1000);

        return result;
    }

    /**
     * 操作说明：获取ESAM信息
     */
    public SecurityUnitModelB.GetESAMInfoResult getEsamInfo() {

        // The Result is wrapped whatever its status. Callers such as bootValidation check
        // isSuccess before using the SN.
        SecurityUnitModelB.Result result = transceive((byte) 0x00, (byte) 0xA0, (byte) 0x01, (byte) 0x02, null, SecurityUnitModelB.Command.cmd_get_esam_info);

        return new SecurityUnitModelB.GetESAMInfoResult(result);
    }

    /**
     * 操作说明：获取随机数——用于开机认证
     */
    public SecurityUnitModelB.Result getRand2() {
        return transceive((byte) 0x00, (byte) 0xA0, (byte) 0x02, (byte) 0x02, new byte[]{0x08}, SecurityUnitModelB.Command.cmd_get_rand2);
    }

    /**
     * 操作说明：加密计算第一步——用于开机认证
     */
    public SecurityUnitModelB.Result encryptRand2Step1(byte[] SN) {
        // Here and in the other methods that take arrays, a null argument yields
        // STATUS_REQUEST_PARAM_ERROR without any serial traffic. Array lengths are passed through
        // unchecked.
        if (SN == null) {
            return requestParamErrorResult(SecurityUnitModelB.Command.cmd_encrypt_rand2_step1);
        }

        return transceive((byte) 0x00, (byte) 0xA0, (byte) 0x03, (byte) 0x01, SN, SecurityUnitModelB.Command.cmd_encrypt_rand2_step1);
    }

    /**
     * 操作说明：加密计算第二步——用于开机认证
     */
    public SecurityUnitModelB.Result encryptRand2Step2(byte[] rand2, byte[] rand2_h) {
        if (rand2 == null || rand2_h == null) {
            return requestParamErrorResult(SecurityUnitModelB.Command.cmd_encrypt_rand2_step2);
        }

        // Payload is rand2 immediately followed by rand2_h, so its length is the sum of both.
        byte[] data = ByteUtils.concat(rand2, rand2_h);
        return transceive((byte) 0x00, (byte) 0xA0, (byte) 0x04, (byte) 0x01, data, SecurityUnitModelB.Command.cmd_encrypt_rand2_step2);
    }

    /**
     * 操作说明：内部认证——用于开机认证
     */
    public SecurityUnitModelB.Result authenticationInner(byte[] rand2) {
        if (rand2 == null) {
            return requestParamErrorResult(SecurityUnitModelB.Command.cmd_authentication_inner);
        }

        // Sends the plain random value. bootValidation compares the reply with its own fold of the
        // encrypt step's output.
        return transceive((byte) 0x00, (byte) 0xA0, (byte) 0x05, (byte) 0x02, rand2, SecurityUnitModelB.Command.cmd_authentication_inner);
    }

    /**
     * 操作说明：获取随机数——用于外部认证
     */
    public SecurityUnitModelB.Result getRand3() {

        return transceive((byte) 0x00, (byte) 0xA0, (byte) 0x02, (byte) 0x02, new byte[]{0x08}, SecurityUnitModelB.Command.cmd_get_rand3);
    }

    /**
     * 操作说明：加密计算第一步——用于外部认证
     */
    public SecurityUnitModelB.Result encryptRand3Step1(byte[] SN) {

        if (SN == null) {
            return requestParamErrorResult(SecurityUnitModelB.Command.cmd_encrypt_rand3_step1);
        }

        return transceive((byte) 0x00, (byte) 0xA0, (byte) 0x06, (byte) 0x01, SN, SecurityUnitModelB.Command.cmd_encrypt_rand3_step1);
    }

    /**
     * 操作说明：加密计算第二步——用于外部认证
     */
    public SecurityUnitModelB.Result encryptRand3Step2(byte[] rand3, byte[] rand3_h) {

        if (rand3 == null || rand3_h == null) {
            return requestParamErrorResult(SecurityUnitModelB.Command.cmd_encrypt_rand3_step2);
        }

        byte[] data = ByteUtils.concat(rand3, rand3_h);
        return transceive((byte) 0x00, (byte) 0xA0, (byte) 0x04, (byte) 0x01, data, SecurityUnitModelB.Command.cmd_encrypt_rand3_step2);
    }

    /**
     * 操作说明：外部认证
     */
    public SecurityUnitModelB.Result authenticationOuter(byte[] enRand3_a) {

        if (enRand3_a == null) {
            return requestParamErrorResult(SecurityUnitModelB.Command.cmd_authentication_outer);
        }
        return transceive((byte) 0x00, (byte) 0xA0, (byte) 0x07, (byte) 0x02, enRand3_a, SecurityUnitModelB.Command.cmd_authentication_outer);
    }


    /**
     * 操作说明：获取当前会话协商计数器的值
     */
    public SecurityUnitModelB.Result getSessionNegotiateCounter() {
        // No payload. getSessionCounterInfo uses the raw reply data as the counter value.
        return transceive((byte) 0x00, (byte) 0xA1, (byte) 0x01, (byte) 0x02, null, SecurityUnitModelB.Command.cmd_get_session_negotiate_counter);
    }

    /**
     * 操作说明：会话密钥协商
     */
    public SecurityUnitModelB.SessionKeyNegotiateResult sessionKeyNegotiate(byte[] enData1, byte[] mac1) {

        // Even a parameter error is wrapped in SessionKeyNegotiateResult, so callers always
        // receive that type. The payload is enData1 followed by mac1.
        if (enData1 == null || mac1 == null) {
            return new SecurityUnitModelB.SessionKeyNegotiateResult(requestParamErrorResult(SecurityUnitModelB.Command.cmd_session_key_negotiate));
        }

        byte[] data = ByteUtils.concat(enData1, mac1);

        SecurityUnitModelB.Result result = transceive((byte) 0x00, (byte) 0xA1, (byte) 0x02, (byte) 0x02, data, SecurityUnitModelB.Command.cmd_session_key_negotiate);


        return new SecurityUnitModelB.SessionKeyNegotiateResult(result);


    }

    /**
     * 操作说明：会话密钥协商确认
     */
    public SecurityUnitModelB.Result confirmSessionKeyNegotiate(byte[] EnData6) {

        if (EnData6 == null) {
            return requestParamErrorResult(SecurityUnitModelB.Command.cmd_confirm_session_key_negotiate);
        }

        return transceive((byte) 0x00, (byte) 0xA1, (byte) 0x03, (byte) 0x02, EnData6, SecurityUnitModelB.Command.cmd_confirm_session_key_negotiate);
    }

    /**
     * 操作说明：初始化标签认证状态
     */
    public SecurityUnitModelB.Result initLabelAuthentication() {

        // No payload. confirmSessionAndInitLabel sends it right after a successful confirmation.
        return transceive((byte) 0x00, (byte) 0xA1, (byte) 0x04, (byte) 0x02, null, SecurityUnitModelB.Command.cmd_init_label_authentication);
    }

    /**
     * 操作说明：设置对称密钥会话为有效状态
     */
    public SecurityUnitModelB.Result setSymmetricSessionValid(byte[] enData) {

        if (enData == null) {
            return requestParamErrorResult(SecurityUnitModelB.Command.cmd_set_symmetric_session_valid);
        }

        return transceive((byte) 0x00, (byte) 0xA1, (byte) 0x05, (byte) 0x02, enData, SecurityUnitModelB.Command.cmd_set_symmetric_session_valid);
    }

    /**
     * 操作说明：解密标签数据
     */
    public SecurityUnitModelB.Result decryptLabel(byte[] enData, byte[] mac) {

        if (enData == null || mac == null) {
            return requestParamErrorResult(SecurityUnitModelB.Command.cmd_decrypt_label);
        }

        byte[] data = ByteUtils.concat(enData, mac);
        SecurityUnitModelB.Result result;

        // Sends A0/0C when the version matches; otherwise A1/06, which is the frame
        // decryptLabelAlt always sends.
        if (LEGACY_SOFTWARE_VERSION.equals(getFirmwareVersion().getSoftwareVersion())) {
            result = transceive((byte) 0x00, (byte) 0xA0, (byte) 0x0C, (byte) 0x02, data, SecurityUnitModelB.Command.cmd_decrypt_label);
        } else {
            result = transceive((byte) 0x00, (byte) 0xA1, (byte) 0x06, (byte) 0x02, data, SecurityUnitModelB.Command.cmd_decrypt_label);
        }

        return result;
    }

    /**
     * 操作说明：获取访问密码
     */
    public SecurityUnitModelB.Result getAccessPassword(byte[] enKeyN, byte[] macN) {

        if (enKeyN == null || macN == null) {
            return requestParamErrorResult(SecurityUnitModelB.Command.cmd_get_access_password);
        }

        byte[] data = ByteUtils.concat(enKeyN, macN);
        SecurityUnitModelB.Result result;

        // Sends A0/08 when the version matches, the same INS/P1 as createToken1. Otherwise it
        // sends A0/02, the same as getRand2 and getRand3. Only the payload and Command tag tell
        // these requests apart.
        if (LEGACY_SOFTWARE_VERSION.equals(getFirmwareVersion().getSoftwareVersion())) {
            result = transceive((byte) 0x00, (byte) 0xA0, (byte) 0x08, (byte) 0x02, data, SecurityUnitModelB.Command.cmd_get_access_password);
        } else {
            result = transceive((byte) 0x00, (byte) 0xA0, (byte) 0x02, (byte) 0x02, data, SecurityUnitModelB.Command.cmd_get_access_password);
        }

        return result;
    }

    /**
     * 操作说明：解密标签数据
     */
    public SecurityUnitModelB.Result decryptLabelAlt(byte[] enData, byte[] mac) {

        if (enData == null || mac == null) {
            return requestParamErrorResult(SecurityUnitModelB.Command.cmd_decrypt_label);
        }

        byte[] data = ByteUtils.concat(enData, mac);
        return transceive((byte) 0x00, (byte) 0xA1, (byte) 0x06, (byte) 0x02, data, SecurityUnitModelB.Command.cmd_decrypt_label);
    }

    /**
     * 操作说明：设置离线计数器的值
     */
    public SecurityUnitModelB.Result setOfflineCounter(byte[] enCounter) {

        if (enCounter == null) {
            return requestParamErrorResult(SecurityUnitModelB.Command.cmd_set_offline_counter);
        }

        return transceive((byte) 0x00, (byte) 0xA1, (byte) 0x07, (byte) 0x02, enCounter, SecurityUnitModelB.Command.cmd_set_offline_counter);

    }

    /**
     * 操作说明：生成Token1
     */
    public SecurityUnitModelB.Result createToken1(byte[] enKeyN, byte[] macN, byte[] rt) {

        if (enKeyN == null || macN == null || rt == null) {
            return requestParamErrorResult(SecurityUnitModelB.Command.cmd_create_token1);
        }

        // Payload order is enKeyN, then macN, then rt.
        byte[] data = ByteUtils.concat(ByteUtils.concat(enKeyN, macN), rt);
        return transceive((byte) 0x00, (byte) 0xA0, (byte) 0x08, (byte) 0x02, data, SecurityUnitModelB.Command.cmd_create_token1);

    }


    /**
     * 操作说明：验证Token2
     */
    public SecurityUnitModelB.Result verifyToken2(byte[] token2) {

        if (token2 == null) {
            return requestParamErrorResult(SecurityUnitModelB.Command.cmd_verify_token2);
        }


        return transceive((byte) 0x00, (byte) 0xA0, (byte) 0x09, (byte) 0x02, token2, SecurityUnitModelB.Command.cmd_verify_token2);
    }

    /**
     * 使用会话密钥计算指定数据的MAC
     */
    public SecurityUnitModelB.EncryptDataUseSessionKeyResult calMacDataUseSessionKey(byte[] data) {

        if (data == null) {
            return new SecurityUnitModelB.EncryptDataUseSessionKeyResult(requestParamErrorResult(SecurityUnitModelB.Command.cmd_cal_mac_data_use_session_key));
        }

        SecurityUnitModelB.Result result;
        // Sends A0/09 when the version matches, otherwise A0/03. The Alt variant below always
        // sends A0/0A without consulting the version.
        if (LEGACY_SOFTWARE_VERSION.equals(getFirmwareVersion().getSoftwareVersion())) {
            result = transceive((byte) 0x00, (byte) 0xA0, (byte) 0x09, (byte) 0x02, data, SecurityUnitModelB.Command.cmd_cal_mac_data_use_session_key);
        } else {
            result = transceive((byte) 0x00, (byte) 0xA0, (byte) 0x03, (byte) 0x02, data, SecurityUnitModelB.Command.cmd_cal_mac_data_use_session_key);
        }

        return new SecurityUnitModelB.EncryptDataUseSessionKeyResult(result);
    }

    /**
     * 使用会话密钥计算指定数据的MAC
     */
    public SecurityUnitModelB.EncryptDataUseSessionKeyResult calMacDataUseSessionKeyAlt(byte[] data) {

        if (data == null) {
            return new SecurityUnitModelB.EncryptDataUseSessionKeyResult(requestParamErrorResult(SecurityUnitModelB.Command.cmd_cal_mac_data_use_session_key));
        }

        SecurityUnitModelB.Result result = transceive((byte) 0x00, (byte) 0xA0, (byte) 0x0A, (byte) 0x02, data, SecurityUnitModelB.Command.cmd_cal_mac_data_use_session_key);

        return new SecurityUnitModelB.EncryptDataUseSessionKeyResult(result);
    }

    /**
     * 使用会话密钥加密数据
     */
    public SecurityUnitModelB.EncryptDataUseSessionKeyResult encryptDataUseSessionKey(byte[] data) {

        if (data == null) {
            return new SecurityUnitModelB.EncryptDataUseSessionKeyResult(requestParamErrorResult(SecurityUnitModelB.Command.cmd_encrypt_data_use_session_key));
        }

        SecurityUnitModelB.Result result;
        // Sends A0/0B when the version matches, otherwise A0/05. encryptDataUseSessionKeyAlt
        // always sends A0/0C.
        if (LEGACY_SOFTWARE_VERSION.equals(getFirmwareVersion().getSoftwareVersion())) {
            result = transceive((byte) 0x00, (byte) 0xA0, (byte) 0x0B, (byte) 0x02, data, SecurityUnitModelB.Command.cmd_encrypt_data_use_session_key);
        } else {
            result = transceive((byte) 0x00, (byte) 0xA0, (byte) 0x05, (byte) 0x02, data, SecurityUnitModelB.Command.cmd_encrypt_data_use_session_key);
        }

        return new SecurityUnitModelB.EncryptDataUseSessionKeyResult(result);
    }

    /**
     * 使用会话密钥加密数据
     */
    public SecurityUnitModelB.EncryptDataUseSessionKeyResult encryptDataUseSessionKeyAlt(byte[] data) {

        if (data == null) {
            return new SecurityUnitModelB.EncryptDataUseSessionKeyResult(requestParamErrorResult(SecurityUnitModelB.Command.cmd_encrypt_data_use_session_key));
        }

        SecurityUnitModelB.Result result = transceive((byte) 0x00, (byte) 0xA0, (byte) 0x0C, (byte) 0x02, data, SecurityUnitModelB.Command.cmd_encrypt_data_use_session_key);

        return new SecurityUnitModelB.EncryptDataUseSessionKeyResult(result);
    }

    /**
     * 使用会话密钥验证指定数据的MAC
     */
    public SecurityUnitModelB.Result verifyMacUseSessionKey(byte[] data, byte[] mac) {

        if (data == null || mac == null) {
            return requestParamErrorResult(SecurityUnitModelB.Command.cmd_verify_mac_use_session_key);
        }

        SecurityUnitModelB.Result result;

        // Payload is data followed directly by mac.
        byte[] dataNew = ByteUtils.concat(data, mac);

        // Sends A0/0A when the version matches, otherwise A0/04. The Alt variant always sends
        // A0/0B.
        if (LEGACY_SOFTWARE_VERSION.equals(getFirmwareVersion().getSoftwareVersion())) {
            result = transceive((byte) 0x00, (byte) 0xA0, (byte) 0x0A, (byte) 0x02, dataNew, SecurityUnitModelB.Command.cmd_verify_mac_use_session_key);
        } else {
            result = transceive((byte) 0x00, (byte) 0xA0, (byte) 0x04, (byte) 0x02, dataNew, SecurityUnitModelB.Command.cmd_verify_mac_use_session_key);
        }

        return result;
    }

    /**
     * 使用会话密钥验证指定数据的MAC
     */
    public SecurityUnitModelB.Result verifyMacUseSessionKeyAlt(byte[] data, byte[] mac) {

        if (data == null || mac == null) {
            return requestParamErrorResult(SecurityUnitModelB.Command.cmd_verify_mac_use_session_key);
        }

        byte[] dataNew = ByteUtils.concat(data, mac);
        return transceive((byte) 0x00, (byte) 0xA0, (byte) 0x0B, (byte) 0x02, dataNew, SecurityUnitModelB.Command.cmd_verify_mac_use_session_key);
    }

    /**
     * 使用会话密钥验证指定加密数据的MAC，并解密数据
     */
    public SecurityUnitModelB.Result verifyMacAndDecryptDataUseSessionKey(byte[] enData, byte[] mac) {

        if (enData == null || mac == null) {
            return requestParamErrorResult(SecurityUnitModelB.Command.cmd_verify_mac_and_decrypt_data_use_session_key);
        }
        SecurityUnitModelB.Result result;
        byte[] dataNew = ByteUtils.concat(enData, mac);

        // Sends A0/0C when the version matches, the same codes decryptLabel uses on that version;
        // otherwise A0/06. The Alt variant always sends A0/0D.
        if (LEGACY_SOFTWARE_VERSION.equals(getFirmwareVersion().getSoftwareVersion())) {
            result = transceive((byte) 0x00, (byte) 0xA0, (byte) 0x0C, (byte) 0x02, dataNew, SecurityUnitModelB.Command.cmd_verify_mac_and_decrypt_data_use_session_key);
        } else {
            result = transceive((byte) 0x00, (byte) 0xA0, (byte) 0x06, (byte) 0x02, dataNew, SecurityUnitModelB.Command.cmd_verify_mac_and_decrypt_data_use_session_key);
        }

        return result;
    }

    /**
     * 使用会话密钥验证指定加密数据的MAC，并解密数据
     */
    public SecurityUnitModelB.Result verifyMacAndDecryptDataUseSessionKeyAlt(byte[] enData, byte[] mac) {

        if (enData == null || mac == null) {
            return requestParamErrorResult(SecurityUnitModelB.Command.cmd_verify_mac_and_decrypt_data_use_session_key);
        }

        byte[] dataNew = ByteUtils.concat(enData, mac);
        return transceive((byte) 0x00, (byte) 0xA0, (byte) 0x0D, (byte) 0x02, dataNew, SecurityUnitModelB.Command.cmd_verify_mac_and_decrypt_data_use_session_key);
    }

    /**
     * 开始升级
     */
    public SecurityUnitModelB.Result startUpgrade(byte[] lc) {

        if (lc == null) {
            return requestParamErrorResult(SecurityUnitModelB.Command.cmd_start_upgrade);
        }

        // Upgrade commands use INS A3 with P2 00. lc carries the block count from upgradeFirmware.
        return transceive((byte) 0x00, (byte) 0xA3, (byte) 0x01, (byte) 0x00, lc, SecurityUnitModelB.Command.cmd_start_upgrade);
    }

    /**
     * 升级数据块
     */
    public SecurityUnitModelB.Result upgradeBlock(byte[] blockIndex, byte[] blockData) {

        if (blockIndex == null || blockData == null) {
            return requestParamErrorResult(SecurityUnitModelB.Command.cmd_upgrade);
        }

        // Payload is the 2-byte block index followed by up to 128 bytes of block data.
        byte[] data = ByteUtils.concat(blockIndex, blockData);
        return transceive((byte) 0x00, (byte) 0xA3, (byte) 0x02, (byte) 0x00, data, SecurityUnitModelB.Command.cmd_upgrade);
    }

    /**
     * 结束升级
     */
    public SecurityUnitModelB.Result finishUpgrade() {
        return transceive((byte) 0x00, (byte) 0xA3, (byte) 0x03, (byte) 0x00, null, SecurityUnitModelB.Command.cmd_finish_upgrade);
    }

    /**
     * Synchronized on the singleton, as are init and uninit, so only one command is outstanding at
     * a time and no other caller can consume its reply. Clears the queue, sends the frame, then
     * waits up to 3000 ms for a complete reply. A timeout, a malformed reply or an IOException
     * from send all become STATUS_NO_RESPONSE. A failure status reported by the module comes back
     * with that status.
     */
    public synchronized SecurityUnitModelB.Result transceive(byte CLA, byte INS, byte P1, byte P2, byte[] data, SecurityUnitModelB.Command command) {
        if (!initialized) {
            // Returned before any serial access, so commands issued before init, including the
            // version query, fail at once with STATUS_NO_INIT.
            return new SecurityUnitModelB.Result(false, SecurityUnitModelB.STATUS_NO_INIT, command, null);
        }

        try {
            responseQueue.clear();
            serialPort.send(buildFrame(CLA, INS, P1, P2, data));
            byte[] bytes = receiveFrame(3000);
            return parseResponse(bytes, command);


        } catch (IOException e) {
            e.printStackTrace();
        }

        return new SecurityUnitModelB.Result(false, SecurityUnitModelB.STATUS_NO_RESPONSE, command, null);
    }

    /**
     * Common failure for null arguments; it carries no data and never touches the port.
     */
    private SecurityUnitModelB.Result requestParamErrorResult(SecurityUnitModelB.Command command) {
        return new SecurityUnitModelB.Result(false, SecurityUnitModelB.STATUS_REQUEST_PARAM_ERROR, command, null);
    }


    /**
     * Frame layout: FRAME_HEAD, CLA, INS, P1, P2, 2-byte payload length, payload, check byte, so n
     * payload bytes give 8 + n bytes. Example with no payload and CLA 00, INS A0, P1 00, P2 00:
     * bytes 1–6 XOR to A0, the check byte is ~A0 = 5F, and the frame is 55 00 A0 00 00 00 00 5F.
     */
    private byte[] buildFrame(byte CLA, byte INS, byte P1, byte P2, byte[] data) {

        int dataLen = data == null ? 0 : data.length;

        byte[] frame = new byte[7 + dataLen + 1];

        frame[0] = FRAME_HEAD;
        frame[1] = CLA;
        frame[2] = INS;
        frame[3] = P1;
        frame[4] = P2;

        byte[] lenBytes = ByteUtils.toIntBytes(dataLen, 2);

        frame[5] = lenBytes[0];
        frame[6] = lenBytes[1];


        for (int i = 0; i < dataLen; i++) {
            frame[7 + i] = data[i];
        }

        byte xor = 0x00;
        // The check covers byte 1 through the last payload byte, leaving out the head byte and the
        // check byte itself. The result is inverted before it is stored.
        for (int i = 1; i < 7 + dataLen; i++) {
            xor ^= frame[i];
        }

        frame[frame.length - 1] = (byte) (~xor);

        if (DebugLog.isEnabled()) {
            DebugLog.debug(TAG, "发送指令->" + ByteUtils.toHexString(frame));
        }

        return frame;
    }

    /**
     * The reply layout differs from the request: FRAME_HEAD, SW1, SW2, 2-byte data length, data,
     * check byte, so n data bytes give 6 + n bytes. Missing, short, wrongly headed or badly
     * checked frames are all reported as STATUS_NO_RESPONSE rather than as a module status.
     */
    private SecurityUnitModelB.Result parseResponse(byte[] frame, SecurityUnitModelB.Command command) {
        if (DebugLog.isEnabled()) {
            DebugLog.debug(TAG, "响应数据->" + ByteUtils.toHexString(frame));
        }

        if (frame == null || frame.length < 6) {
            return new SecurityUnitModelB.Result(false, SecurityUnitModelB.STATUS_NO_RESPONSE, command, null);
        }

        if (frame[0] != FRAME_HEAD) {
            return new SecurityUnitModelB.Result(false, SecurityUnitModelB.STATUS_NO_RESPONSE, command, null);
        }

        byte xor = 0x00;

        for (int i = 1; i < frame.length - 1; i++) {
            xor ^= frame[i];
        }

        // ~xor is an int, and the last frame byte is widened to int with sign extension. Inverting
        // a sign-extended byte gives the same int as sign-extending the inverted byte, so this
        // compares the two bytes exactly. Example: xor 0x5A gives ~xor = 0xFFFFFFA5, which equals
        // the widened byte 0xA5.
        if (~xor != frame[frame.length - 1]) {
            return new SecurityUnitModelB.Result(false, SecurityUnitModelB.STATUS_NO_RESPONSE, command, null);
        }


        byte SW1 = frame[1];
        byte SW2 = frame[2];

        // The status is SW1 and SW2 as hex text with whitespace stripped, so it can be compared as
        // a string with STATUS_SUCCESS and the other status constants.
        String status = ByteUtils.toHexString(new byte[]{SW1, SW2}).replaceAll("\\s+", "");

        DebugLog.error(TAG, "status-->" + status);

        // A non-success status still yields a Result carrying that status and whatever data the
        // module sent.
        boolean isSuccess = SecurityUnitModelB.STATUS_SUCCESS.equals(status);

        // For frames from receiveFrame, the total length already equals this length plus 6, so
        // copying from offset 5 stays inside the frame.
        int dataLen = ByteUtils.toInt(new byte[]{frame[3], frame[4]});

        byte[] data = new byte[dataLen];

        for (int i = 0; i < dataLen; i++) {
            data[i] = frame[5 + i];
        }


        return new SecurityUnitModelB.Result(isSuccess, status, command, data);
    }

    /**
     * 从阻塞队列中取出前面添加进去的命令返回结果
     *
     * @param timeByMs 超时返回时间 单位毫秒
     * @return 如果返回为空表示超时, 否则返回读取到的byte[]数据
     */
    private byte[] pollResponse(int timeByMs) {
        // An interrupt returns null, as a timeout does, and stays set for receiveFrame to end on.
        byte[] ret = null;
        try {
            // poll returns null when no chunk arrives within the wait.
            ret = responseQueue.poll(timeByMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return ret;
    }

    /**
     * Accumulates chunks until they form exactly one reply frame or the deadline passes. Once at
     * least 6 bytes are buffered, a first byte other than FRAME_HEAD returns null at once.
     * Otherwise the declared length in bytes 3–4, plus 6, must equal the whole buffer; a declared
     * length of 8 completes the frame at 14 bytes. If more bytes arrive than that, the sizes never
     * match and the call waits out the deadline and returns null. The check byte is verified
     * later, in parseResponse.
     */
    private byte[] receiveFrame(long timeout) {

        long dst = SystemClock.elapsedRealtime() + timeout;

        // 接收数据缓冲区
        List<Byte> receiveMessageBuffer = new ArrayList<Byte>();

        // Polls in 50 ms slices, so the wait can run past the deadline by up to one slice; an
        // interrupt ends it.
        while (SystemClock.elapsedRealtime() < dst && !Thread.currentThread().isInterrupted()) {
            byte[] bytes = pollResponse(50);
            if (bytes != null) {
                for (byte b : bytes) {
                    receiveMessageBuffer.add(b);
                }
            }

            // Fewer than 6 bytes cannot hold the head, status, length and check bytes, so keep
            // polling.
            if (receiveMessageBuffer.size() < 6) {
                continue;
            }

            if (receiveMessageBuffer.get(0) != FRAME_HEAD) {
                return null;
            }

            int dataLen = ByteUtils.toInt(new byte[]{receiveMessageBuffer.get(3), receiveMessageBuffer.get(4)});

            if (dataLen + 6 != receiveMessageBuffer.size()) {
                continue;
            }

            byte[] frame = new byte[receiveMessageBuffer.size()];
            for (int i = 0; i < receiveMessageBuffer.size(); i++) {
                frame[i] = receiveMessageBuffer.get(i);
            }

            return frame;

        }

        return null;
    }


}
