/*
 * Drives a Broadcom-type DSL modem through a ModemDriver command session and republishes the
 * parsed results to an Android Handler. connect starts a thread that runs run(), which resets
 * poller state and calls initModem. initModem opens the driver, reports progress, and starts a
 * clock thread and a commander thread. On each cycle the commander calls the WAN show, condition,
 * params, error and bits pollers in turn on its own thread. Each poller fills a static row list,
 * copies it into a Bundle list that query returns and that is posted as the message object.
 * handleBundle serves mode, PVC and restore requests, and the PVC and restore paths hold the same
 * lock as the data pollers.
 */
package com.ralvivan.support.broadcom;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.ralvivan.support.modem.DslConstants;
import com.ralvivan.support.modem.DslConstants.DataKind;
import com.ralvivan.support.modem.DslConstants.DslOperation;
import com.ralvivan.support.modem.DslConstants.ProfileMode;
import com.ralvivan.support.modem.DslConstants.ReportKind;
import com.ralvivan.support.modem.ModemCallback;
import com.ralvivan.support.modem.ModemDriver;
import com.ralvivan.support.modem.PhyException;
import com.ralvivan.support.modem.XdslLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * ModemCallback supplies the public entry points; Runnable is the body of the init thread started
 * by connect.
 */
public class BroadcomPhyServer implements ModemCallback, Runnable {

    /**
     * Monitor held by the data pollers, fetchWanShow and the PVC and restore operations, so a
     * multi-command sequence from handleBundle cannot interleave with polling on the commander
     * thread.
     */
    private Object lock = new Object();
    private Handler handler;
    /**
     * The what code of every message built by sendMessage; arg1 carries a DataKind value and arg2
     * carries a ReportKind value or elapsed milliseconds.
     */
    public static final int MSG_WHAT = 0x01010101;
    public static final int STATE_ACTIVE = 2;
    public static final int STATE_ERROR = 4;
    public static final long RESTART_INTERVAL_MS = 300 * 1000;

    /**
     * Raw reply of the latest accepted "adsl info --stats", stored by runCommand; the params and
     * error pollers parse these lines instead of sending the command again, so their data is only
     * as fresh as the last condition poll.
     */
    private static List<String> lastStatsLines = null;
    private static boolean initialized = false;
    /**
     * Row lists are static, so they outlive any one instance; each is handed to a parser from
     * ModemDataParser.forKind, which fills it, and the constructor and disconnect clear them.
     */
    private static List<Map<String, Object>> conditionRows = new ArrayList<Map<String, Object>>();
    private static List<Map<String, Object>> paramRows = new ArrayList<Map<String, Object>>();
    private static List<Map<String, Object>> errorRows = new ArrayList<Map<String, Object>>();
    private static List<Map<String, Object>> bitRows = new ArrayList<Map<String, Object>>();
    private static List<Map<String, Object>> pvcRows = new ArrayList<Map<String, Object>>();

    /**
     * Per-instance lists returned by reference from query and posted as message objects;
     * copyRowsToBundles clears and refills them in place, so a receiver holding one sees later
     * updates.
     */
    private ArrayList<Bundle> paramBundles = new ArrayList<Bundle>();
    private ArrayList<Bundle> errorBundles = new ArrayList<Bundle>();
    private ArrayList<Bundle> bitBundles = new ArrayList<Bundle>();
    private ArrayList<Bundle> conditionBundles = new ArrayList<Bundle>();
    private ArrayList<Bundle> pvcBundles = new ArrayList<Bundle>();

    /**
     * These pollers are not run as threads here; the commander calls their runOnce on its own
     * thread, and dslInfoPoller is only reset in run().
     */
    private ParamsPoller paramsPoller = new ParamsPoller();
    private ErrorPoller errorPoller = new ErrorPoller();
    private ConditionPoller conditionPoller = new ConditionPoller();
    private ChannelBitsPoller bitsPoller = new ChannelBitsPoller();
    private ConditionPoller dslInfoPoller = new ConditionPoller();

    /**
     * Runs on its own thread and drives the other pollers each cycle; clockPoller is the only
     * other poller that gets a thread.
     */
    private ModemCommanderTask commander = new ModemCommanderTask();
    private WanShowPoller wanShowPoller = new WanShowPoller();

    private ClockPoller clockPoller = new ClockPoller();

    private static int wanRetryCount = 3;
    /**
     * Null until initModem connects, and set back to null when a connection attempt fails and in
     * disconnect.
     */
    private ModemDriver modemSocket;
    Thread initThread = null;
    private final String TAG = "BroadcomPhyServer";
    /**
     * Counts changes from not activated to activated seen by the commander, plus one when the line
     * is already active at the first scan; run() resets it and fillBundles stamps it into the
     * first condition bundle.
     */
    private int activationCount = 0;
    /**
     * Single instance created lazily by getInstance; the constructor is public, so other instances
     * can still be made directly.
     */
    private static BroadcomPhyServer instance;


    /**
     * Clears the static row lists left by any earlier instance; the bundle lists of a new instance
     * already start empty.
     */
    public BroadcomPhyServer(Handler myHandler) {
        XdslLog.logInfo("BroadcomPhyServer", "BroadcomPhyServer初始化");
        this.handler = myHandler;
        if (this.conditionRows != null) {
            conditionRows.clear();
        }
        if (this.paramRows != null) {
            paramRows.clear();
        }
        if (this.errorRows != null) {
            errorRows.clear();
        }
        if (this.bitRows != null) {
            bitRows.clear();
        }
        if (this.pvcRows != null) {
            pvcRows.clear();
        }
    }

