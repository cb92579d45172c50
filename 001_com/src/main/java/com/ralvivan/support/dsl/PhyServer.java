/*
 * Polls a DSL modem through a command channel and turns each text reply into a list of Bundles
 * that it posts to an Android Handler as WHAT_REPORT messages, with the DataKind value as arg1.
 * getInstance creates one shared object, and startThread runs run(), which resets state and calls
 * initModem to connect through ModemDriver and then apply the mode chosen earlier with setMode. In
 * MODE_RUN a clock thread posts elapsed time, and a commander thread drives the condition, params,
 * route, stats and PVC tasks in a fixed order. Each task sends a command, lets ConfigStore parse
 * the reply into a shared static row list, copies the rows into a Bundle list and posts it.
 * handleCommand, changeModemMode, setVpiVci and sendInteractive all lock this object, so caller
 * commands and polling commands never interleave on the modem. destroy stops the threads and
 * disconnects under the same lock.
 */
package com.ralvivan.support.dsl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.ralvivan.support.modem.DslConstants.AtmVcField;
import com.ralvivan.support.modem.DslConstants.DslLabels;
import com.ralvivan.support.modem.DslConstants.DslOperation;
import com.ralvivan.support.modem.DslConstants.DataKind;
import com.ralvivan.support.modem.DslConstants.ProfileMode;
import com.ralvivan.support.modem.DslConstants.ReportKind;
import com.ralvivan.support.modem.ModemDriver;
import com.ralvivan.support.modem.PhyException;
import com.ralvivan.support.modem.XdslLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PhyServer implements Runnable {
    private final String       TAG                   = "PhyServer";
    /**
     * Every report from sendMessage uses this what code; arg2 carries a ReportKind value for
     * Report messages, the elapsed milliseconds for Time messages, and 0 for the data kinds.
     */
    public static final int    WHAT_REPORT           = 0x01010101;
    public static final int    MODE_RUN              = 0x02;                       //启动时钟与命令线程
    public static final int    MODE_STOP             = 0x04;                       //停止各工作线程

    public static final long   TIMEOUT_MS            = 5 * 60 * 1000;

    private Handler            handler;
    /**
     * Parsed rows for each modem command, which ConfigStore fills and the tasks read. These lists
     * are static, so every instance shares them, and they are cleared both in the constructor and
     * at the start of run.
     */
    private static List<Map<String, Object>> configResults = new ArrayList<Map<String, Object>>();
    private static List<Map<String, Object>> paramsResults = new ArrayList<Map<String, Object>>();
    private static List<Map<String, Object>> statsResults  = new ArrayList<Map<String, Object>>();
    private static List<Map<String, Object>> routeResults  = new ArrayList<Map<String, Object>>();
    private static List<Map<String, Object>> pvcResults    = new ArrayList<Map<String, Object>>();
    /**
     * These are the per-kind lists that getBundles returns and the tasks post as the message obj.
     * fillBundles clears and refills each one under that list's own monitor.
     */
    private ArrayList<Bundle>  paramsBundles;
    private ArrayList<Bundle>  statsBundles;
    private ArrayList<Bundle>  routeBundles;
    private ArrayList<Bundle>  conditionBundles;
    private ArrayList<Bundle>  pvcBundles;

    private ParamsTask         paramsTask;
    private RouteTask          routeTask;
    private ConditionTask      conditionTask;
    private StatsTask          statsTask;
    private ClockTask          clockTask;
    private CommanderTask      commanderTask;
    private PvcTask            pvcTask;

    /**
     * 与调制解调器的通信对象，初始化后需连接，销毁前需断开。
     */
    private ModemDriver        modem;


    /**
     * Counts the link's transitions to the active state as seen by the commander. It is written
     * into the first condition bundle by fillBundlesWithActiveCount and reset to zero in run.
     */
    private int                activeCount           = 0;

    /**
     * Created lazily and without locking by getInstance. Later calls return this same object and
     * ignore their handler argument.
     */
    private static PhyServer   instance;
    /**
     * Holds the init thread started by startThread. destroy and MODE_STOP interrupt it.
     */
    Thread                     thread                = null;
    /**
     * Takes MODE_RUN or MODE_STOP through setMode and acts only when applyMode is called. The
     * starting value -1 matches no case, so applyMode does nothing until setMode has been called.
     */
    private int                mode                  = -1;

    /**
     * 返回对应查询类型的缓存数据，无数据时返回null。
     */
    public ArrayList<Bundle> getBundles(DataKind query) {
        // A null query returns at once, because a switch on a null enum would throw
        // NullPointerException.
        if (query == null)
            return null;
        switch (query) {
            case Condtion:
                if (conditionBundles.isEmpty())
                    return null;
                return conditionBundles;

            case Params:
                if (paramsBundles.isEmpty())
                    return null;
                return paramsBundles;

            case ErrorStatistics:
                if (statsBundles.isEmpty())
                    return null;
                return statsBundles;
            case ChannelBits:
                if (routeBundles.isEmpty())
                    return null;
                return routeBundles;

            // An empty PVC list also marks the PVC task pending, so the commander's next pass
            // queries the PVC table again.
            case Pvc:
                if (pvcBundles.isEmpty()) {
                    pvcTask.reset();
                    return null;
                }
                return pvcBundles;
            // Report and Time data only ever travel in messages and are never cached, so both
            // cases end with null.
            case Report:
                break;
            case Time:
                break;
        }
        return null;
    }

    /**
     * Sends the modify command and then "commit", and only if the first command got a reply. The
     * result is true only when both replies are non-null; any null or empty argument returns false
     * before the modem is touched.
     */
    private synchronized boolean setVpiVci(String Name, String Vpi, String Vci) throws InterruptedException {
        if ((Name == null) || (Vpi == null) || (Vci == null)) {
            return false;
        }
        if ((Name.length() == 0) || (Vpi.length() == 0) || (Vci.length() == 0)) {
            return false;
        }

        // For example, Name "atm0", Vpi "0" and Vci "35" give "modify atm vc intf ifname atm0 vpi
        // 0 vci 35".
        String strCmd2Modem = "modify atm vc intf ifname " + Name + " vpi " + Vpi + " vci " + Vci;
        boolean retBoolean = false;
        try {
            List<String> receivedStringList = null;

            if ((receivedStringList = modem.sendCommand(strCmd2Modem, 500)) != null) {
                XdslLog.logDebug(TAG, "getCurrentVpiVci: receivedStringList.size() = " + receivedStringList.size());
                strCmd2Modem = "commit";
                if ((receivedStringList = modem.sendCommand(strCmd2Modem, 500)) != null) {

                    retBoolean = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The PVC task is marked pending whether or not the change worked, so the next commander
        // pass rereads the table and reports what the modem now holds.
        pvcTask.reset();
        return retBoolean;
    }

    /**
     * 指令通道，不处理未知的指令。
     */
    public synchronized Boolean handleCommand(Bundle bundle) {
        // Runs under the object lock, like sendInteractive, so a mode or PVC change never overlaps
        // a polling command.
        boolean ret = false;

        try {
            // The operation name comes from the key "EnumXdslOperations". A missing or unknown
            // name makes valueOf throw, and the catch below turns that into false.
            DslOperation op = DslOperation.valueOf(bundle.getString("EnumXdslOperations"));
            // Operations with no case here leave ret false.
            switch (op) {
                case ChangeModemMode:
                    ret = changeModemMode(bundle.getString(ProfileMode.KeyAimMode.name()));
                    break;
                case ChangeModemPvc:
                    String Name = bundle.getString(AtmVcField.Name.name());
                    String Vpi = bundle.getString(AtmVcField.Vpi.name());
                    String Vci = bundle.getString(AtmVcField.Vci.name());
                    ret = setVpiVci(Name, Vpi, Vci);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * Any mode string containing the Multimode name selects "multi", and every other string
     * selects "adsl2plusauto". For example, "Multimode" gives "modify dsl config multi".
     */
    private synchronized boolean changeModemMode(String mode) throws InterruptedException {
        if (mode == null) {
            return false;
        }

        boolean retBoolean = false;
        String strCmd2Modem;
        if (mode.contains(ProfileMode.Multimode.name())) {
            strCmd2Modem = "modify dsl config multi";
        } else {
            strCmd2Modem = "modify dsl config adsl2plusauto";
        }


        try {
            List<String> receivedStringList = null;
            if ((receivedStringList = modem.sendCommand(strCmd2Modem, 1000)) != null) {
                XdslLog.logDebug(TAG, "changeCurrentModemMode: receivedStringList.size() = " + receivedStringList.size());
                strCmd2Modem = "commit";
                // The commit gets a 5000 ms wait, where the configure command gets 1000 ms.
                if ((receivedStringList = modem.sendCommand(strCmd2Modem, 5000)) != null) {
                    retBoolean = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            retBoolean = false;
        }
        // needsRefresh is set even when the change failed, so the commander's next pass rereads
        // the condition, params and route data.
        if (commanderTask != null)
            commanderTask.needsRefresh = true;
        return retBoolean;
    }

    /**
     * This constructor is package-private, and getInstance is the normal path to it. It creates
     * empty Bundle lists and the task objects but starts no thread. A null handler is allowed;
     * sendMessage then drops every report.
     */
    PhyServer(Handler myHandler) {
        paramsBundles = new ArrayList<Bundle>();
        statsBundles = new ArrayList<Bundle>();
        routeBundles = new ArrayList<Bundle>();
        conditionBundles = new ArrayList<Bundle>();
        pvcBundles = new ArrayList<Bundle>();

        paramsTask = new ParamsTask();
        routeTask = new RouteTask();
        conditionTask = new ConditionTask();
        statsTask = new StatsTask();
        clockTask = new ClockTask();
        commanderTask = new CommanderTask();
        pvcTask = new PvcTask();
        XdslLog.logInfo(TAG, "PhyServer初始化");
        handler = myHandler;
        // Clears static rows left over from any earlier instance, because these lists outlive
        // instances.
        if (configResults != null)
            configResults.clear();
        if (paramsResults != null)
            paramsResults.clear();
        if (statsResults != null)
            statsResults.clear();
        if (routeResults != null)
            routeResults.clear();
        if (pvcResults != null)
            pvcResults.clear();
    }


    /**
     * Posts InitJustStart first, then InitError or InitSuccess. On success it calls applyMode,
     * which starts the worker threads only if setMode(MODE_RUN) was called beforehand.
     */
    public boolean initModem() {
        sendMessage(WHAT_REPORT, DataKind.Report.getValue(), ReportKind.InitJustStart.getValue(), null);

        modem = ModemDriver.forModemType("Conexant");
        // disconnect is called before connect, so every connect starts from a disconnected driver.
        modem.disconnect();
        boolean connected;
        try {
            connected = modem.connect();
            // When connect returns false, an InitError carrying a "Login fault" bundle list is
            // posted, and the driver is dropped.
            if (!connected) {
                sendMessage(WHAT_REPORT, DataKind.Report.getValue(), ReportKind.InitError
                        .getValue(), new PhyException("Login fault", "").toBundleList());
                modem.disconnect();
                modem = null;
                return false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            modem = null;
            XdslLog.logInfo(TAG, "initSocket:PhyServer初始化线程检测到Interrupt，退出");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure to connect is reported below as an init error.
            modem = null;
        }
        // The modem is null here only after the generic catch, so an unknown failure is reported
        // once here.
        if (modem == null) {
            sendMessage(WHAT_REPORT, DataKind.Report.getValue(), ReportKind.InitError
                    .getValue(), new PhyException("Xdsl init fault,reason unknown", "").toBundleList());
            return false;

        } else {
            sendMessage(WHAT_REPORT, DataKind.Report.getValue(), ReportKind.InitSuccess
                    .getValue(), null);
            applyMode();
        }
        return true;
    }


    /**
     * MODE_STOP stays set after this call, so a later initModem stops the tasks instead of
     * starting them unless setMode(MODE_RUN) is called again.
     */
    public void destroy() {
        XdslLog.logWarn(TAG, "destroy");
        // The field is cleared so that a later startThread creates a new init thread.
        if (thread != null && !thread.isInterrupted()) {
            thread.interrupt();
            thread = null;
        }

        setMode(MODE_STOP);
        applyMode();

        // Under the lock of sendInteractive, so a command in progress ends before the modem goes.
        synchronized (this) {
            if (modem != null) {
                this.modem.disconnect();
                this.modem = null;
            }
        }
    }

    /**
     * 向调制解调器发送命令，并将返回的各行解析到listShowRes中。
     */
    private synchronized boolean sendInteractive(String strModemCmd, List<Map<String, Object>> listShowRes, int iDelay) throws InterruptedException, IOException {
        // Returns true only when the modem returned at least one line. A null or empty reply
        // returns false and leaves listShowRes as it was, and most callers answer that by clearing
        // the list themselves.
        List<String> receivedStringList = null;
        // Short waits are raised to 500 ms, so 300 becomes 500 while 700 stays 700.
        if (iDelay < 500) {
            iDelay = 500;
        }
        // After destroy there is no modem, and the command fails.
        if (modem == null || (receivedStringList = modem.sendCommand(strModemCmd, iDelay)) == null) {
            return false;
        }
        boolean bRet = false;
        XdslLog.logVerbose(TAG, "handleInteractiveData:receivedStringList.size() = " + receivedStringList.size());

        // 由ConfigStore对应命令的对象完成receivedStringList的数据填充
        if (receivedStringList.size() > 0) {
            ConfigStore.open(strModemCmd, listShowRes).fill(receivedStringList);
            bRet = true;
        }
        return bRet;
    }

    /**
     * Resets the commander flags so its first pass runs the full initState and rereads everything.
     * It also marks the PVC table pending, zeroes activeCount and clears the static rows, all
     * before connecting through initModem on this thread.
     */
    @Override
    public void run() {
        ConfigStore.init();
        commanderTask.firstRun = true;
        commanderTask.needsRefresh = true;
        commanderTask.wasActive = false;
        pvcTask.pending = true;
        activeCount = 0;
        if (configResults != null)
            configResults.clear();
        if (paramsResults != null)
            paramsResults.clear();
        if (statsResults != null)
            statsResults.clear();
        if (routeResults != null)
            routeResults.clear();
        if (pvcResults != null)
            pvcResults.clear();

        initModem();
    }

    /**
     * Creates the instance on the first call only, while ConfigStore.init runs on every call.
     */
    public static PhyServer getInstance(Handler myHandler) {
        if (instance == null) {
            instance = new PhyServer(myHandler);
        }
        ConfigStore.init();
        return instance;
    }

    public void setMode(int iMode) {
        this.mode = iMode;
    }

    public void applyMode() {
        switchMode(this.mode);
    }

    /**
     * A new init thread is created only if none exists or the last one has finished, so repeated
     * calls while it runs do nothing.
     */
    public void startThread() {
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this, "PhyServer.initSocket");
            thread.start();
        }
    }

    /**
     * Only the clock and commander tasks get threads of their own. The other tasks run inside the
     * commander thread when it calls their runOnce.
     */
    private void switchMode(int iMode) {
        switch (iMode) {
            case MODE_RUN:

                // isRunning checks whether the worker is alive, so a repeated MODE_RUN does not
                // start a second thread.
                if (!this.clockTask.isRunning())
                    this.clockTask.startThread();
                if (!this.commanderTask.isRunning()) {
                    XdslLog.logVerbose(TAG, "^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^等待……………………………………");
                    this.commanderTask.startThread();
                }
                break;
            case MODE_STOP:
                // Stopping only interrupts the threads and does not wait for them to end.
                if (this.thread != null && this.thread.isAlive()) {
                    thread.interrupt();
                }
                if (this.clockTask != null)
                    this.clockTask.stopThread();
                if (this.commanderTask != null)
                    this.commanderTask.stopThread();
                break;
        }
    }

    /**
     * Each long argument is narrowed to int by the cast, and the message is posted with a 500 ms
     * delay. The sends inside ModemTask post at once instead.
     */
    private void sendMessage(long what, long arg1, long arg2, Object obj) {
        if (handler != null) {
            Message msg = handler.obtainMessage((int) what, (int) arg1, (int) arg2, obj);
            handler.sendMessageDelayed(msg, 500);
        }

    }


    /**
     * Each row map becomes one Bundle of strings. A value that is not a String throws
     * ClassCastException inside the cast, which is logged, and that key is skipped. Null rows
     * leave the list empty, because clearing happens first.
     */
    private void fillBundles(List<Map<String, Object>> rows, List<Bundle> bundles) {
        if (bundles == null)
            return;
        // Locks on the target list itself, so two tasks refilling the same list cannot mix their
        // rows.
        synchronized (bundles) {
            bundles.clear();
            if (rows == null)
                return;
            for (Map<String, Object> map : rows) {
                Bundle data = new Bundle();
                for (Map.Entry<String, Object> e : map.entrySet()) {
                    try {
                        data.putString(e.getKey(), (String) e.getValue());
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                bundles.add(data);
            }
        }
    }

    /**
     * After copying the rows, this puts activeCount as a string into the first Bundle. For
     * example, a count of 3 is stored as "3" under the idActivedTimes label. An empty result gets
     * no count.
     */
    private void fillBundlesWithActiveCount(List<Map<String, Object>> rows, List<Bundle> bundles) {
        fillBundles(rows, bundles);
        if (bundles != null && !bundles.isEmpty() && bundles.get(0) != null) {
            String StrKeyActiviedTimes = DslLabels.ParamTable.EXTRA_LABELS[DslLabels.ParamTable.ExtraParamId.idActivedTimes.ordinal()];
            bundles.get(0).putString(StrKeyActiviedTimes, String.valueOf(activeCount));
        }
    }

    /**
     * Base for the polling tasks. run calls runOnce in a loop until the thread is interrupted, and
     * subclasses start runOnce with throttle to keep a minimum spacing. Each task's onStop clears
     * its data when the loop ends.
     */
    abstract class ModemTask implements Runnable {
        protected String tag        = "ModemAbstract";
        protected long   intervalMs = 5000l;

        @Override
        public void run() {
            XdslLog.logWarn(tag, tag + "is Startings now");
            while (true && !Thread.currentThread().isInterrupted()) {
                try {
                    if (!Thread.currentThread().isInterrupted()) {
                        XdslLog.logDebug(tag, tag + "::runOnce");
                        this.runOnce();
                    } else {
                        XdslLog.logDebug(tag, tag + "::run isInterrupted，退出");
                        onStop();
                        return;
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
            }
            onStop();
            XdslLog.logDebug(tag, tag + "::run 执行完毕，退出");
        }

        abstract public void runOnce() throws InterruptedException, IOException;

        /**
         * Records the time of the last throttle pass. Its starting value of zero makes the first
         * call return without sleeping.
         */
        long lastRunMs = 0;

        /**
         * Sleeps for whatever remains of intervalMs since the last call on this task object. For
         * example, with 3000 ms and the last call 1200 ms ago, it sleeps 1800 ms. Because the
         * commander calls the other tasks' runOnce, this sleep blocks the commander thread.
         */
        protected void throttle() throws InterruptedException {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            //保证两次执行间隔不低于最小执行间隔
            long timeNow = new Date().getTime();
            long timeSub = timeNow - this.lastRunMs;
            if (timeSub < intervalMs) {
                Thread.sleep(intervalMs - timeSub);
            }
            this.lastRunMs = new Date().getTime();
            // Checked again after the sleep, so a stop request that arrives during the wait ends
            // the work before any modem command is sent.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
        }

        public Thread worker = null;

        /**
         * The stack trace only logs the caller. A thread starts only if no worker is alive, and
         * the current worker is returned either way.
         */
        public Thread startThread() {
            XdslLog.logDebug(tag, tag + "::runAsThread");
            new Exception().printStackTrace();
            if (!isRunning()) {
                worker = new Thread(this, tag);
                worker.start();
            }
            return worker;
        }

        public boolean isRunning() {
            boolean retBoolean = false;
            if (worker != null && worker.isAlive()) {
                retBoolean = true;
            }
            return retBoolean;
        }

        /**
         * Only interrupts the worker, without joining it, and always returns true.
         */
        public boolean stopThread() {
            XdslLog.logDebug(tag, tag + "::StopThisThread as below");
            new Exception().printStackTrace();
            if (worker != null && worker.isAlive()) {
                worker.interrupt();
            }
            return true;
        }

        /**
         * Called when the run loop ends. Subclasses override it to clear their rows and Bundles.
         */
        protected void onStop() {

        }

        /**
         * 通过外部类的Handler发送空消息
         */
        protected void sendEmpty(int iWhat) {
            // Unlike the outer sendMessage, these helpers send at once, with no delay.
            if (handler != null) {
                Message msg = handler.obtainMessage(iWhat);
                handler.sendMessage(msg);
            }
        }

        /**
         * 通过外部类的Handler发送带obj参数的消息
         */
        protected void sendWithObject(int iWhat, Object object) {
            if (handler != null) {
                Message msg = handler.obtainMessage(iWhat, object);
                handler.sendMessage(msg);
            }
        }

        /**
         * 通过外部类的Handler发送带obj参数的消息，arg1与arg2未使用
         */
        protected void sendWithArgs(int iWhat, int arg1,int arg2, Object object) {
            if (handler != null) {
                Message msg = handler.obtainMessage(iWhat, object);
                handler.sendMessage(msg);
            }
        }

        ArrayList<Map<String, Object>> mapResults = new ArrayList<Map<String, Object>>();
        ArrayList<Bundle>              bundles    = new ArrayList<Bundle>();

        public ArrayList<Bundle> getBundles() {
            return bundles;
        }
    }

    /**
     * Sends no modem command of its own. It has the ChannelBitsInfo store for "get dsl route" fill
     * routeResults from null input and then posts the result. It keeps the base 5000 ms interval.
     */
    private class RouteTask extends ModemTask {

        private RouteTask() {
            super();
        }

        @Override
        public void runOnce() throws InterruptedException, IOException {
            throttle();
            ChannelBitsInfo Channelbit = (ChannelBitsInfo) ConfigStore.open("get dsl route", routeResults);

            Channelbit.fill(null);
            fillBundles(routeResults, routeBundles);
            sendMessage(WHAT_REPORT, DataKind.ChannelBits.getValue(), 0, routeBundles);

        }

        @Override
        protected void onStop() {
            routeResults.clear();
            routeBundles.clear();
        }
    }

    /**
     * The only task that loops on its own thread. Each pass calls refreshState, at most once every
     * 3000 ms.
     */
    private class CommanderTask extends ModemTask {
        public CommanderTask() {
            super();
            intervalMs = 3000l;
            tag = "ModemCommander";
        }

        /**
         * wasActive holds the link state from the last pass. firstRun makes the next pass run
         * initState, and needsRefresh forces the params and route data to be reread.
         */
        boolean wasActive   = false;
        boolean firstRun    = true;
        boolean needsRefresh= true;

        @Override
        public void runOnce() throws InterruptedException {
            refreshState();
        }

        /**
         * Queries every table in a fixed order and counts each change from inactive to active. On
         * an IOException it clears the PVC rows, reports a RunningError unless the thread is
         * already interrupted, and then interrupts this thread.
         */
        public void queryConfig() throws InterruptedException {
            {
                try {
                    throttle();

                    initState();
                    pvcTask.runOnce();
                    XdslLog.logDebug(tag, "Modem Dsl Pvc");

                    conditionTask.runOnce();
                    ModemCondition modemCondition = (ModemCondition) ConfigStore
                            .open("get dsl config", configResults);
                    // The active state comes from the rows that conditionTask.runOnce has just
                    // parsed into configResults.
                    boolean active = modemCondition.isActive();

                    if (active != wasActive) {
                        needsRefresh = true;
                        if (active && !wasActive) {
                            activeCount++;
                            XdslLog.logDebug(tag, "激活次数加1");
                        }
                        wasActive = active;

                    }
                    conditionTask.notifyCondition();

                    XdslLog.logDebug(tag, "Modem Dsl Config");
                    paramsTask.runOnce();
                    XdslLog.logDebug(tag, "Modem Dsl Param");

                    routeTask.runOnce();
                    XdslLog.logDebug(tag, "Modem Dsl ChannelBit");

                    pvcTask.runOnce();
                    XdslLog.logDebug(tag, "Modem Dsl Pvc");

                    statsTask.runOnce();
                    XdslLog.logDebug(tag, "Modem Dsl Error Statistic");

                    pvcTask.runOnce();
                    XdslLog.logDebug(tag, "Modem Dsl Pvc");
                } catch (IOException e) {
                    e.printStackTrace();
                    pvcResults.clear();
                    if (!Thread.currentThread().isInterrupted()) {
                        sendMessage(WHAT_REPORT, DataKind.Report.getValue(), ReportKind.RunningError
                                .getValue(), new PhyException("Running Error detected", e)
                                .toBundleList());
                    }
                    // Interrupting itself lets the run loop exit, and the commander's onStop then
                    // clears every task's data.
                    Thread.currentThread().interrupt();
                }
            }
        }

        /**
         * On each pass, condition data is read, then params and route data only when the link
         * state changed or needsRefresh is set, and then PVC and stats data. For example, when the
         * link comes up, activeCount goes from 0 to 1 and params are read. If phy_up still holds
         * "-", needsRefresh stays set and the next pass reads them again.
         */
        public void refreshState() throws InterruptedException {
            try {
                throttle();
                initState();
                pvcTask.runOnce();
                conditionTask.runOnce();

                ModemCondition modemCondition = (ModemCondition) ConfigStore
                        .open("get dsl config", configResults);
                boolean active = modemCondition.isActive();

                if (active != wasActive || needsRefresh) {
                    if (needsRefresh) {
                        // conditionTask ran moments ago, so its 2000 ms throttle makes this second
                        // call wait out most of that interval before it queries.
                        conditionTask.runOnce();
                        conditionTask.notifyCondition();
                    }
                    if (active && !wasActive) {
                        activeCount++;
                        XdslLog.logDebug(tag, "激活次数加1");
                        conditionTask.notifyCondition();
                    }

                    paramsTask.runOnce();

                    routeTask.runOnce();

                    needsRefresh = false;
                    wasActive = active;

                    // If checkPhyUp fails, needsRefresh stays set, so params and route are read
                    // again on the next pass.
                    if (!paramsTask.checkPhyUp()) {
                        needsRefresh = true;
                    }
                }
                // The PVC task works only while it is pending, so the second call below sends a
                // query only if this one failed, and it first waits out the 5000 ms throttle.
                pvcTask.runOnce();
                statsTask.runOnce();

                pvcTask.runOnce();

            } catch (IOException e) {
                e.printStackTrace();
                pvcResults.clear();
                if (!Thread.currentThread().isInterrupted()) {
                    sendMessage(WHAT_REPORT, DataKind.Report.getValue(), ReportKind.RunningError
                            .getValue(), new PhyException("Running Error detected", e)
                            .toBundleList());
                }
                Thread.currentThread().interrupt();
            }

        }

        /**
         * Runs once after run() resets firstRun and reads every table. An IOException goes up to
         * refreshState.
         */
        private void initState() throws InterruptedException, IOException {
            if (firstRun) {
                conditionTask.runOnce();
                pvcTask.runOnce();
                ModemCondition modemCondition =  (ModemCondition) ConfigStore
                .open("get dsl config", configResults);
                boolean active = modemCondition.isActive();

                paramsTask.runOnce();

                statsTask.runOnce();

                routeTask.runOnce();
                wasActive = active;
                // A link that is already up at start counts as one activation, so activeCount
                // starts at 1.
                if (active) {
                    activeCount++;
                    XdslLog.logDebug(tag, "激活次数加1");
                }
                firstRun = false;
            }

        }

        /**
         * The other tasks run only inside this thread, so their data is cleared here when the
         * commander stops.
         */
        @Override
        protected void onStop() {
            conditionTask.onStop();
            paramsTask.onStop();
            statsTask.onStop();
            routeTask.onStop();
            pvcTask.onStop();
        }
    }

    /**
     * Reads "get dsl config" at most once every 2000 ms and posts the result with the activation
     * count.
     */
    private class ConditionTask extends ModemTask {
        public ConditionTask() {
            super();
            intervalMs = 2000l;
        }

        @Override
        public void runOnce() throws InterruptedException, IOException {
            throttle();

            // On failure the rows are cleared, so the handler gets an empty list instead of a
            // stale one.
            if (!sendInteractive("get dsl config", configResults, 700)) {
                configResults.clear();
            }
            fillBundlesWithActiveCount(configResults, conditionBundles);
            notifyCondition();
        }

        /**
         * Posts the current condition Bundles again without asking the modem.
         */
        public void notifyCondition() {
            sendMessage(WHAT_REPORT, DataKind.Condtion.getValue(), 0, conditionBundles);
        }

        @Override
        protected void onStop() {
            configResults.clear();
            conditionBundles.clear();
        }
    }

    /**
     * Asks for params only while the last parsed condition says the link is active. Otherwise it
     * has the PhyParams store fill from null input. Either way it posts the params Bundles.
     */
    private class ParamsTask extends ModemTask {
        static final String upKey = "phy_up";

        private ParamsTask() {
            super();
        }

        @Override
        public void runOnce() throws InterruptedException, IOException {
            throttle();
            ModemCondition condition = (ModemCondition) ConfigStore.get(ConfigStore.ConfigKey.idDslConfig);
            PhyParams pp = (PhyParams) ConfigStore.open("get dsl params", paramsResults);
            if (condition != null && condition.isActive()) {

                if (!sendInteractive("get dsl params", paramsResults, 2000)) {
                    paramsResults.clear();
                }
                fillBundles(paramsResults, paramsBundles);

            }
            if (pp == null || condition == null || !condition.isActive()) {
                if (pp != null)
                    pp.fill(null);
                fillBundles(paramsResults, paramsBundles);
            }
            sendMessage(WHAT_REPORT, DataKind.Params.getValue(), 0, paramsBundles);
        }

        /**
         * Returns false if there are 5 rows or fewer, or if any of rows 1 to 4 has a phy_up value
         * that is null or contains "-", "null" or "NaN". Rows without the key pass the check. For
         * example, 6 rows with "-" in row 2 give false.
         */
        private boolean checkPhyUp() {
            if (paramsResults == null)
                return true;
            boolean phyValid = false;
            if (paramsResults.size() <= 5)
                return false;

            for (int i = 1; i <= 4; i++) {
                Map<String, Object> eleMap = paramsResults.get(i);
                phyValid = true;
                if (eleMap.containsKey(upKey)) {
                    String upString = (String) (eleMap.get(upKey));
                    if (upString == null) {
                        return false;
                    }
                    if (upString.contains("-")) {
                        return false;
                    }
                    if (upString.contains("null")) {
                        return false;
                    }
                    if (upString.contains("NaN")) {
                        return false;
                    }
                }
            }

            return phyValid;

        }

        @Override
        protected void onStop() {
            paramsResults.clear();
            paramsBundles.clear();
        }
    }

    /**
     * Polls counters at most once every 3000 ms. Only a successful reply is posted, so after a
     * failure the last counters stay cached and nothing is sent.
     */
    private class StatsTask extends ModemTask {
        public StatsTask() {
            super();
            intervalMs = 3000l;
        }

        @Override
        public void runOnce() throws InterruptedException, IOException {
            throttle();

            if (sendInteractive("get dsl stats cntrs", statsResults, 700)) {
                fillBundles(statsResults, statsBundles);
                sendMessage(WHAT_REPORT, DataKind.ErrorStatistics.getValue(), 0, statsBundles);

            }
        }

        @Override
        protected void onStop() {
            statsResults.clear();
            statsBundles.clear();
        }
    }

    /**
     * Queries the PVC table only while pending is set. getBundles on an empty list, setVpiVci,
     * onStop and run set pending again.
     */
    private class PvcTask extends ModemTask {

        boolean pending      = true;

        private PvcTask() {
            super();
        }

        @Override
        public void runOnce() throws InterruptedException {
            if (!pending)
                return;

            // Cleared before the query and set back on failure, so a failed read is retried on the
            // next call.
            pending = false;
            throttle();
            if (!queryPvc())
                pending = true;
        }

        @Override
        protected void onStop() {
            pvcResults.clear();
            pvcBundles.clear();
            pending = true;
        }

        /**
         * Tries up to twice and stops at the first success. Each try posts the Bundles, empty
         * after a failed reply, while an IOException only clears them. For example, a failure
         * followed by a success posts an empty list and then the rows.
         */
        public boolean queryPvc() throws InterruptedException {
            boolean retB = false;
            for (int i = 0;i < 2 && retB == false;i++ ) {
                try {
                    retB = sendInteractive("get atm vc intf", pvcResults, 700);
                    if (!retB) {
                        pvcResults.clear();
                    }

                    fillBundles(pvcResults, pvcBundles);
                    XdslLog.logVerbose("StBase:Xdsl:PVC", "mresultModemPvc" + pvcResults);
                    sendMessage(WHAT_REPORT, DataKind.Pvc.getValue(), 0, pvcBundles);
                } catch (IOException e) {
                    e.printStackTrace();
                    pvcResults.clear();
                    fillBundles(pvcResults, pvcBundles);
                }
            }
            return retB;
        }

        public void reset() {
            pending=true;
        }
    }

    /**
     * Posts the milliseconds since this task's first runOnce as a Time report, at most once per
     * second.
     */
    private class ClockTask extends ModemTask {
        long startTime;
        long elapsed = 0l;

        public ClockTask() {
            super();
            intervalMs = 1000l;
            tag = "ThreadModemClock";
        }

        @Override
        public void runOnce() throws InterruptedException {

            // startTime stays zero until the first pass. SystemClock.elapsedRealtime is monotonic,
            // so changes to the wall clock do not affect the elapsed value.
            if (startTime == 0l)
                startTime = SystemClock.elapsedRealtime();
            throttle();
            Long timeNow = SystemClock.elapsedRealtime();
            elapsed = timeNow - startTime;
            sendMessage(WHAT_REPORT, DataKind.Time.getValue(), elapsed, null);
        }

        @Override
        public boolean stopThread() {
            return super.stopThread();
        }

        /**
         * Interrupts any old worker and zeroes startTime, so elapsed time counts from the new
         * start.
         */
        @Override
        public Thread startThread() {
            stopThread();
            startTime = 0;
            return super.startThread();
        }
    }
}
