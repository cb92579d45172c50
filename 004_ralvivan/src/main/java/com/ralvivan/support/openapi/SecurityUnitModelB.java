/*
 * Exposes the security unit's operations through one shared object, and each instance method hands
 * its arguments straight to the SecurityUnitWorkModelB singleton and returns what that gives back.
 * Replies arrive wrapped in a result type that carries a success flag, a hex status string, the
 * Command it answers and the raw reply bytes. The Result subclasses split those bytes into named
 * fields only when the reply succeeded; on failure those fields stay null. The _C methods take the
 * same arguments as their plain twins but reach the work model's Alt methods.
 */
package com.ralvivan.support.openapi;

import com.ralvivan.iot.support.config.SecurityUnitWorkModelB;

public class SecurityUnitModelB {
    /**
     * Private, so the only instance is the one getInstance creates and keeps in Singlton.
     */
    private SecurityUnitModelB () {
    }

    /**
     * Statuses are four-character hex strings, so compare a result's getStatus against these with
     * equals, not ==.
     */
    public static final String STATUS_SUCCESS = "9000";                // 成功
    public static final String STATUS_NO_RESPONSE = "FFFF";            // 设备无响应
    public static final String STATUS_ENRAND2_NOT_EQUAL = "FFFE";     // 校验rand2时，发现加密的rand2与解密的rand2不一致
    public static final String STATUS_NO_INIT = "FFFD";                // 未进行初始化，尝试操作安全模块
    public static final String STATUS_REQUEST_PARAM_ERROR = "FFFC";    // 请求参数错误

    /**
     * Passed to send and stored in every result type, so a caller holding only a result can tell
     * which operation its status and data belong to.
     */
    public static enum Command {
        cmd_get_version,                                                // 获取版本号
        cmd_boot_validation,                                            // 校验加密板启动
        cmd_get_esam_info,                                              // 获取ESAM SN & KeyVersion
        cmd_get_rand2,                                                  // 获取rand2
        cmd_encrypt_rand2_step1,                                        // 加密rand2第一步
        cmd_encrypt_rand2_step2,                                        // 加密rand2第二步
        cmd_authentication_inner,                                       // 校验内部角色
        cmd_get_rand3,                                                  // 获取rand3
        cmd_encrypt_rand3_step1,                                        // 加密rand3第一步
        cmd_encrypt_rand3_step2,                                        // 加密rand3第二步
        cmd_authentication_outer,                                       // 校验外部角色
        cmd_get_session_negotiate_counter,                              // 获取ESAM SN & 离线充值金额计数器 & MAC1 ESAM-SN(8) || AMCTR(6) || MAC1(4)
        cmd_session_key_negotiate,                                      // 会话密钥协商 EnData1 Kin加密的Rand4(24B) || Rand5(24B) || MAC2(4)
        cmd_confirm_session_key_negotiate,                              // 确认已完成会话密钥协商,并初始化标签码验证
        cmd_init_label_authentication,                                  // 初始化标签码验证(即 cmd_confirm_session_key_negotiate)
        cmd_set_symmetric_session_valid,                                // 设置对称会话状态为有效(即 cmd_confirm_session_key_negotiate)
        cmd_decrypt_label,                                              // 解密标签(即T2) EnData: Esession加密的T2(16bits) || T6(24bits) || MAC(4B)
        cmd_get_access_password,                                        // 获取访问密钥 指令中填入Kin加密的T1, 解出支付密钥T1和Revsd
        cmd_set_offline_counter,                                        // 通过当前Kin设置离线充值金额计数器
        cmd_create_token1,                                              // 根据RT产生支付凭证Token1
        cmd_verify_token2,                                              // 验证Token2(RT)
        cmd_cal_mac_data_use_session_key,                               // 计算MAC数据  DataOut: MAC(需要转换为IRP) sessionKey
        cmd_encrypt_data_use_session_key,                               // 加密数据 InDataEs EnData: InData加密的密文 MAC1(需要转换为IRP) Esession动态密钥MAC
        cmd_verify_mac_use_session_key,                                 // 验证MAC数据 EnData: InData加密的密文 MAC1(需要转换为IRP) Esession动态密钥MAC
        cmd_verify_mac_and_decrypt_data_use_session_key,                // 验证MAC数据并解密 EnData: InData加密的密文 MAC1(需要转换为IRP) Esession动态密钥MAC
        cmd_start_upgrade,                                              // 升级
        cmd_upgrade,
        cmd_finish_upgrade,
        cmd_local_handle
    }

