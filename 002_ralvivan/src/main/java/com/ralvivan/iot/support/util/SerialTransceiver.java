/*
 * Owns one serial port. startWork opens it through SerialPort, turns open failures into
 * IOException, and starts a reader thread. send writes through the stream startWork created, and
 * stopWork stops and joins the thread before closing the descriptor. The thread waits in select
 * for at most gapMs, so stopWork is noticed within about one gap, and each chunk read goes to the
 * current listener on that thread. listener, out and working are volatile because the reader
 * thread and callers of send read them without the object's lock.
 */
package com.ralvivan.iot.support.util;

import com.ralvivan.support.util.SerialPort;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A module's serial port: startWork opens it and starts a reader thread that hands each chunk it
 * reads to the listener; stopWork ends that thread and closes the port. Failures reach the caller
 * as IOException.
 */
public final class SerialTransceiver {

    public interface DataListener {
        void onDataReceived(byte[] data);
    }

    private final long gapMs;
    private final String port;
    private final int baudRate;
    /**
     * May be replaced while the port is running. The reader copies it into a local once per chunk.
     */
    private volatile DataListener listener;
    private FileDescriptor fd;
    private volatile FileOutputStream out;
    private Thread reader;
    private volatile boolean working;

    /**
     * @param gapMs    how long the reader waits for data before it looks again whether to stop
     * @param port     e.g. /dev/ttyS1
     * @param baudRate e.g. 115200
     */
    public static SerialTransceiver create(long gapMs, String port, int baudRate) {
        return new SerialTransceiver(gapMs, port, baudRate);
    }

    private SerialTransceiver(long gapMs, String port, int baudRate) {
        this.gapMs = gapMs;
        this.port = port;
        this.baudRate = baudRate;
    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    public synchronized void startWork() throws IOException {
        // A second start while running is ignored, keeping one reader per port.
        if (working) {
            return;
        }
        final int rawFd;
        try {
            fd = SerialPort.open(port, baudRate, SerialPort.NativeFunctions.Open.O_RDWR | SerialPort.NativeFunctions.Open.O_NOCTTY);
            rawFd = SerialPort.NativeFunctions.xPeekFdFromCorrespondingFileDescriptor(fd);
        } catch (RuntimeException e) {
            throw new IOException("cannot open " + port, e);
        } catch (LinkageError e) {
            throw new IOException("cannot open " + port, e);
        }
        final FileInputStream in = new FileInputStream(fd);
        out = new FileOutputStream(fd);
        // working is set before the thread starts; otherwise its loop would exit at once.
        working = true;
        reader = new Thread("SerialTransceiver " + port) {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    while (working) {
                        // select takes gapMs as seconds plus microseconds, so 1500 ms becomes 1 s
                        // and 500000 µs.
                        int ready = SerialPort.NativeFunctions.select(new int[]{rawFd}, null, null,
                                gapMs / 1000, (gapMs % 1000) * 1000, new int[4][]);
                        // A negative result ends the thread. A result of 0 is a timeout that only
                        // rechecks working.
                        if (ready < 0) {
                            return;
                        }
                        if (ready == 0) {
                            continue;
                        }
                        int n = in.read(buffer);
                        if (n < 0) {
                            return;
                        }
                        DataListener l = listener;
                        // working is rechecked, so a chunk read after stopWork cleared it is
                        // dropped instead of delivered.
                        if (l != null && working) {
                            // copyOf hands the listener its own array of exactly n bytes, because
                            // buffer is reused on the next round.
                            l.onDataReceived(Arrays.copyOf(buffer, n));
                        }
                    }
                } catch (IOException e) {
                    // the device went away: the reader ends, stopWork still closes the port
                }
            }
        };
        reader.start();
    }

    /** Ends the reader thread and closes the port; does nothing when not working. */
    public synchronized void stopWork() {
        // Clearing working lets the thread leave its loop within one select gap. Clearing out
        // makes send fail with IOException from here on.
        working = false;
        out = null;
        if (reader != null) {
            boolean interrupted = false;
            // The currentThread check lets a listener call stopWork on the reader thread without
            // waiting forever on itself. An interrupt during the join is remembered, the wait goes
            // on, and the flag is restored afterwards.
            while (reader.isAlive() && reader != Thread.currentThread()) {
                try {
                    reader.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            reader = null;
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        // When stopWork runs on another thread, the descriptor is closed only after the reader has
        // ended.
        if (fd != null) {
            SerialPort.close(fd);
            fd = null;
        }
    }

    public void send(byte[] data) throws IOException {
        // out is read once into a local, so a concurrent stopWork cannot set it to null between
        // the check and the write.
        FileOutputStream o = out;
        if (o == null) {
            throw new IOException(port + " is not open");
        }
        o.write(data);
    }
}
