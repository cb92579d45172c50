package com.ralvivan.support.uhf;

import com.ralvivan.support.openapi.StUhf;
import com.ralvivan.support.uhf.RfidProtocol.Frame.CommandField.StUhfOpCode;
import com.ralvivan.support.uhf.RfidProtocol.Transaction.SyncTransaction.SizedTransaction.FastTransaction;

public final class UhfRmu900PlusCommands extends BaseUhfReader<FastTransaction> {
    static UhfRmu900PlusCommands instance3;
    private static final String MODEL_NAME = "UhfRmu900Plus";

    /**
     * Builds a transaction for every function already in mSupportedFunctions. This constructor
     * adds none itself.
     */
    protected UhfRmu900PlusCommands() throws IllegalAccessException {
        super();
        // Frames for this module carry a CRC, unlike the tag module.
        commander.setCrcEnabled(true);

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
    static synchronized UhfRmu900PlusCommands getInstance()
            throws IllegalAccessException {
        if (instance3 == null) {
            instance3 = new UhfRmu900PlusCommands();
        }
        return instance3;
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