    /**
     * Created on the first getInstance call and then shared. It holds no instance state of its
     * own, because each operation goes to the work model's singleton.
     */
    static private SecurityUnitModelB Singlton = null;

    /**
     * Creates the instance lazily on first use; later calls return that same object.
     */
    static public SecurityUnitModelB getInstance() {
        if (null == Singlton)
            Singlton = new SecurityUnitModelB();
        return Singlton;
    }

    /**
     * Returns the work model's own success flag. Per the STATUS_NO_INIT note, operating the
     * security module before initialization is reported as a failure status.
     */
    public boolean init() {
        return SecurityUnitWorkModelB.getInstance().init();
    }

    /**
     * Reads the work model's state directly, so it reflects init or uninit whether they were
     * called through this class or on the work model.
     */
    public boolean isInited() {
        return SecurityUnitWorkModelB.getInstance().isInitialized();
    }

    public void uninit() {
        SecurityUnitWorkModelB.getInstance().uninit();
    }

    /**
     * Forwards a raw command: the four header bytes and data reach transceive unchanged, and
     * command is passed along with them.
     */
    public Result send(byte CLA, byte INS, byte P1, byte P2, byte[] data, Command command) {
        return SecurityUnitWorkModelB.getInstance().transceive(CLA, INS, P1, P2, data, command);
    }

    public FirmwareVersion getFirmwareVersion() {
        return SecurityUnitWorkModelB.getInstance().getFirmwareVersion();
    }

    public BootValidationResult bootValidation() {
        return SecurityUnitWorkModelB.getInstance().bootValidation();
    }

    public GetSessionCounterInfoResult getSessionCounterInfo() {
        return SecurityUnitWorkModelB.getInstance().getSessionCounterInfo();
    }


    /**
     * The returned SessionKeyNegotiateResult has already split a successful reply into its 48-byte
     * encrypted part and its 4-byte MAC2.
     */
    public SessionKeyNegotiateResult sessionKeyNegotiate(byte[] EnData1, byte[] MAC1) {
        return SecurityUnitWorkModelB.getInstance().sessionKeyNegotiate(EnData1, MAC1);
    }

    public Result confirmSessionAndInitLabel(byte[] EnData6) {
        return SecurityUnitWorkModelB.getInstance().confirmSessionAndInitLabel(EnData6);
    }

    public Result setSymmetricSessionValid(byte[] EnData) {
        return SecurityUnitWorkModelB.getInstance().setSymmetricSessionValid(EnData);
    }

    public Result decryptLabel(byte[] EnData, byte[] MAC) {
        return SecurityUnitWorkModelB.getInstance().decryptLabel(EnData, MAC);
    }

    /**
     * The _C variants route to the Alt methods of the work model. Their signatures match
     * the plain variants, so callers pick one explicitly.
     */
    public Result decryptLabel_C(byte[] EnData, byte[] MAC) {
        return SecurityUnitWorkModelB.getInstance().decryptLabelAlt(EnData, MAC);
    }

    public Result getAccessPassword(byte[] enKeyN, byte[] macN) {
        return SecurityUnitWorkModelB.getInstance().getAccessPassword(enKeyN, macN);
    }

    public Result setOfflineCounter(byte[] enCounter) {
        return SecurityUnitWorkModelB.getInstance().setOfflineCounter(enCounter);
    }

    public Result createToken1(byte[] enKeyN, byte[] macN, byte[] rt) {
        return SecurityUnitWorkModelB.getInstance().createToken1(enKeyN, macN, rt);
    }

    /**
     * Forwards token2 unchanged to the work model's verifyToken2.
     */
    public Result verityToken2(byte[] token2) {
        return SecurityUnitWorkModelB.getInstance().verifyToken2(token2);
    }