    /**
     * 初始化 必须
     */
    @Override
    public void connect() {
        // Starts an init thread only when none is alive, so a second connect during initialisation
        // does nothing; the thread runs this object's run().
        if (this.initThread == null || (!this.initThread.isAlive())) {
            this.initThread = new Thread(this, "BroadcomPhyServer.initSocket");
            this.initThread.start();
        }

    }

    @Override
    public synchronized Boolean handleBundle(Bundle bundle) {
        Boolean result = false;
        try {
            // valueOf throws on a name that is not a DslOperation or on null, which the catch
            // below turns into false.
            DslOperation op = DslOperation.valueOf(bundle.getString("EnumXdslOperations"));
            switch (op) {
                case ChangeModemMode:
                    return setModemMode(bundle.getString(ProfileMode.KeyAimMode.name()));
                case ChangeModemPvc:
                    // Resets the shared retry counter so the WAN show refresh after this change
                    // gets its full set of attempts.
                    DslConstants.wanShowRetries = 0;
                    String oldvpi = "-";
                    String oldvci = "-";
                    // A missing name throws on trim and ends up as false through the catch.
                    String name = bundle.getString(DslConstants.AtmVcField.Name.name()).trim();
                    String vpi = bundle.getString(DslConstants.AtmVcField.Vpi.name());
                    String vci = bundle.getString(DslConstants.AtmVcField.Vci.name());
                    // Looks up the current VPI and VCI of the named PVC in the last published WAN
                    // data; the last match wins, and "-" left in both means the PVC is new.
                    for (int i = 0; i < pvcBundles.size(); i++) {
                        String pvcName = (String) pvcBundles.get(i).get("name");
                        if (name.equals(pvcName)) {
                            oldvci = (String) pvcBundles.get(i).get("VCI");
                            oldvpi = (String) pvcBundles.get(i).get("VPI");
                        }
                    }
                    XdslLog.logVerbose("changeValue～～～～～～～～", "PVC设置" + oldvpi + "  /" + oldvci + "改为：" + vpi + "/" + vci);
                    Boolean changed = changePvc(name, oldvpi, oldvci, vpi, vci);
                    String resultText = "";
                    if (changed) {
                        resultText = "真";
                    } else {
                        resultText = "假";
                    }
                    XdslLog.logVerbose("changeValue～～～～～～～～", "PVC设置结果" + resultText);
                    return changed;
                case Restorede:
                    return restoreDefault();
                default:
                    break;
            }
        } catch (Exception e) {
            return false;
        }
        return result;
    }

    /**
     * 运行命令  解析命令返回数据
     * Its callers hold lock; it takes no monitor of its own, as handleBundle holds this server
     * while it waits for lock.
     *
     * @param strModemCmd
     * @param parserKind
     * @param listShowRes
     * @param iDelay              小于 500 时按 500 处理
     * @return
     * @throws InterruptedException
     * @throws IOException
     */
    private boolean runCommand(String strModemCmd, String parserKind, List<Map<String, Object>> listShowRes, int iDelay) throws InterruptedException, IOException {

        boolean bRet = false;
        List<String> receivedStringList = null;
        // Example: a delay of 100 becomes 500, while 2000 is kept.
        if (iDelay < 500) {
            iDelay = 500; //最短延时
        }

        if (null == this.modemSocket) {
            return false;
        }
        //防止运行时被断开
        ModemDriver modem = this.modemSocket;


        // Thread.interrupted clears the flag, so it is set again here; otherwise the poll loop and
        // waitInterval would not see the interrupt and would keep running.
        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
            return false;
        }

        // A null reply leaves the rows untouched and reports failure.
        if ((receivedStringList = modem.sendCommand(strModemCmd, iDelay)) == null) {
            //没有接收到命令的数据就立即返回 不进行下面的处理
            return false;
        }

        XdslLog.logVerbose(TAG, "handleInteractiveData:receivedStringList.size() = " + receivedStringList.size());


