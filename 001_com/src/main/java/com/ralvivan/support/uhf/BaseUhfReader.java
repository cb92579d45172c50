/*
 * Drives a UHF RFID reader module by turning each StUhf operation into a request and reply
 * exchange. createInstance probes the module once, reads its version and picks the concrete reader
 * from the length of the software version, caching it in a static field. Each operation fetches
 * the transaction registered for its Function in the executors map, optionally fills a
 * PayloadBuilder, sends it with the current CRC setting, and turns the Response status and payload
 * into a boolean, a value or a Result object. init powers the module and opens the connector, and
 * uninit closes it; every public instance method synchronizes on the reader so exchanges do not
 * interleave. Exceptions are printed and turned into false, null or -1 instead of being thrown.
 */
package com.ralvivan.support.uhf;

import android.os.SystemClock;

import com.ralvivan.support.openapi.StUhf;
import com.ralvivan.support.uhf.RfidProtocol.Frame.LengthField;
import com.ralvivan.support.uhf.RfidProtocol.Frame.Payload.PayloadBuilder;
import com.ralvivan.support.uhf.RfidProtocol.RfidConnector;
import com.ralvivan.support.uhf.RfidProtocol.Response;
import com.ralvivan.support.uhf.RfidProtocol.Transaction.AckListener;
import com.ralvivan.support.uhf.RfidProtocol.Transaction.SyncTransaction.SizedTransaction;

import java.io.IOException;
import java.util.EnumMap;

/**
 * ToE is the transaction type stored per Function; operations here call its send, with or without
 * a payload, and the inventory starts also call its setListener.
 */
public abstract class BaseUhfReader<ToE extends SizedTransaction<? extends LengthField>> extends StUhf {

    /**
     * Shared by all callers of createInstance and written only there, under the class lock; it
     * stays null until a probe succeeds, so a failed probe is simply retried on the next call.
     */
    static StUhf instance;

    /**
     * A caller is accepted only when some frame of the current thread's stack, at any depth and
     * not just the direct caller, belongs to StUhf; a null or empty stack trace is let through.
     * Otherwise IllegalAccessException is thrown before any probing.
     */
    public synchronized static StUhf createInstance() throws IllegalAccessException {
        boolean isCallerStUhf = false;
        StackTraceElement[] stes = Thread.currentThread().getStackTrace();
        if (stes != null && stes.length > 0) {
            for (int i = 0; i < stes.length; i++) {
                StackTraceElement ste = stes[i];
                String callerClassName = ste.getClassName();
                String StUhfClassName = StUhf.class.getName();
                // Names are compared exactly, so a frame of a StUhf subclass does not count as a
                // match.
                if (StUhfClassName.equals(callerClassName)) {
                    isCallerStUhf = true;
                    break;
                }
            }
        } else {
            isCallerStUhf = true;
        }

        if (isCallerStUhf == false) {
            throw new IllegalAccessException("for the compatibility between versions,please call StUhf.getInstance " +
                    "instead");
        }


        // The probe borrows the UhfTagCommands module instance only to query the version, and
        // calls uninit on every path after a successful init, including the failures that return
        // null without caching.
        if (instance == null) {
            UhfTagCommands commands = UhfTagCommands.getModuleInstance();
            if (commands.init() == false) {
                return null;
            }

            Version version = commands.getVersion();
            if (version == null) {
                commands.uninit();
                return null;
            }
            byte[] softwareVersion = version.getSoftwareVersion();
            if (softwareVersion == null) {
                commands.uninit();
                return null;
            }
            commands.uninit();

            // the length of the module's software version selects the implementation
            if (softwareVersion.length == 3) {
                // A 3-byte software version, as getVersion produces from a 9-byte reply, keeps
                // UhfTagCommands; any other length, for example 4 bytes, selects
                // UhfRmu900PlusCommands.
                instance = UhfTagCommands.getModuleInstance();
            } else {
                instance = UhfRmu900PlusCommands.getModuleInstance();
            }

        }


        return instance;
    }


    /**
     * Created once per reader in the constructor; init opens it and uninit closes it.
     */
    RfidConnector commander;