    /**
     * For a successful reply, the returned result exposes the last four bytes through getMac and
     * everything before them through getEnData.
     */
    public EncryptDataUseSessionKeyResult calMacDataUseSessionKey(byte[] Data) {
        return SecurityUnitWorkModelB.getInstance().calMacDataUseSessionKey(Data);
    }

    public EncryptDataUseSessionKeyResult calMacDataUseSessionKey_C(byte[] Data) {
        return SecurityUnitWorkModelB.getInstance().calMacDataUseSessionKeyAlt(Data);
    }

    public EncryptDataUseSessionKeyResult encryptDataUseSessionKey(byte[] Data) {
        return SecurityUnitWorkModelB.getInstance().encryptDataUseSessionKey(Data);
    }

    public EncryptDataUseSessionKeyResult encryptDataUseSessionKey_C(byte[] Data) {
        return SecurityUnitWorkModelB.getInstance().encryptDataUseSessionKeyAlt(Data);
    }

    public Result verifyMacUseSessionKey(byte[] Data, byte[] MAC) {
        return SecurityUnitWorkModelB.getInstance().verifyMacUseSessionKey(Data, MAC);
    }

    public Result verifyMacUseSessionKey_C(byte[] Data, byte[] MAC) {
        return SecurityUnitWorkModelB.getInstance().verifyMacUseSessionKeyAlt(Data, MAC);
    }

    public Result verifyMacAndDecryptDataUseSessionKey(byte[] EnData, byte[] MAC) {
        return SecurityUnitWorkModelB.getInstance().verifyMacAndDecryptDataUseSessionKey(EnData, MAC);
    }

    public Result verifyMacAndDecryptDataUseSessionKey_C(byte[] EnData, byte[] MAC) {
        return SecurityUnitWorkModelB.getInstance().verifyMacAndDecryptDataUseSessionKeyAlt(EnData, MAC);
    }

    /**
     * Hands the whole data array to the work model's upgradeFirmware in a single call.
     */
    public Result upgrade(byte[] data) {
        return SecurityUnitWorkModelB.getInstance().upgradeFirmware(data);
    }

    // 获取版本信息的返回对象
    public static class FirmwareVersion {
        private boolean isSuccess;
        private String status;
        private Command command;
        private String softwareVersion;
        private String hardwareVersion;

        /**
         * Leaves both version strings null, so read them only after checking isSuccess.
         */
        public FirmwareVersion(boolean isSuccess, String status, Command command) {
            this.isSuccess = isSuccess;
            this.status = status;
            this.command = command;
        }

        public FirmwareVersion(boolean isSuccess, String status, Command command, String softwareVersion, String hardwareVersion) {
            this.isSuccess = isSuccess;
            this.status = status;
            this.command = command;
            this.softwareVersion = softwareVersion;
            this.hardwareVersion = hardwareVersion;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public String getStatus() {
            return status;
        }

        public Command getCommand() {
            return command;
        }

        public String getSoftwareVersion() {
            return softwareVersion;
        }

        public String getHardwareVersion() {
            return hardwareVersion;
        }
    }

    // 启动初始化的返回对象
    public static class BootValidationResult {
        private boolean isSuccess;
        private String status;
        private Command command;
        private byte[] sn;

        /**
         * Leaves sn null; it can be filled in later through setSn.
         */
        public BootValidationResult(boolean isSuccess, String status, Command command) {
            this.isSuccess = isSuccess;
            this.status = status;
            this.command = command;
        }

        /**
         * Keeps the caller's sn array itself rather than a copy, so later changes to that array
         * show through getSn.
         */
        public BootValidationResult(boolean isSuccess, String status, Command command, byte[] sn) {
            this.isSuccess = isSuccess;
            this.status = status;
            this.command = command;
            this.sn = sn;
        }

        public byte[] getSn() {
            return sn;
        }

        public void setSn(byte[] sn) {
            this.sn = sn;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public String getStatus() {
            return status;
        }

        public Command getCommand() {
            return command;
        }
    }

    // 获取协商会话密钥计数器信息 市电板可作身份认证返回对象
    public static class GetSessionCounterInfoResult {
        private boolean isSuccess;
        private String status;
        private Command command;
        private byte[] sn;
        private byte[] amctr;