        // The reply is accepted only when it has lines, none is the lock-failure message, and its
        // first line is not blank; otherwise the rows keep their previous content.
        if ((receivedStringList.size() > 0) && (!(receivedStringList.contains("Could not run command due to lock failure"))) && (!((receivedStringList.get(0)).trim()).equals(""))) {
            // The parser for the given kind writes its results into listShowRes.
            ModemDataParser parser = ModemDataParser.forKind(parserKind, listShowRes);
            parser.parse(receivedStringList);

            // Only the exact stats command is cached, regardless of which parser kind was used for
            // it.
            if (strModemCmd.equals("adsl info --stats")) {
                lastStatsLines = receivedStringList;
            }
            bRet = true;
        }
        return bRet;
    }

    /**
     * rows转换为 bundles
     *
     * @param rows
     * @param bundles
     */
    private void copyRowsToBundles(List<Map<String, Object>> rows, List<Bundle> bundles) {

        // A null target is skipped; a null row list still empties the target, so callers can clear
        // bundles by passing null rows.
        if (bundles == null) {
            return;
        }
        // Clearing and refilling happen under the list's own monitor so a reader synchronizing on
        // the same list never sees it half filled.
        synchronized (bundles) {
            bundles.clear();

            if (rows == null) {
                return;
            }
            for (Map<String, Object> map : rows) {
                Bundle b = new Bundle();
                Set<Entry<String, Object>> set = map.entrySet();
                Iterator<Entry<String, Object>> itr = set.iterator();
                Entry<String, Object> entry;

                while (itr.hasNext()) {
                    // Get entry from set
                    entry = itr.next();

                    try {
                        // Only String values are copied; any other value type throws
                        // ClassCastException, which is printed, and that key is left out of the
                        // bundle.
                        b.putString(entry.getKey(), (String) entry.getValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                bundles.add(b);
            }
        }
    }

    /**
     * Name is split on "-" and the second part is a 1-based index. For example "x-2" gives serviceIndex 1
     * and service "atm1". A missing or non-numeric part throws, and handleBundle turns that into
     * false.
     */
    private synchronized Boolean changePvc(String Name, String Oldvpi, String Oldvci, String Vpi, String Vci) throws InterruptedException {
        // The whole delete and add sequence runs under lock so no poll command is sent to the
        // modem in between.
        synchronized (lock) {

            if (Name == null || Vpi == null || Vci == null) {
                return false;
            }
            if (Name.length() == 0 || Vpi.length() == 0 || Vci.length() == 0) {
                return false;
            }
            // Accepts digits only; for example "8a", "-1" and " 8" are rejected before any command
            // is sent.
            if (!isAtmNumber(Vpi) || !isAtmNumber(Vci)) {
                return false;
            }
            String[] nameParts = Name.split("-"); //可能有问题 
            int serviceIndex = Integer.parseInt(nameParts[1]) - 1;
            String cmdSend2Modem = null;
            cmdSend2Modem = "adsl start --up";
            // When no old values were found, the new interface is created first and the service is
            // added afterwards below.
            if (Oldvpi.equals("-") && Oldvpi.equals("-")) { //说明是新加的pvc
                cmdSend2Modem = "wan add interface atm 0." + Vpi + "." + Vci + " --linktype eoa";
            } else {  //修改原有的pvc
                // For an existing PVC the order is: delete the service, delete the old interface,
                // add the new interface, then add the service.
                cmdSend2Modem = "wan delete service atm" + serviceIndex;//删除原来的service
                XdslLog.logVerbose("doOperationChangePvc$$$$$$$$$", "cmdSend2Modem" + cmdSend2Modem);
            }
            boolean retBoolean = false;

            try {
                List<String> receivedStringList = null;
                if (!Oldvpi.equals("-") && !Oldvpi.equals("-")) {
                    receivedStringList = modemSocket.sendCommand(cmdSend2Modem, 1000);
                    cmdSend2Modem = "wan delete interface atm 0." + Oldvpi + "." + Oldvci;
                    receivedStringList = modemSocket.sendCommand(cmdSend2Modem, 1000);
                    XdslLog.logVerbose("doOperationChangePvc$$$$$$$$$", "cmdSend2Modem" + cmdSend2Modem);
                    cmdSend2Modem = "wan add interface atm 0." + Vpi + "." + Vci + " --linktype eoa";
                }
                // Replies to the earlier commands are not checked; only the reply to the final
                // service command decides the result.
                receivedStringList = modemSocket.sendCommand(cmdSend2Modem, 1000);
                XdslLog.logVerbose("doOperationChangePvc$$$$$$$$$", "cmdSend2Modem" + cmdSend2Modem);
                // Example: Vpi "8", Vci "35", serviceIndex 1 gives "wan add service atm1/0_8_35 --protocol
                // bridge".
                cmdSend2Modem = "wan add service atm" + serviceIndex + "/0_" + Vpi + "_" + Vci + " --protocol bridge"; //新加pvc
                receivedStringList = modemSocket.sendCommand(cmdSend2Modem, 1000);
                XdslLog.logVerbose("doOperationChangePvc$$$$$$$$$", "cmdSend2Modem" + cmdSend2Modem);
                // A null reply throws NullPointerException here, which propagates to handleBundle
                // and becomes false.
                if (!receivedStringList.isEmpty()) {
                    retBoolean = true;
                    String mString = "PVC设置成功";
                    XdslLog.logVerbose("doOperationChangePvc$$$$$$$$$", "PVC设置结果" + mString);
                } else {
                    String mString = "PVC设置失　败";
                    XdslLog.logVerbose("doOperationChangePvc$$$$$$$$$", "PVC设置结果" + mString);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Marks the WAN show poller so the next commander cycle refreshes the published PVC
            // list, whether or not the commands succeeded.
            wanShowPoller.requestRun(); //更新pvc数据
            XdslLog.logVerbose("doOperationChangePvc$$$$$$$$$", "cmdSend2Modem" + cmdSend2Modem);
            return retBoolean;
        }
    }

    private static boolean isAtmNumber(String value) {
        return value != null && value.matches("[0-9]+");
    }

    private synchronized Boolean restoreDefault() throws InterruptedException {
        synchronized (lock) {
            boolean retBoolean = false;
            String strCmd2Modem = "restoredefault";
            try {
                List<String> receivedStringList = null;
                // Waits up to ten seconds for a reply, but its content is ignored, so any reply
                // counts as success.
                receivedStringList = modemSocket.sendCommand(strCmd2Modem, 10 * 1000);
                retBoolean = true;
                // Sleeps one minute while holding both lock and the server monitor, so pollers and
                // other requests block until initModem has reconnected with a new driver.
                Thread.sleep(60 * 1000);
                initModem();
                wanShowPoller.requestRun(); //更新pvc数据
            } catch (IOException e) {
                e.printStackTrace();
                retBoolean = false;
            }
            return retBoolean;
        }
    }

    /**
     * Removes the service first and then the interface it was built on, in the same order as
     * changePvc.
     */
    private synchronized Boolean deletePvc(String Name, String Oldvpi, String Oldvci) throws InterruptedException {
        synchronized (lock) {
            if (Name == null) {
                return false;
            }
            if (!isAtmNumber(Oldvpi) || !isAtmNumber(Oldvci)) {
                return false;
            }
            String[] nameParts = Name.split("-"); //可能有问题 
            int serviceIndex = Integer.parseInt(nameParts[1]) - 1;
            String cmdSend2Modem = null;
            cmdSend2Modem = "wan delete service atm" + serviceIndex;//删除原来的service
            boolean retBoolean = false;
            try {
                List<String> receivedStringList = null;
                receivedStringList = modemSocket.sendCommand(cmdSend2Modem, 3000);
                cmdSend2Modem = "wan delete interface atm 0." + Oldvpi + "." + Oldvci;
                receivedStringList = modemSocket.sendCommand(cmdSend2Modem, 3000);
            } catch (IOException e) {
                e.printStackTrace();
            }
            wanShowPoller.requestRun(); //更新pvc数据
            XdslLog.logVerbose("doOperationChangePvc$$$$$$$$$", "cmdSend2Modem" + cmdSend2Modem);
            return retBoolean;
        }
    }

    /**
     * Creates the interface before the service that names it as atm index/0_vpi_vci; a non-null
     * reply to the service command counts as success.
     */
    private synchronized Boolean addPvc(String Name, String Vpi, String Vci) throws InterruptedException {
        synchronized (lock) {
            if (Name == null) {
                return false;
            }
            if (!isAtmNumber(Vpi) || !isAtmNumber(Vci)) {
                return false;
            }
            String[] nameParts = Name.split("-"); //可能有问题 
            int serviceIndex = Integer.parseInt(nameParts[1]) - 1;
            String cmdSend2Modem = null;
            cmdSend2Modem = "wan add interface atm 0." + Vpi + "." + Vci + " --linktype eoa"; //先新加一个接口
            boolean retBoolean = false;
            try {
                List<String> receivedStringList = null;
                cmdSend2Modem = "wan add interface atm 0." + Vpi + "." + Vci + " --linktype eoa"; //新加一个接口
                receivedStringList = modemSocket.sendCommand(cmdSend2Modem, 3000);
                cmdSend2Modem = "wan add service atm" + serviceIndex + "/0_" + Vpi + "_" + Vci + " --protocol bridge"; //新加pvc
                receivedStringList = modemSocket.sendCommand(cmdSend2Modem, 3000);
                if (null != receivedStringList) {
                    retBoolean = true;
                    String mString = "PVC设置成功";
                    XdslLog.logVerbose("doOperationChangePvc$$$$$$$$$", "PVC设置结果" + mString);
                } else {
                    String mString = "PVC设置失　败";
                    XdslLog.logVerbose("doOperationChangePvc$$$$$$$$$", "PVC设置结果" + mString);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            wanShowPoller.requestRun(); //更新pvc数据
            XdslLog.logVerbose("doOperationChangePvc$$$$$$$$$", "cmdSend2Modem" + cmdSend2Modem);
            return retBoolean;
        }
    }

    /**
     * Does not take lock. Any mode text containing the Multimode name selects "--mod a" and every
     * other value selects "--mod pm"; success means a non-empty reply.
     */
    private synchronized Boolean setModemMode(String ModemMode) throws InterruptedException {
        boolean retBoolean = false;
        String strCmd2Modem;
        if (null == ModemMode)
            return false;
        if (ModemMode.contains(ProfileMode.Multimode.name())) {
            strCmd2Modem = "adsl configure --mod a";
        } else {
            strCmd2Modem = "adsl configure --mod pm";
        }
        try {
            List<String> receivedStringList = null;
            receivedStringList = modemSocket.sendCommand(strCmd2Modem, 1000);
            retBoolean = !receivedStringList.isEmpty();
        } catch (IOException e) {
            e.printStackTrace();
            retBoolean = false;
        }
        return retBoolean;
    }

    @Override
    public ArrayList<Bundle> query(DataKind kind) {

        if (null != kind)
            switch (kind) {
                case Condtion: // 连接情况
                    return conditionBundles.isEmpty() ? null : conditionBundles;
                case Params:// 摘要信息
                    return paramBundles.isEmpty() ? null : paramBundles;
                case ErrorStatistics: // 错误信息
                    return errorBundles.isEmpty() ? null : errorBundles;
                case ChannelBits: // channel bit
                    return bitBundles.isEmpty() ? null : bitBundles;
                case Pvc: // pvc数据
                    return pvcBundles;
                default:
                    break;
            }
        return null;
    }

    /**
     * 断开
     */
    @Override
    public void disconnect() {
        // Interrupts the init thread and drops it, then interrupts the clock and commander
        // threads; the data pollers run on the commander thread, so they stop with it.
        XdslLog.logWarn("BroadcomPhyServer", "closeServer");
        if ((null != this.initThread) && (!this.initThread.isInterrupted())) {
            this.initThread.interrupt();
            this.initThread = null;
        }

        // 停止轮询线程
        if (clockPoller != null) {
            clockPoller.stopThread();
        }
        if (commander != null) {
            commander.stopThread();
        }

        if (null != this.modemSocket) {
            try {
                // Sends "quit" to end the modem session before closing the driver; failures are
                // only printed and the driver is closed anyway.
                this.modemSocket.sendCommand("quit", 500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.modemSocket.disconnect();
            this.modemSocket = null;
        }
        // Clears the static rows and the condition bundles here; the commander's onStop clears the
        // params, error, bits and PVC bundles when its thread exits.
        if (this.conditionRows != null) {
            conditionRows.clear();
        }
        if (conditionBundles != null) {
            conditionBundles.clear();
        }
        if (this.paramRows != null) {
            paramRows.clear();
        }
        if (this.errorRows != null) {
            errorRows.clear();
        }
        if (this.bitRows != null) {
            bitRows.clear();
        }
        if (this.pvcRows != null) {
            pvcRows.clear();
        }
    }

    /**
     * 初始化 modem
     */
    public boolean initModem() {

        // Reports InitJustStart, then creates a fresh driver and disconnects it first so the
        // connect below starts from a closed session.
        this.sendMessage(MSG_WHAT, DataKind.Report.getValue(), ReportKind.InitJustStart.getValue(), null); //刚开始初始化

        this.modemSocket = ModemDriver.forModemType("Broadcom");
        this.modemSocket.disconnect();
        try {
            boolean connected = this.modemSocket.connect();
            if (!connected) {
                // A refused login is reported as InitError and the driver is dropped.
                this.sendMessage(MSG_WHAT, DataKind.Report.getValue(), ReportKind.InitError.getValue(), new PhyException("Login fault", "").toBundleList());
                this.modemSocket.disconnect();
                this.modemSocket = null;
                return false;
            }

        } catch (InterruptedException e) {
            // On interrupt the driver is dropped and false is returned without an InitError
            // message.
            e.printStackTrace();
            this.modemSocket = null;
            XdslLog.logInfo("BroadcomPhyServer", "initSocket:PhyServer初始化线程检测到Interrupt，退出");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            // Any other exception drops the driver and falls through to the generic InitError
            // report below.
            this.modemSocket = null;
        }

        if (this.modemSocket == null) {
            this.sendMessage(MSG_WHAT, DataKind.Report.getValue(), ReportKind.InitError.getValue(), new PhyException("Xdsl init fault,reason unknown", "").toBundleList());
            return false;
        } else {
            this.sendMessage(MSG_WHAT, DataKind.Report.getValue(), ReportKind.InitSuccess.getValue(), null);

            // Threads are started only when not alive, so calling initModem again after a restore
            // keeps running threads instead of starting duplicates.
            if (!this.clockPoller.isThreadAlive()) {
                this.clockPoller.startThread();
            }
            if (!this.commander.isThreadAlive()) {
                this.commander.startThread();
            }
            return true;
        }
    }

    private void sendMessage(long what, long arg1, long arg2, Object obj) {

        if (this.handler != null) {
            Message msgMessage = this.handler.obtainMessage((int) what, (int) arg1, (int) arg2, obj);
            // Every message is delayed 500 ms; when obj is a bundle list, the receiver sees the
            // list's contents at delivery time rather than at send time.
            this.handler.sendMessageDelayed(msgMessage, 500);
        }
    }

    /**
     * Runs on the init thread. It arms the commander for a full initial scan, marks WAN show as
     * due, restarts the activation count, and clears every poller's data before connecting.
     */
    public void run() {

        ModemDataParser.init();
        this.commander.needsInit = true;
        this.commander.configChanged = true;
        this.commander.wasActive = false;
        this.wanShowPoller.needsRun = true;
        activationCount = 0;

        this.wanShowPoller.onStop();
        this.conditionPoller.onStop();
        this.bitsPoller.onStop();
        this.paramsPoller.onStop();
        this.dslInfoPoller.onStop();

        this.initModem();
    }

    @Override
    public void setHandler(Handler lisener) {
        // Messages go to the new handler; getInstance only creates an instance when none exists.
        this.handler = lisener;
        getInstance(lisener, modemSocket);
    }

    public static BroadcomPhyServer getInstance(Handler myHandler, ModemDriver mSocket) {
        if (instance == null)
            instance = new BroadcomPhyServer(myHandler);
        // Runs on every call, not only when the instance is created; the handler argument is used
        // only for creation.
        ModemDataParser.init();
        return instance;
    }

    /**
     * Used by the condition poller. After the copy, the first bundle gets the activation count
     * under the label the param table defines for activation times.
     */
    private void fillBundles(List<Map<String, Object>> rows, List<Bundle> bundles) {

        if (bundles == null) {
            return;
        }
        this.copyRowsToBundles(rows, bundles);

        if (bundles.size() == 0) {
            Log.v(TAG, "LB.SIZE  =   0((((((((((((((((");
            return;
        }
        if (bundles.get(0) != null) {
            String StrKeyActiviedTimes = DslConstants.DslLabels.ParamTable.EXTRA_LABELS[DslConstants.DslLabels.ParamTable.ExtraParamId.idActivedTimes.ordinal()];
            bundles.get(0).putString(StrKeyActiviedTimes, String.valueOf(activationCount));
        }
    }

    /**
     * Each cycle waits, performs the one-time scan, waits again, then runs WAN show, condition,
     * params, error and bits in that order; params and error depend on the stats lines that the
     * condition poll just cached.
     */
    private class ModemCommanderTask extends ModemPollTask {
        public ModemCommanderTask() {
            super();
            this.intervalMs = 3000;
            this.tag = "ModemCommander";
        }

        /**
         * wasActive holds the activation state of the previous cycle; needsInit makes initOnce run
         * a full scan once after run() resets it.
         */
        boolean wasActive = false;
        boolean needsInit = true;
        boolean configChanged = true;

        @Override
        public void runOnce() throws InterruptedException {
            this.runCommands();
        }

        public void runCommands() throws InterruptedException {

            try {
                // The first wait sleeps what is left of the 3000 ms interval since the previous
                // wait; the second, right after it, sleeps nearly the full interval. Example: if
                // polling took 1000 ms, the first wait sleeps 2000 ms and the second about 3000
                // ms.
                this.waitInterval();

                XdslLog.logDebug(tag, "Modem Dsl Pvc runonceall");

                this.initOnce();

                this.waitInterval();

                // Does nothing unless WAN show has been requested or a retry is pending.
                wanShowPoller.runOnce();

                ConditionParser modemCondition;
                conditionPoller.runOnce();
                // Reads the activation state from the parser registered for the condition kind,
                // bound to conditionRows.
                modemCondition = (ConditionParser) ModemDataParser.forKind("BROADCOM_COMM_DSL_MODEM_CONDITION", conditionRows);

                boolean active;
                active = modemCondition.isActivated();
                if (active != this.wasActive) {
                    this.configChanged = true;
                }

                // Only a change counts; a sequence inactive, active, inactive, active adds 2,
                // while staying active adds nothing.
                if (active != this.wasActive) {

                    if (active) {//激活1次 
                        activationCount++;//激活次数加1
                        XdslLog.logDebug(tag, "激活次数加1");

                    }
                    this.wasActive = active;
                }


                XdslLog.logDebug(tag, "Modem Dsl Config");
                paramsPoller.runOnce();
                XdslLog.logDebug(tag, "Modem Dsl Param");
                errorPoller.runOnce();
                XdslLog.logDebug(tag, "Modem Dsl ErrorCode");
                bitsPoller.runOnce();
                XdslLog.logDebug(tag, "Modem Dsl ChannelBit");

                return;
            } catch (IOException e1) {

                // An I/O failure clears the PVC rows, reports RunningError unless the thread was
                // already interrupted, and then interrupts the thread so the poll loop ends and
                // onStop runs; the commander stays stopped until initModem starts it again.
                e1.printStackTrace();
                pvcRows.clear();

                if (!Thread.currentThread().isInterrupted())
                    BroadcomPhyServer.this.sendMessage(MSG_WHAT, DataKind.Report.getValue(), ReportKind.RunningError.getValue(), new PhyException("Running Error detected", e1).toBundleList());
                Thread.currentThread().interrupt();
                return;
            }
        }

        /*
         * 初始化更新第一次数据
         * */
        private void initOnce() throws InterruptedException, IOException {

            if (this.needsInit) {

                // 初始化值扫描
                conditionPoller.runOnce();
                paramsPoller.runOnce(); //更新摘要信息
                wanShowPoller.runOnce();
                ConditionParser modemCondition;

                modemCondition = (ConditionParser) ModemDataParser.forKind("BROADCOM_COMM_DSL_MODEM_CONDITION", conditionRows);
                boolean active;
                active = modemCondition.isActivated();
                wasActive = active;

                if (active) {
                    activationCount++;//激活次数加1
                    XdslLog.logDebug(tag, "激活次数加1");
                }

                errorPoller.runOnce();//更新误码
                bitsPoller.runOnce();
                this.needsInit = false;

            }
        }


        @Override
        protected void onStop() {
            paramsPoller.onStop();
            errorPoller.onStop();
            bitsPoller.onStop();
            wanShowPoller.onStop();
            bitsPoller.onStop();
        }

    }

    /**
     * Sends no command of its own: it parses the cached stats lines with the error parser and
     * posts the error bundles on every call.
     */
    public class ErrorPoller extends ModemPollTask {

        public ErrorPoller() {
            super();
        }

        @Override
        public synchronized void runOnce() throws InterruptedException, IOException {
            synchronized (lock) {

                ModemDataParser parser = ModemDataParser.forKind("BROADCOM_COMM_DSL_ERR", errorRows);
                parser.parse(lastStatsLines);
                copyRowsToBundles(errorRows, errorBundles);

                sendMessage(MSG_WHAT, DataKind.ErrorStatistics.getValue(), 0, errorBundles);
            }
        }

        @Override
        protected void onStop() {
            errorRows.clear();
            errorBundles.clear();
        }
    }


    /**
     * Base for the pollers. run loops on runOnce until the thread is interrupted;
     * InterruptedException ends the loop, while IOException is logged and the loop continues.
     * onStop runs on the poller's own thread when the loop ends.
     */
    abstract class ModemPollTask implements Runnable {

        protected String tag = "BroadcomModemAbstrace";
        protected long intervalMs = 5000;

        @Override
        public void run() {
            XdslLog.logWarn(tag, tag + "is Startings now");

            while (!Thread.currentThread().isInterrupted()) {

                try {
                    if (Thread.currentThread().isInterrupted()) {
                        XdslLog.logDebug(tag, tag + "::run isInterrupted，退出");
                        onStop();
                        return;
                    } else {
                        XdslLog.logDebug(tag, tag + "::runOnce");
                        this.runOnce();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    XdslLog.logDebug(tag, tag + "::run 收到中止线程的信号，退出");
                    onStop();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    XdslLog.logDebug(tag, tag + "::run 异常 " + e.getMessage());
                }
            }//while

            onStop();
            XdslLog.logDebug(tag, tag + "::run 执行完毕，退出");
        }


        public abstract void runOnce() throws InterruptedException, IOException;

        long lastRunMs = 0;

        /**
         * Throttles to at most one pass per intervalMs. Example: with 5000 ms and a previous pass
         * 2000 ms ago, it sleeps 3000 ms; on the first call lastRunMs is 0, so it does not sleep.
         * It throws if the thread is interrupted before or after the sleep, and the sleep itself
         * throws on interrupt.
         */
        protected void waitInterval() throws InterruptedException {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            long timeNow = new Date().getTime();
            long timeSub = timeNow - this.lastRunMs;
            if (timeSub < this.intervalMs) {
                Thread.sleep(this.intervalMs - timeSub);
            }
            this.lastRunMs = new Date().getTime();
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
        }

        public Thread thread = null;

        /**
         * Prints a stack trace as a log of the caller, then starts a thread named by tag only when
         * none is alive.
         */
        public Thread startThread() {
            XdslLog.logDebug(tag, tag + "::runAsThread");
            new Exception().printStackTrace();
            if (!this.isThreadAlive()) {
                this.thread = new Thread(this, this.tag);
                this.thread.start();
            }
            return this.thread;
        }

        public boolean isThreadAlive() {
            boolean retBoolean = false;
            if (this.thread != null) {
                if (this.thread.isAlive()) {
                    retBoolean = true;
                }
            }
            return retBoolean;
        }

        /**
         * Only requests the stop by interrupt and returns true at once, without waiting for the
         * thread to end.
         */
        public boolean stopThread() {
            XdslLog.logDebug(tag, tag + "::StopThisThread as below");
            new Exception().printStackTrace();
            if (this.thread != null) {
                if (this.thread.isAlive()) {
                    this.thread.interrupt();
                }
            }
            return true;
        }

        protected void onStop() {
        }

        /**
         * These overloads send without delay, unlike the outer sendMessage, which delays every
         * message by 500 ms.
         */
        protected void postMessage(int iWhat) {
            if (handler != null) {
                Message msg = handler.obtainMessage(iWhat);
                handler.sendMessage(msg);
            }
        }

        protected void postMessage(int iWhat, Object object) {
            if (handler != null) {
                Message msg = handler.obtainMessage(iWhat, object);
                handler.sendMessage(msg);
            }
        }

        protected void postMessage(int iWhat, int arg1, int arg2, Object object) {
            if (handler != null) {
                Message msg = handler.obtainMessage(iWhat, object);
                handler.sendMessage(msg);
            }
        }

        ArrayList<Map<String, Object>> mapRows = new ArrayList<Map<String, Object>>();
        ArrayList<Bundle> bundleRows = new ArrayList<Bundle>();

        public ArrayList<Bundle> getBundles() {

            return bundleRows;
        }
    }

    /**
     * Posts the milliseconds elapsed since the thread started about once a second, in arg2 of a
     * Time message.
     */
    private class ClockPoller extends ModemPollTask {
        public ClockPoller() {
            super();
            this.intervalMs = 1000;
            this.tag = "ThreadModemClock";
        }

        long elapsed = 0;
        long startTime;

        @Override
        public void runOnce() throws InterruptedException {
            // Zero means not yet started; elapsedRealtime counts from boot and keeps counting
            // through deep sleep, so the elapsed value is not affected by wall-clock changes.
            if (startTime == 0) {
                startTime = SystemClock.elapsedRealtime();    //获取开机时间
            }
            this.waitInterval();

            Long timeNow = SystemClock.elapsedRealtime();
            elapsed = timeNow - startTime;
            sendMessage(MSG_WHAT, DataKind.Time.getValue(), elapsed, null);

        }

        @Override
        public boolean stopThread() {

            return super.stopThread();
        }

        @Override
        public Thread startThread() {

            // Stops any running thread and resets startTime so a restarted clock counts from zero
            // again.
            this.stopThread();

            startTime = 0;
            return super.startThread();
        }
    }

    /**
     * Parses the cached stats lines with the params parser; when no stats are cached or the cached
     * reply is the lock-failure message, it returns early and the previous params stay published.
     */
    public class ParamsPoller extends ModemPollTask {

        public ParamsPoller() {
            super();
        }

        @Override
        public synchronized void runOnce() throws InterruptedException, IOException {
            synchronized (lock) {

                if (lastStatsLines == null || lastStatsLines.contains("Could not run command due to lock failure") || lastStatsLines.isEmpty()) {

                    return;
                }
                ModemDataParser parser = ModemDataParser.forKind("adsl info --stats", paramRows);
                parser.parse(lastStatsLines);
                copyRowsToBundles(paramRows, paramBundles);
                sendMessage(MSG_WHAT, DataKind.Params.getValue(), 0, paramBundles);
            }
        }

        @Override
        protected void onStop() {
            paramRows.clear();
            paramBundles.clear();
        }
    }

    /**
     * Sends "adsl info --stats", which also refreshes the cached stats lines. On success it fills
     * the bundles with the activation count and posts them; on failure it clears the rows but
     * leaves the last bundles in place.
     */
    public class ConditionPoller extends ModemPollTask {
        public ConditionPoller() {
            super();
        }

        @Override
        public synchronized void runOnce() throws InterruptedException, IOException {
            synchronized (lock) {
                if (runCommand("adsl info --stats", "BROADCOM_COMM_DSL_MODEM_CONDITION", conditionRows, 2000)) {
                    fillBundles(conditionRows, conditionBundles);
                    sendCondition();
                } else {
                    Log.e(tag, "adsl info --stats    命令没有收到猫的返回数据！");
                    conditionRows.clear();
                }
            }
        }

        public void sendCondition() {
            sendMessage(MSG_WHAT, DataKind.Condtion.getValue(), 0, conditionBundles);
        }

        @Override
        protected void onStop() {
            conditionRows.clear();
            conditionBundles.clear();
        }
    }

    /**
     * Reads the activation state from the parser registered under idDslConfig; bit data is fetched
     * only while the line is active and is emptied otherwise.
     */
    public class ChannelBitsPoller extends ModemPollTask {
        public ChannelBitsPoller() {
            super();
        }

        @Override
        public synchronized void runOnce() throws InterruptedException, IOException {

            synchronized (lock) {
                // The interval wait happens while lock is held, so other lock users block during
                // the sleep.
                this.waitInterval();
                ConditionParser modemCondition = (ConditionParser) ModemDataParser.forId(ModemDataParser.ParserId.idDslConfig);
                BitsParser paramsInfoBit = (BitsParser) ModemDataParser.forKind("adsl info --Bits", bitRows);

                // If no parser is registered under that id, the rows and bundles are left as they
                // were, but the bundles are still posted.
                if (null != modemCondition) {

                    if (modemCondition.isActivated() == true) {
                        // A failed command clears the rows so the bundles become empty rather than
                        // keeping stale bit data.
                        if (!runCommand("adsl info --Bits", "adsl info --Bits", bitRows, 1000)) {
                            bitRows.clear();
                        }
                        copyRowsToBundles(bitRows, bitBundles);
                    } else {
                        bitRows.clear();
                        copyRowsToBundles(bitRows, bitBundles);
                    }
                }
                sendMessage(MSG_WHAT, DataKind.ChannelBits.getValue(), 0, bitBundles);
            }
        }

        @Override
        protected void onStop() {
            bitRows.clear();
            bitBundles.clear();
        }
    }

    /**
     * Fetches "wan show" only when requested. Triggers are requestRun, run(), onStop and a failed
     * fetch that still has retries left.
     */
    private class WanShowPoller extends ModemPollTask {
        private long retryDelayMs = 10000;

        private WanShowPoller() {
            super();
        }

        boolean needsRun = true;

        // 只有标志位置位时才执行 执行后清除标志
        @Override
        public void runOnce() throws InterruptedException {
            if (!needsRun)
                return;
            needsRun = false;

            // Uses the default 5000 ms interval, so back-to-back requests are at least five
            // seconds apart.
            this.waitInterval();

            XdslLog.logDebug(tag, "************************开始wan show");
            boolean ok;

            ok = fetchWanShow();
            // wanShowRetries is a shared counter: handleBundle resets it to 0 before a PVC change,
            // and each failed fetch raises it. Starting from 0, attempts run at values 0 to 5, so
            // there are six tries in all. The flag stays set so the next commander cycle repeats
            // the fetch.
            if (!ok && DslConstants.wanShowRetries < 5) {
                // 失败时最多重试 5 次
                needsRun = true;
                DslConstants.wanShowRetries++;
            }

            XdslLog.logDebug(tag, "************************完成wan show");
        }

        @Override
        protected void onStop() {
            pvcRows.clear();
            pvcBundles.clear();
            needsRun = true;
            wanRetryCount = 3;
        }

        /**
         * Success requires an accepted reply with at least one parsed row. When the rows are
         * empty, the previous PVC bundles stay published; when the command is rejected, only the
         * rows are cleared; on I/O failure both rows and bundles are emptied.
         */
        public synchronized boolean fetchWanShow() throws InterruptedException {
            synchronized (lock) {

                boolean retB = false;
                try {
                    retB = runCommand("wan show", "wan show", pvcRows, 2000);
                    XdslLog.logDebug(tag, "mresultModemPvc.size()==" + pvcRows.size());
                    if (!retB) { //说明错误
                        pvcRows.clear();
                    } else {
                        if (pvcRows.size() != 0) {

                            copyRowsToBundles(pvcRows, pvcBundles);//拷贝
                            XdslLog.logVerbose("PVC--------", "mresultModemPvc" + pvcRows);
                            sendMessage(MSG_WHAT, DataKind.Pvc.getValue(), 0, pvcBundles);
                            retB = true;
                        } else {
                            retB = false;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    pvcRows.clear();
                    copyRowsToBundles(pvcRows, pvcBundles);
                }
                return retB;
            }
        }

        /**
         * Only sets the flag; the fetch happens on the commander thread during its next cycle.
         */
        public void requestRun() {
            needsRun = true;
        }
    }

}
