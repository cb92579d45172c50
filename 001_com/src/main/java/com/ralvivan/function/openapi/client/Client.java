/*
 * Handles XML test requests on the device and answers each with an XML string that declares GBK
 * encoding. executeXML reads the command from the CALL_METHOD tag and dispatches it: getADSLRate
 * goes to the shared Xdsl object's StXdsl path, closeADSLRate to its XdslManager path,
 * getLightData to an optical power reading at 1490 nm, and getScanner to a barcode scan. Every
 * reply uses the same SERVICE, SERVICE_NAME, RESULTCODE and REASON frame, and failures are built
 * by XmlOpers.getErrorXml from an ErrorInfo code and message. The shared Xdsl instance keeps its
 * DSL readings between requests, and a static initializer runs a shell copy command once when the
 * class loads.
 */
package com.ralvivan.function.openapi.client;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.ralvivan.support.control.ProductSupport;
import com.ralvivan.support.modem.DslConstants;
import com.ralvivan.support.modem.XdslManager;
import com.ralvivan.support.openapi.StBarcodeScanner;
import com.ralvivan.support.openapi.StPonTest;
import com.ralvivan.support.openapi.StXdsl;
import com.ralvivan.support.openapi.StXdsl.ErrorStats;
import com.ralvivan.support.openapi.StXdsl.ErrorStats.ErrorStatsType;
import com.ralvivan.support.openapi.StXdsl.PhyParams;
import com.ralvivan.support.openapi.StXdsl.PhyParams.PhyParamsType;
import com.ralvivan.support.optical.OpticalPowerManager;
import com.ralvivan.support.util.ShellExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Client {
	private static final String TAG = "com.ralvivan.function.openapi.Client";


	
	
	/**
	 * The platform check runs before any parsing, so with no ProductSupport instance the whole
	 * request text is echoed as the SERVICE_NAME of the UnknownPlatform reply.
	 */
	public static String executeXML(String xmlString) {
		if (ProductSupport.getInstance() == null) {
			return XmlOpers.getErrorXml(xmlString,
					ErrorInfo.UnknownPlatform.getErrorId(),
					ErrorInfo.UnknownPlatform.getErrorMessage());
		}
		String cmd = XmlOpers.getCmd(xmlString);
		// A request without a CALL_METHOD tag becomes the placeholder "unknown cmd". That matches
		// no constant, so it ends in the UnknownCmd reply with the placeholder as SERVICE_NAME.
		if (cmd == null) { 
			cmd = "unknown cmd";
		}
		cmd = cmd.trim();
		String result = null;
		// Matching is exact and case-sensitive after trimming. Handlers receive the bare command,
		// not the request, so their replies name the command. The rate request uses executeXML2,
		// while the close request uses excuteXML, which stops the XdslManager instance.
		if (cmd.equals(CONST_Cmd_getADSLRate)) {
			result = mXdsl.executeXML2(cmd);
		} else if (cmd.equals(CONST_Cmd_closeADSLRate)) {
			result = mXdsl.excuteXML(cmd);
		} else if (cmd.equals(CONST_Cmd_getLightData)) {
			result = executeXMLPon(cmd);
		} else if (cmd.equals(CONST_Cmd_getScanner)) {
			result = executeXMLBarcode(cmd);
		} else {
			result = XmlOpers.getErrorXml(cmd, ErrorInfo.UnknownCmd.getErrorId(),
					ErrorInfo.UnknownCmd.getErrorMessage());
		}
		return result;
	}
	
	
	
	/**
	 * One Xdsl instance is shared by every executeXML call, so its two buffers keep values from
	 * one rate request to the next. The null context is ignored by the constructor.
	 */
	private static Xdsl mXdsl = new Xdsl(null);
	public final static String CONST_CLIENTNAME = "standerd";
	public final static String CONST_CLIENTVERSION = "1.0";

	
	public final static String CONST_Cmd_getADSLRate = "getADSLRate";
	public final static String CONST_Cmd_closeADSLRate = "closeADSLRate";
	public final static String CONST_Cmd_getScanner = "getScanner";
	public final static String CONST_Cmd_getLightData = "getLightData";
	
	/**
	 * Helpers that read the command out of a request and build fixed-shape reply strings. Every
	 * reply declares GBK and wraps RESULTCODE and REASON inside OUTPUTDATAS.
	 */
	public static class XmlOpers {
		public final static String Cmd_ADSL_Start = CONST_Cmd_getADSLRate;
		public final static String Cmd_ADSL_Stop = CONST_Cmd_closeADSLRate;
		public final static String Cmd_Barcode = CONST_Cmd_getLightData;
		public final static String Cmd_Pon = CONST_Cmd_getScanner;
 
		/**
		 * Builds a reply with no RESULTS block, inserting cmd and result exactly as given, so a
		 * null string appears as the text "null". Example: ("getScanner", -2, message) yields
		 * SERVICE_NAME getScanner and RESULTCODE -2.
		 */
		public static String getErrorXml(String cmd, int iErrorId, String result) {
			StringBuilder stringBuilder = new StringBuilder(
					"<?xml version=\"1.0\"  encoding=\"GBK\"?>")
					.append("<SERVICE>")
					.append("<SERVICE_NAME>").append(cmd)
					.append("</SERVICE_NAME>")
					.append("<OUTPUTDATAS>")
					.append("<RESULTCODE>").append(String.valueOf(iErrorId)).append("</RESULTCODE>")
					.append("<REASON>").append(result).append("</REASON>")
					.append("</OUTPUTDATAS>")
					.append("</SERVICE>");

			return stringBuilder.toString();
		}

		public static String getAdslXml(HashMap<String, String> rawDatasMap) {
			return null;
		}

		public static String getPonXml(HashMap<String, String> datas) {
			return null; 
		}

		/**
		 * Success reply for a scan: the result code is always 0 and the reason is empty. A single
		 * row and column with PARAM_ID scannerno holds barcodeNum.
		 */
		public static String getBarcodeXml(String barcodeNum) {
			String errorcode = 0 + "";
			String errorInfo = "";
			String barcodexml = "<?xml version=\"1.0\"  encoding=\"GBK\"?>";
			barcodexml += "<SERVICE>"
					+ "<SERVICE_NAME>getScanner</SERVICE_NAME>"
					+ "<OUTPUTDATAS>" + "<RESULTCODE>" + errorcode
					+ "</RESULTCODE>" + "<REASON>" + errorInfo + "</REASON>"
					+ "<RESULTS SETS=\"1\">"
					+ "<RESULT ROWS=\"1\" COLS=\"1\">" + "<ROW ROWNUM=\"1\">"
					+ "<COL COLNUM=\"1\" PARAM_ID =\"scannerno\" "
					+ "PARAM_NAME=\"条形码\">" + barcodeNum + "</COL>" + "</ROW>"
					+ "</RESULT>" + "</RESULTS>" + "</OUTPUTDATAS>"
					+ "</SERVICE>";
			barcodexml = barcodexml.trim();
			return barcodexml;
		}



		/**
		 * Returns the trimmed text between the first opening and the first closing CALL_METHOD
		 * tag, or null when the opening tag is absent. Example: "<X><CALL_METHOD> getScanner
		 * </CALL_METHOD></X>" gives "getScanner". If the opening tag is present but the closing
		 * tag is missing or comes first, substring throws StringIndexOutOfBoundsException, and
		 * executeXML does not catch it.
		 */
		public static String getCmd(String xmlString) {
			String tagBefore = "<CALL_METHOD>";
			String tagSubffix = "</CALL_METHOD>";
			String cmd = null;

			int indexBefore = xmlString.indexOf(tagBefore);
			int indexSubffix = xmlString.indexOf(tagSubffix);

			if(indexBefore >= 0){
				cmd = xmlString.substring(indexBefore + tagBefore.length(), indexSubffix);
				cmd = cmd.trim();
			}
			return cmd;
		}

	}

	static {
		// Runs once, when the class is first initialised and before any request is handled. It
		// copies a native serial-port library into the system library directory through a shell
		// command.
		ShellExecutor.execute("busybox cp /data/data/com.ralvivan.function/lib/libpon-serialport.so /system/lib/");
	}
	
	/**
	 * Wraps the DSL line readout with two independent stores. DataBuffer is filled from Bundles
	 * given by XdslManager in excuteXML, and DataBuffer2 is filled from StXdsl readings in
	 * executeXML2. Each store turns its values into the getADSLRate result XML.
	 */
	public static class Xdsl {

		DataBuffer mDataBuffer = new DataBuffer(); 
		XdslManager mSubjectXdsl ;
		public static class DataBuffer {

			/**
			 * Fixed slot numbers into DataBuffer's list. Each constant equals the list index of
			 * its entry, which holds because the constructor inserts slot 0 first and then every
			 * slot in ascending order.
			 */
			public static class Raws { 
				public static final Integer seq1UpSpeed = 1; 
				public static final Integer seq2DwSpeed = 2; 
				public static final Integer seq3UpSnr = 3; 
				public static final Integer seq4DownSnr = 4; 
				public static final Integer seq5MaxdwSpeed = 5; 
				public static final Integer seq6MaxUpSpeed = 6; 
				public static final Integer seq7DwAttn = 7; 
				public static final Integer seq8UpAttn = 8; 
				public static final Integer seq9DwFast = 9; 
				public static final Integer seq10UpFast = 10; 
				public static final Integer seq11DwStintv = 11; 
				public static final Integer seq12UpsTintv = 12;
				public static final Integer seq13DwPwr = 13; 
				public static final Integer seq14UpPwr = 14; 
				public static final Integer seq15DwHec = 15; 
				public static final Integer seq16UpHec = 16; 
				public static final Integer seq17DwFec = 17; 
				public static final Integer seq18UpFec = 18; 
				public static final Integer seq19DwSferr = 19; 
				public static final Integer seq20UpSferr = 20; 
				}

			
			/**
			 * One output column. id and script go into PARAM_ID and PARAM_NAME, mapName is matched
			 * against a Bundle's phy_name, and mapValuesKey picks the Bundle entry to copy. value
			 * stays "0" until a reading replaces it.
			 */
			public static class SingleValue{	
				
				/**
				 * parm_id标识
				 */
				String id = "";
				/**
				 * 参数中文名
				 */
				String script = "";
				/**
				 * 参数值
				 */
				String value = "0";				
				/**
				 * 调用属性方法名称
				 */
				String mapName = "";
				/**
				 * 调用属性KEY名称
				 */
				String mapValuesKey = "";
				public SingleValue(String strId,String strScript,String name,String k4v){
					id = strId;
					script = strScript;
					mapName = name;
					mapValuesKey = k4v;
				}
				public String getIdStr(){
					return id;
				}
				public String getScript(){
					return script;
				}
				public String getValue(){
					return value;
				}
				public String getName(){
					return mapName;
				}
				public String getValuesKey(){
					return mapValuesKey;
				}
				public void setValue(String str){
					value = str;
				}
				
			}
			
			
			/**
			 * Indexed by the Raws constants. Index 0 holds an empty placeholder so the constants
			 * can be used directly as list positions.
			 */
			List<SingleValue> mListValues = new ArrayList<DataBuffer.SingleValue>();
			
			public DataBuffer() {
				mListValues.clear();
				// Each add inserts at an index equal to the current size, which is an append, so
				// in this order every entry lands at its Raws index. Reordering these lines would
				// shift slots or throw IndexOutOfBoundsException.
				mListValues.add(0, new SingleValue("", "","",""));
				
				// The current speeds first take the fast-channel bundle values, like slots 9 and
				// 10. peekPhyParams then overwrites them with the chosen fast or interleaved pair.
				mListValues.add(Raws.seq1UpSpeed, new SingleValue("UPSPEED", "当前上行速率","NameVl_FastChannelRate","phy_up"));
				mListValues.add(Raws.seq2DwSpeed, new SingleValue("DWSPEED", "当前下行速率","NameVl_FastChannelRate","phy_down"));
				mListValues.add(Raws.seq3UpSnr, new SingleValue("UPSNR", "当前上行噪声余度","NameVl_SnrMargin","phy_up"));
				mListValues.add(Raws.seq4DownSnr, new SingleValue("DOWNSNR", "当前下行噪声余度","NameVl_SnrMargin","phy_down"));
				mListValues.add(Raws.seq5MaxdwSpeed, new SingleValue("MAXDWSPEED", "最大下行速率","NameVl_MaxSpeed","phy_down"));
				mListValues.add(Raws.seq6MaxUpSpeed, new SingleValue("MAXUPSPEED", "最大上行速率","NameVl_MaxSpeed","phy_up"));
				mListValues.add(Raws.seq7DwAttn, new SingleValue("DOWNATTN", "下行线路衰减","NameVl_LineAttn","phy_down"));
				mListValues.add(Raws.seq8UpAttn, new SingleValue("UPATTN", "上行线路衰减","NameVl_LineAttn","phy_up"));
				mListValues.add(Raws.seq9DwFast, new SingleValue("DOWNFAST", "下行配置快速速率","NameVl_FastChannelRate","phy_down"));
				mListValues.add(Raws.seq10UpFast, new SingleValue("UPFAST", "上行配置快速速率","NameVl_FastChannelRate","phy_up"));
				mListValues.add(Raws.seq11DwStintv, new SingleValue("DOWNSTINTV", "下行配置交织速率","NameVl_InterleavedRate","phy_down"));
				mListValues.add(Raws.seq12UpsTintv, new SingleValue("UPSTINTV", "上行配置交织速率","NameVl_InterleavedRate","phy_up"));
				mListValues.add(Raws.seq13DwPwr, new SingleValue("DOWNPWR", "下行线路功率","NameVl_TxPower","phy_down"));
				mListValues.add(Raws.seq14UpPwr, new SingleValue("UPPWR", "上行线路功率","NameVl_TxPower","phy_up"));
				mListValues.add(Raws.seq15DwHec, new SingleValue("DOWNHEC", "下行HEC","NameVl_HEC","phy_down"));
				mListValues.add(Raws.seq16UpHec, new SingleValue("UPHEC", "上行HEC","NameVl_HEC","phy_up"));
				mListValues.add(Raws.seq17DwFec, new SingleValue("DOWNFEC", "下行RSCorr","NameVl_FEC","phy_down"));
				mListValues.add(Raws.seq18UpFec, new SingleValue("UPFEC", "上行RSCorr","NameVl_FEC","phy_up"));
				// The SFErr slots read the NameVl_HEC bundle under the same keys as slots 15 and
				// 16, so after a copy both pairs hold equal values.
				mListValues.add(Raws.seq19DwSferr, new SingleValue("DOWNSFErr", "下行SFErr","NameVl_HEC","phy_down"));
				mListValues.add(Raws.seq20UpSferr, new SingleValue("UPSFErr", "上行SFErr","NameVl_HEC","phy_up"));
				}
			/**
			 * 根据Raws中的类型提取SingleValue
			 * @param index   Raws
			 * @return 若Raws不存在则返回null
			 */
			public SingleValue getSingleValue(int index){
				// Index 0 is rejected along with out-of-range values, so the placeholder is never
				// returned. Callers that chain getValue on the result get a NullPointerException
				// for a bad index.
				if(index>0 && index<mListValues.size()){
					return mListValues.get(index);
				}else {
					return null;
				}				
			}
			
			
			
			/**
			 * Builds the success reply while holding the list lock. The values are whatever the
			 * last peekPhyParams left, or "0" before any reading.
			 */
			public String getXmlResult() {
				synchronized (mListValues) {
					StringBuilder stringBuilder = new StringBuilder(
							"<?xml version=\"1.0\"  encoding=\"GBK\"?>")
							.append("<SERVICE>")
							.append("<SERVICE_NAME>").append(CONST_Cmd_getADSLRate)
							.append("</SERVICE_NAME>")
							.append("<OUTPUTDATAS>")
							.append("<RESULTCODE>").append(String.valueOf(0)).append("</RESULTCODE>")
							.append("<REASON>").append("Succeed").append("</REASON>")
							.append("<RESULTS SETS=\"结果集数\">")
							.append("<RESULT ROWS=\"1\" COLS=\"N\">")
							.append("<ROW ROWNUM=\"1\">");
					// Only slots 1 to 14 are written, as COLNUM 1 to 14. The error-counter slots
					// 15 to 20 are stored but are not part of this reply.
					for(int i=1;i<=Raws.seq14UpPwr;i++){
						appendBuilder(stringBuilder, i);
					}
					stringBuilder.append("</ROW>")
							.append("</RESULT>")
							.append("</RESULTS>")
							.append("</OUTPUTDATAS>")
							.append("</SERVICE>");

					return stringBuilder.toString();
				}
			}

			/**
			 * Appends one COL element for slot i, with i itself as COLNUM, so the column number
			 * always equals the Raws index. Example: i = 3 gives COLNUM 3 and PARAM_ID UPSNR.
			 */
			private StringBuilder appendBuilder(StringBuilder stringBuilder,int i){
				return stringBuilder.append(
					String.format("<COL COLNUM=\"%d\" ",i)).append(
					String.format("PARAM_ID =\"%s\" ", mListValues.get(i).getIdStr()))
						.append(String.format("PARAM_NAME=\"%s\">", mListValues.get(i).getScript()))
						.append(mListValues.get(i).getValue()).append("</COL>");
			}
	 
		}
 
		
		
		
		
		
		
		/**
		 * Map-based store used by executeXML2. Readings are keyed by their PhyParamsType or
		 * ErrorStatsType, plus two String keys for the current speeds, and getXmlString emits them
		 * in ruler order using the labels from Issues. Entries persist across calls because
		 * addData overwrites only the keys present in a new reading.
		 */
		public static class DataBuffer2{
			private DataBuffer2(){
				mPhyParamsTypes = new PhyParamsType[0];
			}
			/**
			 * Copies every non-null available type and its data into the map, replacing older
			 * values for that type. A null type array leaves the readings unchanged before the
			 * speed selection runs.
			 */
			public void addData(PhyParams phyParams){
				synchronized (mDataMap) {
					PhyParamsType[] types = phyParams.getAvailableTypes();
					if(types!=null){
						for(PhyParamsType pt:types){
							if(pt!=null)
								mDataMap.put(pt, phyParams.getData(pt));
						}
					}
					
					// current speed follows the fast channel unless it is zero or missing, else the interleaved one
					String fastRateDw = mDataMap.get(PhyParamsType.FastChannelRateDw);
					// Example: "0kbps", "0 Kbps" and "0" all select the interleaved pair, while
					// "512 kbps" selects the fast pair. The test reads the merged map, so a
					// downstream fast rate from an earlier reading still counts when this reading
					// lacks one.
					if( fastRateDw != null && !fastRateDw.matches("0 ?[Kk]bps") && !fastRateDw.matches("0")){
						mDataMap.put(DataBuffer2.Issues.CurrentSpeedUp, mDataMap.get(PhyParamsType.FastChannelRateUp));
						mDataMap.put(DataBuffer2.Issues.CurrentSpeedDw, mDataMap.get(PhyParamsType.FastChannelRateDw));
					}else{
						mDataMap.put(DataBuffer2.Issues.CurrentSpeedUp, mDataMap.get(PhyParamsType.InterleavedRateUp));
						mDataMap.put(DataBuffer2.Issues.CurrentSpeedDw, mDataMap.get(PhyParamsType.InterleavedRateDw));
					}
				}
			}
			
			/**
			 * Same merge as for PhyParams but without the speed selection. executeXML2 calls it
			 * after the PhyParams merge.
			 */
			public void addData(ErrorStats errorStats){
				synchronized (mDataMap) {
					ErrorStatsType[] types = errorStats.getAvailableTypes();
					if(types!=null){
						for(ErrorStatsType pt:types){
							if(pt!=null)
								mDataMap.put(pt, errorStats.getData(pt));
						}
					}
				}
			}
			
			public void clearData(){
				synchronized (mDataMap) {
					mDataMap.clear();
				}
			}
			/**
			 * Active means the upstream maximum speed is present and is neither exactly "0" nor
			 * exactly "0kbps". A value such as "0 Kbps" counts as active.
			 */
			public boolean isActived(){
				String vl = mDataMap.get(PhyParamsType.MaxSpeedUp);
				if(vl==null) 
					return false;
				if(vl.equals("0") || vl.matches("0kbps")){
					return false;
				}else{
					return true;
				}
				
			}
			
			/**
			 * Holds the map lock while building, so the output reflects one consistent state of
			 * the map.
			 */
			public String getXmlString() {
				synchronized (mDataMap) {
					StringBuilder stringBuilder = new StringBuilder(
							"<?xml version=\"1.0\"  encoding=\"GBK\"?>")
							.append("<SERVICE>")
							.append("<SERVICE_NAME>").append(CONST_Cmd_getADSLRate)
							.append("</SERVICE_NAME>")
							.append("<OUTPUTDATAS>")
							.append("<RESULTCODE>").append(String.valueOf(0)).append("</RESULTCODE>")
							.append("<REASON>").append("Succeed").append("</REASON>")
							.append("<RESULTS SETS=\"结果集数\">")
							.append("<RESULT ROWS=\"1\" COLS=\"N\">")
							.append("<ROW ROWNUM=\"1\">");
					// Column numbers count only emitted entries. For example, if SNRMarginUp is
					// missing, SNRMarginDw gets COLNUM 3 instead of 4.
					int col = 1;
					
					for(int i=0 ;i<ruler.length ;++i){
						if(mDataMap.containsKey(ruler[i])){
							String vl = mDataMap.get(ruler[i]);
							Issues.Issu issu = mIssues.getIssu(ruler[i]);
							// An entry is written only when it has a non-null value and a label in
							// Issues. Keys stored in the map but absent from ruler are never
							// written.
							if(vl!=null && issu!=null){
								stringBuilder.append(String.format("<COL COLNUM=\"%d\" ",col++)).
									append(String.format("PARAM_ID =\"%s\" ", issu.getIdStr())).
								append(String.format("PARAM_NAME=\"%s\">", issu.getScript())).
								append(vl).append("</COL>");
							}						
						}
					}
					
					stringBuilder.append("</ROW>")
							.append("</RESULT>")
							.append("</RESULTS>")
							.append("</OUTPUTDATAS>")
							.append("</SERVICE>");
					
					return stringBuilder.toString();
				}
			}
	
			
			/**
			 * Looks up output labels by key. The map mixes String keys for the derived current
			 * speeds with enum constants, and equality keeps them apart. Issu keeps only id and
			 * script and discards the name and k4v arguments.
			 */
			private static class Issues {
				private static final String CurrentSpeedUp = "CurrentSpeedUp";
				private static final String CurrentSpeedDw = "CurrentSpeedDw";
				HashMap<Object, Issu> mIssuesMap = new HashMap<Object, Issu>();
				private static class Issu{	
					String id = "";
					String script = "";
					public Issu(String strId,String strScript,String name,String k4v){
						id = strId;
						script = strScript;
					}
					public String getIdStr(){
						return id;
					}
					public String getScript(){
						return script;
					}
				}
				public Issues(){
					mIssuesMap.put(Issues.CurrentSpeedUp, new Issu("UPSPEED", "当前上行速率","NameVl_FastChannelRate","phy_up"));
					mIssuesMap.put(Issues.CurrentSpeedDw,new Issu("DWSPEED", "当前下行速率","NameVl_FastChannelRate","phy_down"));
					mIssuesMap.put(PhyParamsType.SNRMarginUp,new Issu("UPSNR", "当前上行噪声余度","NameVl_SnrMargin","phy_up"));
					mIssuesMap.put(PhyParamsType.SNRMarginDw,new Issu("DOWNSNR", "当前下行噪声余度","NameVl_SnrMargin","phy_down"));
					mIssuesMap.put(PhyParamsType.MaxSpeedDw,new Issu("MAXDWSPEED", "最大下行速率","NameVl_MaxSpeed","phy_down"));
					mIssuesMap.put(PhyParamsType.MaxSpeedUp,new Issu("MAXUPSPEED", "最大上行速率","NameVl_MaxSpeed","phy_up"));
					mIssuesMap.put(PhyParamsType.LineAttnDw,new Issu("DOWNATTN", "下行线路衰减","NameVl_LineAttn","phy_down"));
					mIssuesMap.put(PhyParamsType.LineAttnUp,new Issu("UPATTN", "上行线路衰减","NameVl_LineAttn","phy_up"));
					mIssuesMap.put(PhyParamsType.FastChannelRateDw,new Issu("DOWNFAST", "下行配置快速速率","NameVl_FastChannelRate","phy_down"));
					mIssuesMap.put(PhyParamsType.FastChannelRateUp,new Issu("UPFAST", "上行配置快速速率","NameVl_FastChannelRate","phy_up"));
					mIssuesMap.put(PhyParamsType.InterleavedRateDw,new Issu("DOWNSTINTV", "下行配置交织速率","NameVl_InterleavedRate","phy_down"));
					mIssuesMap.put(PhyParamsType.InterleavedRateUp,new Issu("UPSTINTV", "上行配置交织速率","NameVl_InterleavedRate","phy_up"));
					mIssuesMap.put(PhyParamsType.TxPowerDw,new Issu("DOWNPWR", "下行线路功率","NameVl_TxPower","phy_down"));
					mIssuesMap.put(PhyParamsType.TxPowerUp,new Issu("UPPWR", "上行线路功率","NameVl_TxPower","phy_up"));
					mIssuesMap.put(ErrorStatsType.HecDw,new Issu("DOWNHEC", "下行HEC","NameVl_HEC","phy_down"));
					mIssuesMap.put(ErrorStatsType.HecUp,new Issu("UPHEC", "上行HEC","NameVl_HEC","phy_up"));
					mIssuesMap.put(ErrorStatsType.FecDw,new Issu("DOWNFEC", "下行RSCorr","NameVl_FEC","phy_down"));
					mIssuesMap.put(ErrorStatsType.FecUp,new Issu("UPFEC", "上行RSCorr","NameVl_FEC","phy_up"));
					mIssuesMap.put(ErrorStatsType.SFErrDw,new Issu("DOWNSFErr", "下行SFErr","NameVl_HEC","phy_down"));
					mIssuesMap.put(ErrorStatsType.SFErrUp,new Issu("UPSFErr", "上行SFErr","NameVl_HEC","phy_up"));
				}
				/**
				 * 根据类型提取Issu
				 * @param type   PhyParamsType || ErrorStatsType || CurrentSpeedUp...
				 * @return 若类型不存在则返回null
				 */
				public Issu getIssu(Object type){
					return mIssuesMap.get(type);
				}
			}
			public HashMap<Object, String> mDataMap = new HashMap<Object, String>(); 
			 PhyParamsType[] mPhyParamsTypes=new PhyParamsType[0];
			private Issues mIssues = new Issues();
			  /**
			   * Fixes the column order of getXmlString: the derived current speeds first, then the
			   * PHY parameters, then the six error counters, for at most 20 columns.
			   */
			  Object[] ruler = {Issues.CurrentSpeedUp,Issues.CurrentSpeedDw,
					  PhyParamsType.SNRMarginUp,PhyParamsType.SNRMarginDw,
					  PhyParamsType.MaxSpeedDw,PhyParamsType.MaxSpeedUp,
					  PhyParamsType.LineAttnDw,PhyParamsType.LineAttnUp,
					  PhyParamsType.FastChannelRateDw,PhyParamsType.FastChannelRateUp,
					  PhyParamsType.InterleavedRateDw,PhyParamsType.InterleavedRateUp,
					  PhyParamsType.TxPowerDw,PhyParamsType.TxPowerUp,
					  ErrorStatsType.HecDw,ErrorStatsType.HecUp,
					  ErrorStatsType.FecDw,ErrorStatsType.FecUp,
					  ErrorStatsType.SFErrDw,ErrorStatsType.SFErrUp
					  };
			
		}
		
		
		DataBuffer2 mDataBuffer2 = new DataBuffer2();
		/**
		 * The context argument is not used. The XdslManager instance is the one used by excuteXML
		 * and by both close branches.
		 */
		public Xdsl(Context context) {
			mSubjectXdsl = XdslManager.getInstance();
		}
		

		/**
		 * Rate path through XdslManager and DataBuffer. A list that is null or empty after the
		 * first read gets one retry after five seconds. Only a null list is reported as a read
		 * failure; an empty one leaves the stored values as they were, and the activity check
		 * decides from those.
		 */
		public String excuteXML(String xmlString) {
			String result = null;
			List<Bundle> primData = null;
			if (xmlString.equals(CONST_Cmd_getADSLRate)) {
				// An interrupt here is only printed; reading continues as if start had finished.
				try {
					mSubjectXdsl.start();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				primData = mSubjectXdsl.getData(DslConstants.DataKind.Params);

				if (primData == null || primData.size() <= 0) {
					SystemClock.sleep(5000);
					primData = mSubjectXdsl.getData(DslConstants.DataKind.Params);
				}
				if (primData == null) {
					result = XmlOpers.getErrorXml(xmlString,
							ErrorInfo.DslDataReadFail.getErrorId(),
							ErrorInfo.DslDataReadFail.getErrorMessage());
				} else {
					peekPhyParams(primData);
					// Reads the stored MAXUPSPEED slot, so a line that reported a nonzero maximum
					// on an earlier call still counts as active if this call's bundles lack that
					// value.
					if (isActivedBymDataBuffer()) { // 判断状态
						result = mDataBuffer.getXmlResult();
					} else {
						result = XmlOpers.getErrorXml(xmlString,
								ErrorInfo.DslHavntActived.getErrorId(),
								ErrorInfo.DslHavntActived.getErrorMessage());
					}
				}
			} else if (xmlString.equals(CONST_Cmd_closeADSLRate)) {
				mSubjectXdsl.stop();
				result = XmlOpers.getErrorXml(xmlString,
						ErrorInfo.Success.getErrorId(),
						ErrorInfo.Success.getErrorMessage());
			} else {
				// Any other string returns the stored values as a success reply without reading
				// the line.
				result = mDataBuffer.getXmlResult();
			}

			return result;

		}
		/**
		 * start is tried at most twice, the second time only when the first returns false. Two
		 * failures give InnerError, and an interrupt gives OperationBeenCancelled.
		 */
		public String executeXML2(String xmlString){
			String result = null;
			if (xmlString.equals(CONST_Cmd_getADSLRate)) {
				PhyParams phyParams;
				try {
					if (!(StXdsl.getInstance().start()) && 
							!(StXdsl.getInstance().start())) {
						return XmlOpers.getErrorXml(xmlString,
								ErrorInfo.InnerError.getErrorId(),
								ErrorInfo.InnerError.getErrorMessage());
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					return XmlOpers.getErrorXml(xmlString,
							ErrorInfo.OperationBeenCancelled.getErrorId(),
							ErrorInfo.OperationBeenCancelled.getErrorMessage());
				}
				phyParams = StXdsl.getInstance().getPhyParams();
				// Fewer than four available PHY types counts as not ready: one retry after five
				// seconds, then DslDataReadFail. Here getAvailableTypes must not return null,
				// unlike in addData.
				if(phyParams.getAvailableTypes().length<4){
					SystemClock.sleep(5000);
					phyParams = StXdsl.getInstance().getPhyParams();
					if(phyParams.getAvailableTypes().length<4){
						return XmlOpers.getErrorXml(xmlString, ErrorInfo.DslDataReadFail.getErrorId(),
													ErrorInfo.DslDataReadFail.getErrorMessage());
					}
				}
				
				// Parameters go in before the error stats. The speed selection inside the first
				// addData is finished before the stats merge, which does not touch the speed keys.
				mDataBuffer2.addData(phyParams);
				mDataBuffer2.addData(StXdsl.getInstance().getErrorStats());
				
				if(mDataBuffer2.isActived()){
					result = mDataBuffer2.getXmlString();
				}else{
					result = XmlOpers.getErrorXml(xmlString, ErrorInfo.DslHavntActived.getErrorId(),
							ErrorInfo.DslHavntActived.getErrorMessage());
				}
				
			} else if (xmlString.equals(CONST_Cmd_closeADSLRate)) {
				// Closing stops the XdslManager instance, not StXdsl, and always reports Success.
				mSubjectXdsl.stop();
				result = XmlOpers.getErrorXml(xmlString,
						ErrorInfo.Success.getErrorId(),
						ErrorInfo.Success.getErrorMessage());
			} else {
				result = mDataBuffer.getXmlResult();
			}
			return result;
		}
 
		/**
		 * Only null and exactly "0" count as inactive, so "0kbps" counts as active here, unlike
		 * DataBuffer2.isActived. A fresh DataBuffer holds "0" and is therefore inactive.
		 */
		private boolean isActivedBymDataBuffer() {
			String maxUpSpeed = mDataBuffer.getSingleValue(DataBuffer.Raws.seq6MaxUpSpeed)
					.getValue();
			if (maxUpSpeed == null)
				return false;
			else if (maxUpSpeed.equals("0")) {
				return false;
			} else {
				return true;
			}

		}

		/**
		 * Each bundle is compared with every slot except the placeholder, and each slot whose
		 * mapName equals the bundle's phy_name takes the entry under its key. Example: phy_name
		 * NameVl_SnrMargin with phy_up "6.5" and phy_down "8.0" sets UPSNR to "6.5" and DOWNSNR to
		 * "8.0". A bundle without phy_name makes equals throw NullPointerException, and a missing
		 * key stores null. Null or empty input returns false and changes nothing.
		 */
		private boolean peekPhyParams(List<Bundle> primData) {
			if (primData == null || primData.size()==0)
				return false;
			String titleString;
			for (int i = 0; i < primData.size(); i++) {
				Bundle primEle = primData.get(i);
				titleString = (String) primEle.get("phy_name");
				for (int j = 1; j < mDataBuffer.mListValues.size(); j++) {
					DataBuffer.SingleValue sv = mDataBuffer.mListValues
							.get(j);
					if (titleString.equals(sv.getName())) {
						sv.setValue((String) (primEle).get(sv.getValuesKey()));
					}
				}
			}
			// This must run after the copy loop so that it reads this call's fast and interleaved
			// values. If downstream fast is "0kbps" (Broadcom: "0 Kbps"), both current speeds take
			// the interleaved rates; any other value, including "0", keeps the fast rates.
			String fastRateDw = mDataBuffer.getSingleValue(DataBuffer.Raws.seq9DwFast).getValue();
			if (!fastRateDw.matches("0 ?[Kk]bps")) {
				mDataBuffer.getSingleValue(DataBuffer.Raws.seq1UpSpeed)
						.setValue(
								mDataBuffer.getSingleValue(
										DataBuffer.Raws.seq10UpFast).getValue());
				mDataBuffer.getSingleValue(DataBuffer.Raws.seq2DwSpeed)
						.setValue(
								mDataBuffer.getSingleValue(
										DataBuffer.Raws.seq9DwFast).getValue());
			} else {
				mDataBuffer.getSingleValue(DataBuffer.Raws.seq1UpSpeed).setValue(
						mDataBuffer.getSingleValue(DataBuffer.Raws.seq12UpsTintv)
								.getValue());
				mDataBuffer.getSingleValue(DataBuffer.Raws.seq2DwSpeed).setValue(
						mDataBuffer.getSingleValue(DataBuffer.Raws.seq11DwStintv)
								.getValue());
			}
			// Logs every slot. getSingleValue(0) returns null, so index 0 throws inside the try
			// and is skipped silently.
			for (int i = 0; i < mDataBuffer.mListValues.size(); i++) {
				try {
					Log.e("ccssfotClient", mDataBuffer.getSingleValue(i).getScript()
							+ ":" + mDataBuffer.getSingleValue(i).getValue());
				} catch (Exception e) {
				}

			}
			return true;
		}
		
		
	}

	/**
	 * Makes up to five attempts. A failed start moves on to the next attempt, and a reading counts
	 * only when it is non-null and reports the 1490 nm wavelength. The first such reading is
	 * formatted and ends the loop.
	 */
	private static String executeXMLPon(String xmlString) {
		String power = null;
		try { 
 
			StPonTest.OpticalPower opv;

			 
			for(int i=0;i<5;++i){
				if(!StPonTest.getInstance().start(StPonTest.WaveLength.WL1490nm)) 
					continue;
				opv = StPonTest.getInstance().getPower();
				if(opv!=null && opv.getWaveLenth()==StPonTest.WaveLength.WL1490nm){
					power = OpticalPowerManager.PowerFormatter.formatDbm(opv);
					break;
				}
			}
			
			
		} catch (Exception e) {
			Log.e(TAG, "读取光功率值出现导常：" + e.getMessage());
		} finally {
			// stop runs in every case: after success, after five failed attempts, or after an
			// exception, which is only logged and leaves power null.
			StPonTest.getInstance().stop();
		}
		// No usable reading, whether after all attempts or after an exception, yields
		// CantMeasureOP. Otherwise the reply has one column with PARAM_ID light_power and an empty
		// REASON.
		if (power == null) {
			return XmlOpers.getErrorXml(xmlString,
					ErrorInfo.CantMeasureOP.getErrorId(),
					ErrorInfo.CantMeasureOP.getErrorMessage());
		} else {
			StringBuilder stringBuilder = new StringBuilder(
					"<?xml version=\"1.0\"  encoding=\"GBK\"?>")
					.append("<SERVICE>").append("<SERVICE_NAME>")
					.append(CONST_Cmd_getLightData).append("</SERVICE_NAME>").append("<OUTPUTDATAS>")
					.append("<RESULTCODE>").append("0").append("</RESULTCODE>").append("<REASON>")
					.append("</REASON>").append("<RESULTS SETS=\"1\">")
					.append("<RESULT ROWS=\"1\" COLS=\"1\">")
					.append("<ROW ROWNUM=\"1\">")
					.append("<COL COLNUM=\"1\" PARAM_ID =\"light_power\" PARAM_NAME=\"光功率\">")
					.append(power).append("</COL>")
					.append("</ROW>")
					.append("</RESULT>")
					.append("</RESULTS>")
					.append("</OUTPUTDATAS>")
					.append("</SERVICE>");

			return stringBuilder.toString();
		}
	}

	/**
	 * A null scan result or an interrupt leads to BarcodeCantBeFound. On interrupt the thread's
	 * interrupted flag is set again so callers higher up can still see it.
	 */
	private static String executeXMLBarcode(String xmlString) {
		String result = null;
		try { 
			result = StBarcodeScanner.getInstance().scan(); 
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		if (result == null) {
			result = XmlOpers.getErrorXml(xmlString,
					ErrorInfo.BarcodeCantBeFound.getErrorId(),
					ErrorInfo.BarcodeCantBeFound.getErrorMessage());
		} else {
			result = XmlOpers.getBarcodeXml(result);
		}
		return result;
	}

	/**
	 * Codes placed in RESULTCODE: 0 for success and a distinct negative value for each failure,
	 * with the message placed in REASON.
	 */
	private static enum ErrorInfo {
		Success(0, "成功"),
		UnknownCmd(-1, "unknown Cmd to excute"),
		BarcodeCantBeFound(-2, "Barcode Cann't be found"),
		CantMeasureOP(-3, "Cann't Messure Optical Power"),
		DslDataReadFail(-4, "xDSL数据读取失败"),
		DslHavntActived(-5, "DSL线路未激活"),
		UnknownPlatform(-6, "unknown platform,please update interface Jar"),
		OperationBeenCancelled(-7, "操作被取消"),
		InnerError(-8, "内部错误");

		int errorId;
		String errorMessage;

		private ErrorInfo(int errorId, String errorMessage) {
			this.errorId = errorId;
			this.errorMessage = errorMessage;
		}

		public int getErrorId() {
			return errorId;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}

	
}
