/*
 * Gathers the fixed strings the modem code shares: shell command texts for two modem vendors,
 * default login values, map keys for line, error-counter, parameter, PVC and tone results, and
 * enums that carry numeric codes. The only mutable member is the static counter wanShowRetries.
 * DataKind and ReportKind each turn a long code back into a constant through fromValue, falling
 * back to their unknown member when no code matches.
 */
package com.ralvivan.support.modem;

public class DslConstants {

	public static final String KEY_MODEM_TYPE = "MODEM_TYPE";
	public static final String VENDOR_BROADCOM = "Broadcom";
	public static final String VENDOR_CONEXANT = "Conexant";
	public static final String CMD_ADSL_STATS = "adsl info --stats";
	public static final String CMD_ADSL_BITS = "adsl info --Bits";
	public static final String CMD_WAN_SHOW = "wan show";
	public static final String KEY_BROADCOM_DSL_ERR = "BROADCOM_COMM_DSL_ERR";
	public static final String KEY_BROADCOM_DSL_CONDITION = "BROADCOM_COMM_DSL_MODEM_CONDITION";
	public static final String CMD_DELETE_SERVICE_ATM = "wan delete service atm";
	/**
	 * Ends in "0." with no number after it, so text must be appended to finish the interface
	 * address.
	 */
	public static final String CMD_DELETE_INTERFACE_ATM_PREFIX = "wan delete interface atm 0.";
	public static final String CMD_ADD_INTERFACE_ATM_PREFIX = "wan add interface atm 0.";
	/**
	 * The leading space lets this argument be appended straight after a command string.
	 */
	public static final String LINKTYPE_EOA_ARG = " --linktype eoa";
	public static final String CMD_ADD_SERVICE_ATM = "wan add service atm";
	public static final String PROTOCOL_BRIDGE_ARG = " --protocol bridge";
	public static final String CMD_GET_DSL_PARAMS = "get dsl params";
	public static final String CMD_GET_DSL_STATS_COUNTERS = "get dsl stats cntrs";
	public static final String CMD_GET_DSL_CONFIG = "get dsl config";
	public static final String CMD_GET_DSL_ROUTE = "get dsl route";
	public static final String CMD_GET_ATM_VC_INTF = "get atm vc intf";
	/**
	 * The trailing space separates the command from the name appended after it.
	 */
	public static final String CMD_MODIFY_ATM_VC_IFNAME = "modify atm vc intf ifname ";
	public static final String DEFAULT_HOST = "192.168.1.1";
	public static final String DEFAULT_USER = "admin";
	public static final String DEFAULT_PASSWORD = "admin";
	public static final int DEFAULT_PORT = 23;
	/**
	 * Not final and not set here, so it starts at 0 until something assigns it.
	 */
	public static int wanShowRetries;

	public enum AtmVcField {

		Name, Vci, Vpi
	}

	public static class DslLabels {

		public static class PhyStatGroup {

			public static class PhyStatKeys {
				public static final String PHY_NAME = "phy_name";
				public static final String FAST_CHANNEL_RATE = "NameVl_FastChannelRate";
				public static final String INTERLEAVED_RATE = "NameVl_InterleavedRate";
				public static final String MAX_SPEED = "NameVl_MaxSpeed";
				public static final String LINE_BI = "NameVl_Bi";
				public static final String SNR_MARGIN = "NameVl_SnrMargin";
				public static final String LINE_ATTN = "NameVl_LineAttn";
				public static final String TX_POWER = "NameVl_TxPower";
				public static final String PHY_YWZL = "NameVl_YWZL";
				public static final String PHY_UP = "phy_up";
				public static final String UPSTREAM_QOS_PERFECT = "keyUpStream_Qos_Perfect";
				public static final String UPSTREAM_QOS_GOOD = "keyUpStream_Qos_Good";
				public static final String UPSTREAM_QOS_NORMAL = "keyUpStream_Qos_Normal";
				public static final String UPSTREAM_QOS_BAD = "keyUpStream_Qos_Bad";
				public static final String UPSTREAM_QOS_UNKNOWN = "keyUpStream_Qos_Unknown";
				public static final String PHY_DOWN = "phy_down";
			}
		}

		public static class ErrorCounterGroup {

			public static class ErrorCounterKeys {
				public static final String PHY_NAME = "phy_name";
				public static final String CRC = "NameVl_CRC";
				public static final String HEC = "NameVl_HEC";
				public static final String FEC = "NameVl_FEC";
				public static final String OCD = "NameVl_OCD";
				public static final String NCD = "NameVl_NCD";
				public static final String SFERR = "NameVl_SFERR";
				public static final String INP = "NameVl_INP";
				public static final String PHY_UP = "phy_up";
				public static final String PHY_DOWN = "phy_down";
			}

		}

		public static class ParamTable {

			/**
			 * The three tables run in parallel: PARAM_LABELS, PARAM_KEYS and ParamId each have 40
			 * entries, and index i in each one names the same parameter.
			 */
			public static final String[] PARAM_LABELS = { "Whip", "Annex Type", "Standard", "Trellis coding",
					"Conn Standard", "Max Down Rate", "ExpExchSeq", "Framing structure", "TxAttenuation(dB)",
					"Coding Gain", "TxBinAdjust", "RxBinAdjust", "TxStartBin", "TxEndBin", "RxStartBin", "RxEndBin",
					"Fast Retrain", "Esc Fast Retrain", "MaxBits/bin On Rx", "Bit Swap", "Dual Latency", "Pmode",
					"Pilot Request", "Last Failed Status", "Oper Status", "Startup Progress", "AC Mode item",
					"AC Ttr R Offset", "AC Pilot Request", "EC Fdm Mode", "Auto SRA", "AutoSRA Sec/CRC",
					"AutoSRA Sec/FEC", "AutoSRA UpShftPerd", "SRA Pwr Mgmt Mode", "AutoSRA DnShftPerd", "Profile",
					"Adv Capability", "UpstreamBitswap", "Memory Mode" };