    /**
     * Registers the functions this reader reports in the inherited mSupportedFunctions and marks
     * CRC as supportable. Nothing in this class sets mIsCrcEnabled, which every send below passes.
     */
    protected BaseUhfReader() throws IllegalAccessException {
        this.commander = new RfidConnector();


        mSupportedFunctions.add(Function.IsReady);
        mSupportedFunctions.add(Function.GetPower);
        mSupportedFunctions.add(Function.SetPower);
        mSupportedFunctions.add(Function.GetFrequency);
        mSupportedFunctions.add(Function.SetFrequency);
        mSupportedFunctions.add(Function.StartInventorySingleTag);
        mSupportedFunctions.add(Function.StartInventoryWithAntiCollision);
        mSupportedFunctions.add(Function.InventorySingleStep);
        mSupportedFunctions.add(Function.StopOperation);
        mSupportedFunctions.add(Function.ReadDataByUii);
        mSupportedFunctions.add(Function.ReadDataFromSingleTag);
        mSupportedFunctions.add(Function.WriteWordDataByUii);
        mSupportedFunctions.add(Function.WriteWordDataToSingleTag);
        mSupportedFunctions.add(Function.EraseDataByUii);
        mSupportedFunctions.add(Function.LockMemByUii);
        mSupportedFunctions.add(Function.KillTagByUii);
        mSupportedFunctions.add(Function.GetVersion);

        mIsCrcSupportable = true;
    }


    /**
     * Maps each Function to the transaction that carries it. Nothing in this class adds entries,
     * and each operation reads it only through getExecutor.
     */
    EnumMap<Function, ToE> executors = new EnumMap<Function, ToE>(Function.class);


    @Override
    public synchronized boolean init() {
        // Both switches are written and 500 ms pass before the connector is opened. The return
        // value is that of commander.open() alone.
        com.ralvivan.support.util.ShellExecutor.execute("echo on >/proc/vbat_en");
        com.ralvivan.support.util.ShellExecutor.execute("echo on >/proc/usb_dc_en");
        SystemClock.sleep(500);
        return commander.open();
    }

    /**
     * Closes the connector before switching off usb_dc_en; vbat_en is left as init set it.
     */
    @Override
    public synchronized void uninit() {
        commander.close();
        com.ralvivan.support.util.ShellExecutor.execute("echo off >/proc/usb_dc_en");
    }