        /**
         * Sets only the status fields; sn and amctr stay null unless their setters are called.
         */
        public GetSessionCounterInfoResult(boolean isSuccess, String status, Command command) {
            this.isSuccess = isSuccess;
            this.status = status;
            this.command = command;
        }

        public void setSn(byte[] sn) {
            this.sn = sn;
        }

        public void setAmctr(byte[] amctr) {
            this.amctr = amctr;
        }

        public byte[] getSn() {
            return sn;
        }

        public byte[] getAmctr() {
            return amctr;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public String getStatus() {
            return status;
        }

        public Command getCommand() {
            return command;
        }
    }

    // 结果对象
    public static class Result {
        private boolean isSuccess;
        private String status;
        private Command command;
        /**
         * Package-private so the subclasses below can read the raw reply in their init methods.
         * getData returns this same array, not a copy.
         */
        byte[] data;

        public Result(boolean isSuccess, String status, Command command, byte[] data) {
            this.isSuccess = isSuccess;
            this.status = status;
            this.command = command;
            this.data = data;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public String getStatus() {
            return status;
        }

        public Command getCommand() {
            return command;
        }

        public byte[] getData() {
            return data;
        }
    }

    // GetESAMInfo结果对象
    public static class GetESAMInfoResult extends Result {
        private byte[] sn, keyVersion;

        /**
         * Copies the base fields from result and splits the data only on success; on failure sn
         * and keyVersion stay null.
         */
        public GetESAMInfoResult(Result result) {
            super(result.isSuccess, result.status, result.command, result.data);
            if (result.isSuccess) init();
        }

        /**
         * Requires at least eight bytes of data. The first eight become the SN and the rest the
         * key version, so 10 bytes give an 8-byte SN and a 2-byte key version, and exactly 8 give
         * an empty key version. Fewer than eight makes the first arraycopy throw.
         */
        private void init() {
            sn = new byte[8];
            System.arraycopy(data, 0, sn, 0, sn.length);
            keyVersion = new byte[data.length - 8];
            System.arraycopy(data, 8, keyVersion, 0, keyVersion.length);
        }

        public byte[] getSn() {
            return sn;
        }

        public byte[] getKeyVersion() {
            return keyVersion;
        }

    }

    // 会话密钥协商应答结果对象
    public static class SessionKeyNegotiateResult extends Result {
        private byte[] enRand456, mac2;

        /**
         * Splits the reply only when it succeeded; otherwise enRand456 and mac2 stay null.
         */
        public SessionKeyNegotiateResult(Result result) {
            super(result.isSuccess, result.status, result.command, result.data);
            if (result.isSuccess) init();
        }

        /**
         * Expects at least 52 bytes: bytes 0 to 47 become enRand456 and bytes 48 to 51 become
         * mac2, and anything after byte 51 is ignored. A shorter reply makes one of the arraycopy
         * calls throw.
         */
        private void init() {
            enRand456 = new byte[48];
            System.arraycopy(data, 0, enRand456, 0, enRand456.length);
            mac2 = new byte[4];
            System.arraycopy(data, 48, mac2, 0, mac2.length);
        }

        public byte[] getEnRand456() {
            return enRand456;
        }

        public byte[] getMAC2() {
            return mac2;
        }
    }

    // 加密数据Result对象  InDataEs EnData: InData加密的密文 MAC1 Esession动态密钥MAC
    public static class EncryptDataUseSessionKeyResult extends Result {
        private byte[] enData, mac;

        /**
         * Splits the reply only when it succeeded; otherwise enData and mac stay null.
         */
        public EncryptDataUseSessionKeyResult(Result result) {
            super(result.isSuccess, result.status, result.command, result.data);
            if (result.isSuccess) init();
        }

        /**
         * Takes the last four bytes as the MAC and everything before them as the ciphertext, so a
         * 20-byte reply gives 16 bytes of enData. Exactly four bytes give an empty enData, and
         * fewer than four make the array size negative and throw.
         */
        private void init() {
            enData = new byte[data.length - 4];
            System.arraycopy(data, 0, enData, 0, enData.length);
            mac = new byte[4];
            System.arraycopy(data, data.length - 4, mac, 0, mac.length);
        }

        public byte[] getEnData() {
            return enData;
        }

        public byte[] getMac() {
            return mac;
        }
    }
}