			/**
			 * Each key is its label with spaces turned into "_", "/" turned into "-By-" and the
			 * "(dB)" suffix dropped; for example, "AutoSRA Sec/CRC" becomes "AutoSRA_Sec-By-CRC".
			 */
			public static final String[] PARAM_KEYS = { "Whip", "Annex_Type", "Standard", "Trellis_coding",
					"Conn_Standard", "Max_Down_Rate", "ExpExchSeq", "Framing_structure", "TxAttenuation",
					"Coding_Gain", "TxBinAdjust", "RxBinAdjust", "TxStartBin", "TxEndBin", "RxStartBin", "RxEndBin",
					"Fast_Retrain", "Esc_Fast_Retrain", "MaxBits-By-bin_On_Rx", "Bit_Swap", "Dual_Latency", "Pmode",
					"Pilot_Request", "Last_Failed_Status", "Oper_Status", "Startup_Progress", "AC_Mode_item",
					"AC_Ttr_R_Offset", "AC_Pilot_Request", "EC_Fdm_Mode", "Auto_SRA", "AutoSRA_Sec-By-CRC",
					"AutoSRA_Sec-By-FEC", "AutoSRA_UpShftPerd", "SRA_Pwr_Mgmt_Mode", "AutoSRA_DnShftPerd", "Profile",
					"Adv_Capability", "UpstreamBitswap", "Memory_Mode" };

			public static final String[] EXTRA_LABELS = { "ActivedTimes" };

			public enum ParamId {
				/**
				 * The ordinal of each constant is its index into PARAM_LABELS and PARAM_KEYS; for
				 * example, idMaxDownRate has ordinal 5, which picks "Max Down Rate" and
				 * "Max_Down_Rate".
				 */
				idWhip, idAnnexType, idStandard, idTrelliscoding, idConnStandard, idMaxDownRate, idExpExchSeq, idFramingstructure, idTxAttenuation_dB, idCodingGain, idTxBinAdjust, idRxBinAdjust, idTxStartBin, idTxEndBin, idRxStartBin, idRxEndBin, idFastRetrain, idEscFastRetrain, idMaxBits7binOnRx, idBitSwap, idDualLatency, idPmode, idPilotRequest, idLastFailedStatus, idOperStatus, idStartupProgress, idACModeitem, idACTtrROffset, idACPilotRequest, idECFdmMode, idAutoSRA, idAutoSRASec7CRC, idAutoSRASec7FEC, idAutoSRAUpShftPerd, idSRAPwrMgmtMode, idAutoSRADnShftPerd, idProfile, idAdvCapability, idUpstreamBitswap, idMemoryMode
			}

			public enum ExtraParamId {
				idActivedTimes
			}
		}

		public static class VpiVciGroup {
			public static class VpiVciFields {
				public static final String NAME = "name";
				public static final String VPI = "VPI";
				public static final String VCI = "VCI";
			}
		}

		public static class ToneKeys {
			public static class ToneFields {
				public static final String NAME = "name";
				public static final String FREQUENCY = "Frequnce";
				public static final String VALUE = "Value";
			}
		}

	}

	public static enum ProfileMode {
		KeyAimMode, Multimode, Adsl2PlusAuto
	}

	/**
	 * Codes after UnkownData are distinct powers of two, 1 through 64, so each one occupies its
	 * own bit.
	 */
	public static enum DataKind {
		// 未知数据
		UnkownData(0),

		// 时间
		Time(1),

		Condtion(2),

		// 某些参数
		Params(4),

		// 误码率
		ErrorStatistics(8),

		// 通道比特
		ChannelBits(16),

		Pvc(32),

		Report(64);

		private long value = 0;

		public long getValue() {
			return value;
		}

		private DataKind(long value) {
			this.value = value;
		}

		/**
		 * Only an exact match is returned, so a combined code such as 12 (8 | 4) gives UnkownData,
		 * while 8 gives ErrorStatistics.
		 */
		public static DataKind fromValue(long value) {
			for (DataKind t : DataKind.values()) {
				if (t.getValue() == value) {
					return t;
				}
			}
			return DataKind.UnkownData;
		}
	}

	public static enum DslOperation {
		UnknownOp, ChangeModemMode, ChangeModemPvc, Restorede;
		public static final String OPERATION_NAME = "EnumXdslOperations";
	}

	public static enum ReportKind {

		/**
		 * The codes run from 0 to 4 in steps of one, so unlike DataKind they are not bit flags.
		 */
		UnkownReport(0), InitJustStart(1), InitError(2), InitSuccess(3), RunningError(4);

		public static final String REPORT_KIND_NAME = "EnumReportKinds";
		private long value = 0;

		public long getValue() {
			return value;
		}

		private ReportKind(long value) {
			this.value = value;
		}

		/**
		 * Any code outside 0 to 4, for example 7, gives UnkownReport.
		 */
		public static ReportKind fromValue(long value) {
			for (ReportKind t : ReportKind.values()) {
				if (t.getValue() == value) {
					return t;
				}
			}
			return ReportKind.UnkownReport;
		}
	}

}