    /**
     * True only when a reply arrives and its status is OK; a missing reply or any exception yields
     * false.
     */
    @Override
    public synchronized boolean isReady() {
        boolean rslt = false;
        final ToE executor = getExecutor(Function.IsReady);
        try {
            {
                final Response ack = executor.send(mIsCrcEnabled);
                rslt = ack != null && ack.getStatus().isOk();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }

    /**
     * Has three outcomes: the power from the first payload byte, null when the reply is missing,
     * refused or has an empty payload, and -1 when the exchange throws.
     */
    @Override
    public synchronized Integer getPower() {
        Integer rslt = null;
        final ToE executor = getExecutor(Function.GetPower);
        try {

            final Response ack = executor.send(mIsCrcEnabled);
            if (ack != null && ack.getStatus().isOk()) {
                final byte[] bs = ack.getPayload();
                if (bs != null && bs.length > 0) {
                    // Only the low 7 bits are kept, so a byte of 0x9E gives 30 instead of a
                    // negative value.
                    rslt = 0x7f & bs[0];
                }

            }
            return rslt;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * The payload is the fixed byte 0x01 followed by power cast to a byte, so only its low 8 bits
     * are sent; 300 goes out as 44. True only for an OK reply.
     */
    @Override
    public synchronized boolean setPower(final int power) {
        boolean rslt = false;
        final ToE executor = getExecutor(Function.SetPower);
        try {
            {
                final PayloadBuilder pld = new PayloadBuilder();
                pld.setParts(new byte[]{0x01, (byte) power});
                final Response ack = executor.send(mIsCrcEnabled, pld);
                rslt = ack != null && ack.getStatus().isOk();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rslt;
    }

    /**
     * buildFrequency parses the reply payload from offset 0; a refused or missing reply, or an
     * exception, gives null.
     */
    @Override
    public synchronized Frequency getFrequency() {
        Frequency frequnce = null;
        final ToE executor = getExecutor(Function.GetFrequency);
        try {
            {
                final Response ack = executor.send(mIsCrcEnabled);
                if (ack != null && ack.getStatus().isOk()) {
                    frequnce = buildFrequency(ack.getPayload(), 0);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return frequnce;
    }

    /**
     * The payload is the Frequency's own byte encoding and nothing else; a null frequency throws
     * inside the try and is reported as false.
     */
    @Override
    public synchronized boolean setFrequency(final Frequency frequency) {
        boolean rslt = false;
        final ToE executor = getExecutor(Function.SetFrequency);
        try {
            {
                final PayloadBuilder pld = new PayloadBuilder();
                pld.setParts(frequency.getBytes());
                final Response ack = executor.send(mIsCrcEnabled, pld);
                rslt = ack != null && ack.getStatus().isOk();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }

    /**
     * A 9-byte payload splits into 6 hardware bytes and 3 software bytes, and a 10-byte one into 6
     * and 4. A payload shorter than 7 bytes, a refused or missing reply, or an exception all
     * return null.
     */
    @Override
    public synchronized Version getVersion() {
        final ToE executor = getExecutor(Function.GetVersion);
        try {
            final Response ack = executor.send(mIsCrcEnabled);
            if (ack != null && ack.getStatus().isOk()) {
                byte[] verisonBytes = ack.getPayload();
                // 6 bytes of hardware version followed by the software version
                if (verisonBytes.length >= 7) {
                    byte[] hardwareVersion = new byte[6];
                    byte[] softwareVersion = new byte[verisonBytes.length - 6];

                    int index = 0;
                    for (int i = 0; i < hardwareVersion.length; i++) {
                        hardwareVersion[i] = verisonBytes[index++];
                    }
                    for (int i = 0; i < softwareVersion.length; i++) {
                        softwareVersion[i] = verisonBytes[index++];
                    }

                    return buildVersion(hardwareVersion, softwareVersion);
                } else {
                    return null;
                }

            } else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The listener is attached before the start command is sent and stays on the executor while
     * inventory runs, so each later reply is turned into a UII from payload offset 0 and handed to
     * lisener. It is detached again when the start reply is missing or refused, or when anything
     * throws.
     */
    @Override
    public synchronized boolean startInventorySingleTag(final OnNewUiiInventoried lisener) {
        boolean bret = false;
        final ToE executor = getExecutor(Function.StartInventorySingleTag);
        try {
            executor.setListener(new AckListener() {


                @Override
                public void handle(Response ack) {
                    // A reply that fails to parse, or a null listener, is printed and dropped per
                    // reply, so nothing propagates out of handle.
                    try {
                        lisener.onNewUiiReceived(UII.getNewInstanceByBytes(ack.getPayload(), 0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            {
                Response acknowledge = executor.send(mIsCrcEnabled);
                if (acknowledge != null && acknowledge.getStatus().isOk()) {
                    bret = true;
                } else {
                    bret = false;
                }
            }
            if (bret == false) {
                executor.setListener(null);
            }

        } catch (IllegalArgumentException e) {
            executor.setListener(null);
            e.printStackTrace();
        } catch (IOException e) {
            executor.setListener(null);
            e.printStackTrace();
        } catch (Exception e) {
            executor.setListener(null);
            e.printStackTrace();
        }

        return bret;
    }

    /**
     * Works like startInventorySingleTag, except that the start payload is the single byte
     * returned by startQ.getByte().
     */
    @Override
    public synchronized boolean startInventoryWithAntiCollision(final Q startQ, final OnNewUiiInventoried lisener) {
        boolean bret = false;
        final ToE executor = getExecutor(Function.StartInventoryWithAntiCollision);
        try {


            executor.setListener(new AckListener() {

                @Override
                public void handle(Response ack) {
                    try {
                        lisener.onNewUiiReceived(UII.getNewInstanceByBytes(ack.getPayload(), 0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            {
                final PayloadBuilder pld = new PayloadBuilder();
                pld.setParts(new byte[]{startQ.getByte()});
                Response acknowledge = executor.send(mIsCrcEnabled, pld);
                if (acknowledge != null && acknowledge.getStatus().isOk()) {
                    bret = true;
                } else {
                    bret = false;
                }
            }

            if (bret == false) {
                executor.setListener(null);
            }
        } catch (IllegalArgumentException e) {
            executor.setListener(null);
            e.printStackTrace();
        } catch (IOException e) {
            executor.setListener(null);
            e.printStackTrace();
        } catch (Exception e) {
            executor.setListener(null);
            e.printStackTrace();
        }

        return bret;
    }

    /**
     * Sends no payload and reports only whether the reply status is OK; it does not detach a
     * listener set by either inventory start.
     */
    @Override
    public synchronized boolean stopOperation() {
        boolean bret = false;
        final ToE executor = getExecutor(Function.StopOperation);
        try {


            {
                Response acknowledge = executor.send(mIsCrcEnabled);
                if (acknowledge != null && acknowledge.getStatus().isOk()) {
                    bret = true;
                } else {
                    bret = false;
                }
            }


        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bret;
    }

    /**
     * On success the result carries the data and the caller's uii; on a refused status it carries
     * only the error code. A missing reply or an exception returns null.
     */
    @Override
    public synchronized Result.ReadResult readDataByUii(final AccessPassword apwd,
                                                        final Bank bank,
                                                        int offsetPointerInWords,
                                                        final byte readWordCount,
                                                        final UII uii) {
        StUhf.Result.ReadResult rslt = null;
        final ToE executor = getExecutor(Function.ReadDataByUii);
        try {


            final PayloadBuilder pld = new PayloadBuilder();
            pld.withReadByUii(apwd.getBytes(), bank.getByte(), offsetPointerInWords, readWordCount, uii.getBytes());
            final Response acknowledge = executor.send(mIsCrcEnabled, pld);
            if (acknowledge == null) {
                rslt = null;
            } else {
                final byte[] plds = acknowledge.getPayload();
                boolean isOk = acknowledge.getStatus().isOk();
                if (isOk) {


                    byte[] data;
                    if (readWordCount == 0) {
                        // the data follows a 2-byte length prefix
                        data = new byte[plds.length - 2];
                        // With readWordCount 0 and a 10-byte payload, the 8 bytes from index 2 are
                        // returned; the prefix value is not read, so the size comes from the
                        // payload length alone.
                        for (int i = 0; i < data.length; i++) {
                            data[i] = plds[i + 2];
                        }
                    } else {
                        // Otherwise exactly readWordCount words are copied from index 0, so 4
                        // words give 8 bytes and any extra payload bytes are ignored.
                        data = new byte[readWordCount * 2];
                        for (int i = 0; i < data.length; i++) {
                            data[i] = plds[i];
                        }
                    }

                    rslt = buildReadResult(isOk, null, uii, data);

                } else {

                    Integer ec = null;
                    // The error code is taken only when status flag 0 is set, as the unsigned
                    // first payload byte, so 0xA3 becomes 163; otherwise it stays null.
                    if (acknowledge.getStatus().isFlagSet(0)) {
                        ec = 0xff & plds[0];
                    }

                    rslt = buildReadResult(isOk, ec, null, null);
                }

            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }

    /**
     * Success gives a written count of 1 and failure 0, and both carry the caller's uii. Here the
     * error code defaults to 0 instead of null and is read only when flag 0 is set and the payload
     * is not empty.
     */
    @Override
    public synchronized Result.WriteResult writeWordDataByUii(final AccessPassword apwd,
                                                              final Bank bank,
                                                              final int offsetPointerInWords,
                                                              final byte[] wordData,
                                                              final UII uii) {

        StUhf.Result.WriteResult rslt = null;
        final ToE executor = getExecutor(Function.WriteWordDataByUii);
        try {
            PayloadBuilder pld;
            Response acknowledge;

            {
                pld = new PayloadBuilder().withWriteData(apwd.getBytes(), bank.getByte(), offsetPointerInWords, wordData, uii.getBytes());
                acknowledge = executor.send(mIsCrcEnabled, pld);
                if (acknowledge == null) {
                    rslt = null;
                } else {
                    byte[] bp = acknowledge.getPayload();

                    if (acknowledge.getStatus().isOk()) {
                        // The count is fixed at 1 and does not depend on the length of wordData.
                        rslt = buildWriteResult(true, null, 1, uii);
                    } else {
                        int errorCode = 0;
                        if (acknowledge.getStatus().isFlagSet(0)) {
                            if (bp.length > 0) {
                                errorCode = 0xff & bp[0];
                            }
                        }
                        rslt = buildWriteResult(false, errorCode, 0, uii);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }

    /**
     * Both outcomes carry the caller's uii; on failure the error code follows the same flag 0 rule
     * as readDataByUii.
     */
    @Override
    public synchronized Result.EraseResult eraseDataByUii(final AccessPassword apwd,
                                                          final Bank bank,
                                                          final int offsetPointerInWords,
                                                          final byte wordCount,
                                                          final UII uii) {
        StUhf.Result.EraseResult rslt = null;
        final ToE executor = getExecutor(Function.EraseDataByUii);
        try {


            {

                final PayloadBuilder pld = new PayloadBuilder().withEraseByUii(apwd.getBytes(), bank.getByte(), offsetPointerInWords, wordCount, uii.getBytes());
                final Response acknowledge = executor.send(mIsCrcEnabled, pld);
                if (acknowledge == null) {
                    rslt = null;
                } else {
                    final boolean isOk = acknowledge.getStatus().isOk();
                    if (isOk) {
                        {

                            rslt = buildEraseResult(isOk, null, uii);

                        }
                    } else {
                        Integer ec = null;
                        if (acknowledge.getStatus().isFlagSet(0)) {
                            ec = 0xff & acknowledge.getPayload()[0];

                        }
                        rslt = buildEraseResult(isOk, ec, uii);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }

    /**
     * Sends the access password, the lock parameter bytes and the uii; the result is built as in
     * eraseDataByUii, with an error code only when flag 0 is set.
     */
    @Override
    public synchronized Result.LockResult lockMemByUii(final AccessPassword apwd, final LockParameter lockdata, final UII uii) {

        Result.LockResult rslt = null;
        final ToE executor = getExecutor(Function.LockMemByUii);
        try {


            {
                final PayloadBuilder pld = new PayloadBuilder().withLock(apwd.getBytes(), lockdata.getBytes(), uii.getBytes());
                final Response acknowledge = executor.send(mIsCrcEnabled, pld);
                if (acknowledge == null) {
                    rslt = null;
                } else {
                    final boolean isOk = acknowledge.getStatus().isOk();
                    if (isOk) {
                        rslt = buildLockResult(isOk, null, uii);
                    } else {
                        Integer ec = null;
                        if (acknowledge.getStatus().isFlagSet(0)) {
                            ec = 0xff & acknowledge.getPayload()[0];
                        }
                        rslt = buildLockResult(isOk, ec, uii);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }

    /**
     * Only the kill password and the uii are sent; success and failure are reported as in
     * lockMemByUii.
     */
    @Override
    public synchronized Result.KillResult killTagByUii(final KillPassword killPwd, final UII uii) {
        Result.KillResult rslt = null;
        final ToE executor = getExecutor(Function.KillTagByUii);
        try {

            {
                final PayloadBuilder pld = new PayloadBuilder().withKill(killPwd.getBytes(), uii.getBytes());
                final Response acknowledge = executor.send(mIsCrcEnabled, pld);
                if (acknowledge == null) {
                    rslt = null;
                } else {
                    final boolean isOk = acknowledge.getStatus().isOk();
                    if (isOk) {
                        rslt = buildKillResult(isOk, null, uii);
                    } else {
                        Integer ec = null;
                        if (acknowledge.getStatus().isFlagSet(0)) {
                            ec = 0xff & acknowledge.getPayload()[0];
                        }
                        rslt = buildKillResult(isOk, ec, uii);
                    }
                }
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }



    /**
     * Returns a UII parsed from payload offset 0 only when the status is OK and flag 0 is clear. A
     * set flag 0, a refused or missing reply, or a payload that UII rejects all give null.
     */
    @Override
    public synchronized UII inventorySingleStep() {
        UII uii = null;
        final ToE executor = getExecutor(Function.InventorySingleStep);
        try {
            {
                Response acknowledge = executor.send(mIsCrcEnabled);
                if (acknowledge != null && acknowledge.getStatus().isOk()) {
                    if (!(acknowledge.getStatus().isFlagSet(0))) {
                        // This inner catch keeps a parse failure local, so uii stays null and
                        // nothing reaches the outer handlers.
                        try {
                            uii = UII.getNewInstanceByBytes(acknowledge.getPayload(), 0);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    } else {
                        uii = null;
                    }
                } else {
                    uii = null;
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return uii;
    }

    /**
     * No UII is given here, so on success the tag's UII is parsed from the reply bytes that follow
     * the data.
     */
    @Override
    public synchronized Result.ReadResult readDataFromSingleTag(final AccessPassword apwd, final Bank bank, final int offsetPointerInWords, final byte readWordCount) {
        StUhf.Result.ReadResult rslt = null;
        final ToE executor = getExecutor(Function.ReadDataFromSingleTag);
        try {

            {
                final PayloadBuilder pld = new PayloadBuilder().withReadFromSingleTag(apwd.getBytes(), bank.getByte(), offsetPointerInWords, readWordCount);
                final Response acknowledge = executor.send(mIsCrcEnabled, pld);
                if (acknowledge == null) {
                    rslt = null;
                } else {
                    final byte[] plds = acknowledge.getPayload();
                    boolean isOk = acknowledge.getStatus().isOk();
                    if (isOk) {

                        final UII uii;
                        final byte[] data;
                        if (readWordCount == 0) {
                            // big-endian 2-byte data length, then the data, then the UII
                            int dl = plds[1] & 0xff;
                            dl += (plds[0] & 0xff) << 8;
                            // For a payload starting 0x00 0x04, dl is 4, the data is plds[2] to
                            // plds[5] and the UII starts at index 6.
                            data = new byte[dl];
                            for (int i = 0; i < data.length; i++) {
                                data[i] = plds[i + 2];
                            }
                            uii = UII.getNewInstanceByBytes(plds, data.length + 2);
                        } else {
                            // With a fixed count the data starts at index 0, so 3 words give 6
                            // data bytes and the UII starts at index 6.
                            data = new byte[readWordCount * 2];
                            for (int i = 0; i < data.length; i++) {
                                data[i] = plds[i];
                            }

                            uii = UII.getNewInstanceByBytes(plds, data.length);
                        }


                        rslt = buildReadResult(isOk, null, uii, data);

                    } else {

                        Integer ec = null;
                        if (acknowledge.getStatus().isFlagSet(0)) {
                            ec = 0xff & plds[0];
                        }

                        rslt = buildReadResult(isOk, ec, null, null);
                    }

                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }

    /**
     * A successful reply carries the written tag's UII from payload offset 0. On failure no UII is
     * returned, and the error code stays null unless flag 0 is set and the payload is not empty.
     */
    @Override
    public synchronized Result.WriteResult writeWordDataToSingleTag(final AccessPassword apwd, final Bank bank, final int offsetPointerInWords, final byte[] wordData) {
        StUhf.Result.WriteResult rslt = null;
        final ToE executor = getExecutor(Function.WriteWordDataToSingleTag);
        try {

            Response acknowledge;

            {
                final PayloadBuilder pld = new PayloadBuilder().withData(apwd.getBytes(), bank.getByte(), offsetPointerInWords, wordData);
                acknowledge = executor.send(mIsCrcEnabled, pld);
                if (acknowledge == null) {
                    rslt = null;
                } else {
                    byte[] bp = acknowledge.getPayload();
                    if (acknowledge.getStatus().isOk()) {
                        UII uii = UII.getNewInstanceByBytes(bp, 0);
                        rslt = buildWriteResult(true, null, 1, uii);
                    } else {
                        Integer errorCode = null;
                        if (acknowledge.getStatus().isFlagSet(0)) {
                            if (bp.length > 0) {
                                errorCode = 0xff & bp[0];
                            }
                        }
                        rslt = buildWriteResult(false, errorCode, 0, null);
                    }
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }


    /**
     * Looks up the transaction for op and calls throwUnsupportedFunctionException when none is
     * registered, before anything is sent. Being final, subclasses cannot change this lookup.
     */
    protected final ToE getExecutor(Function op) {
        final ToE executor = executors.get(op);
        if (executor == null) {
            throwUnsupportedFunctionException();
        }
        return executor;
    }
}
