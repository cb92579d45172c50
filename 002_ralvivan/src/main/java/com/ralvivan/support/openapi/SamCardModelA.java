/*
 * Exposes the SAM card operations through one lazily created facade that forwards each call to the
 * shared SamCardWorker. Result carries a reply's success flag, payload and checksum. Call init
 * before resetSamCard.
 */
package com.ralvivan.support.openapi;

import com.ralvivan.iot.support.samcard.SamCardWorker;

public class SamCardModelA {

    private static SamCardModelA Singlton = null;
    private SamCardWorker worker;

    public static SamCardModelA getInstance() {
        if (Singlton == null) {
            Singlton = new SamCardModelA();
        }
        return Singlton;
    }

    private SamCardModelA() {
        worker = SamCardWorker.getInstance();
    }

    public boolean init() {
        return worker.init();
    }

    public void uninit() {
        worker.uninit();
    }

    public boolean isInited() {
        return worker.isInited();
    }

    public Result resetSamCard() {
        return worker.resetSamCard();
    }

    /**
     * Returns null when sending fails, and a failed Result when no valid reply arrives in time.
     */
    public Result requestAPDUCommand(byte[] data) {
        return worker.transmitApdu(data);
    }

    /**
     * crc holds the reply checksum only when it matched, and 0 otherwise.
     */
    public static class Result {
        private boolean isSuccess;
        private byte[] data;
        private byte crc;

        public Result(boolean isSuccess, byte[] data, byte crc) {
            this.isSuccess = isSuccess;
            this.data = data;
            this.crc = crc;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public byte[] getData() {
            return data;
        }

        public byte getCrc() {
            return crc;
        }
    }
}
