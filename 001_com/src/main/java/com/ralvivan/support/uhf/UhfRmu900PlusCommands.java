package com.ralvivan.support.uhf;

import com.ralvivan.support.openapi.StUhf;
import com.ralvivan.support.uhf.RfidProtocol.Frame.CommandField.StUhfOpCode;
import com.ralvivan.support.uhf.RfidProtocol.Transaction.SyncTransaction.SizedTransaction.FastTransaction;

public final class UhfRmu900PlusCommands extends BaseUhfReader<FastTransaction> {
    static UhfRmu900PlusCommands moduleInstance;
    private static final String MODEL_NAME = "UhfRmu900Plus";

    /**
     * Builds a transaction for every function already in mSupportedFunctions. This constructor
     * adds none itself.
     */
    protected UhfRmu900PlusCommands() throws IllegalAccessException {
        super();
        // Replies of this module have a one-byte length field, unlike the tag module.
        commander.setFixedLength(true);

		/* 创建并关联各命令的func与opcode映射 */
        for (int i = 0; i < mSupportedFunctions.size(); i++) {
            StUhf.Function opCode = mSupportedFunctions.get(i);
            executors.put(opCode,
                    new FastTransaction(commander,
                            new RmuOpCodeResolver(opCode)));
        }
    }

    /**
     * Lazy shared instance, guarded by the class lock.
     */
    static synchronized UhfRmu900PlusCommands getModuleInstance()
            throws IllegalAccessException {
        if (moduleInstance == null) {
            moduleInstance = new UhfRmu900PlusCommands();
        }
        return moduleInstance;
    }

    /**
     * This module's opcode of each function. Replies are matched on it, so each is distinct and
     * within 0..0x7F. GetVersion has the same code in both modules: the probe of createInstance
     * sends it with the tag module's frame.
     */
    static int getRmuOpCode(StUhf.Function function) {
        switch (function) {
            case IsReady: return 0x00;
            case GetPower: return 0x01;
            case SetPower: return 0x02;
            case SetFrequency: return 0x03;
            case GetFrequency: return 0x04;
            case GetVersion: return 0x07;
            case StartInventorySingleTag: return 0x10;
            case StartInventoryWithAntiCollision: return 0x11;
            case StopOperation: return 0x12;
            case ReadDataByUii: return 0x13;
            case WriteWordDataByUii: return 0x14;
            case EraseDataByUii: return 0x15;
            case LockMemByUii: return 0x16;
            case KillTagByUii: return 0x17;
            case InventorySingleStep: return 0x18;
            case ReadDataFromSingleTag: return 0x19;
            case WriteWordDataToSingleTag: return 0x1A;
            default: throw new IllegalArgumentException(function.name());
        }
    }

    private final class RmuOpCodeResolver extends StUhfOpCode {
        public RmuOpCodeResolver(
                com.ralvivan.support.openapi.StUhf.Function function) {
            super(function);
        }

        @Override
        public int getCode() {
            return getRmuOpCode(function);
        }
    }

}
