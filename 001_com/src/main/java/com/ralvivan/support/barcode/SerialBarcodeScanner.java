/*
 * Drives a serial barcode scanner: start() powers the module through a sysfs file and opens the
 * serial port with a reader thread, readBarcode() triggers a scan and waits for the thread to
 * deliver the code, and stopScan() and stop() turn scanning and power off again. The reader thread
 * and readBarcode meet on lock, with lastBarcode as the handed-over value. start() must succeed
 * before readBarcode can return anything but null.
 */
package com.ralvivan.support.barcode;

import android.util.Log;

import com.ralvivan.support.util.SerialPort;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class SerialBarcodeScanner implements BarcodeScanner {
    
    FileDescriptor serialFd;
    Thread readerThread;
    String lastBarcode;
    /**
     * Monitor for lastBarcode: the reader thread sets it and notifies here, and readBarcode waits
     * here.
     */
    Object lock = new Object();
    
    @Override
    public boolean start() throws InterruptedException {
        // Any reader from an earlier start is interrupted first and awaited: it leaves its loop
        // at the next interrupt check, up to one 3 s select timeout later, and closes its port.
        Thread readerThreadCopy = readerThread;
        if (readerThreadCopy != null) {
            readerThreadCopy.interrupt();
            readerThreadCopy.join();
        }
        try {
            String[] powerOn = new String[3];
            powerOn[0] = "sh";
            powerOn[1] = "-c";
            powerOn[2] = "echo on > /sys/devices/platform/scan_se955/power_status";
            // The sysfs write runs through a shell because the echo redirect is shell syntax; a
            // failure is only logged and the port is still opened.
            Runtime.getRuntime().exec(powerOn);
        }
        catch (IOException e) {
            Log.e("SerialPortService", "onCreate Error->" + e);
        }
        try {
            // Opens /dev/ttyHS1 at 9600 baud; if the open throws, false is returned and no reader
            // thread is started.
            serialFd = SerialPort.open("/dev/ttyHS1", 9600, 258);
            readerThread = new Thread() {
                @Override
                public void run() {
                    // The raw descriptor number is taken from serialFd for the native select,
                    // while the stream wraps the same FileDescriptor for reading.
                    int fd = SerialPort.NativeFunctions.xPeekFdFromCorrespondingFileDescriptor(serialFd);
                    FileInputStream serialFis = new FileInputStream(serialFd);
                    try {
                        while (!Thread.currentThread().isInterrupted()) {
                            int[] rfds = new int[]{fd};
                            int[][] outs = new int[4][];
                            // wait up to 3 seconds for data on the port
                            SerialPort.NativeFunctions.select(rfds, null, null, 3, 0, outs);
                            int available;
                            // A negative count ends the thread, and the finally block closes the
                            // port; zero means no data arrived within the wait, and the loop
                            // checks the interrupt again.
                            if ((available = serialFis.available()) < 0)
                                return;
                            else if (available == 0)
                                continue;
                            // The code comes over the slow line in several chunks: it is read once
                            // no byte has come for 100 ms.
                            int before;
                            do {
                                before = available;
                                Thread.sleep(100);
                            } while ((available = serialFis.available()) > before);
                            byte[] b = new byte[available];
                            serialFis.read(b, 0, available);
                            StringBuffer out = new StringBuffer();
                            for (int i = 0; i < b.length; i++) {
                                out.append(String.format("%02x ", b[i]));
                            }
                            // A read of a single zero byte is dropped rather than reported as a
                            // code.
                            if (!(b.length == 1 && b[0] == 0)) {
                                try {
                                    onBarcodeReceived(new String(b, 0, available));
                                }
                                catch (Exception e) {
                                    Log.e("BarcodeScanner", "cant convert bytes to String");
                                }
                            }
                        }
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    catch (InterruptedException e) {
                        // stop() or a new start() while a code was coming in
                    }
                    finally {
                        SerialPort.close(serialFd);
                    }
                }
            };
            readerThread.start();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    @Override
    public String readBarcode() throws InterruptedException {
        // Cleared before the trigger so a code from an earlier scan is never returned for this
        // one.
        lastBarcode = null;
        try {
            String[] scanOn = new String[3];
            scanOn[0] = "sh";
            scanOn[1] = "-c";
            scanOn[2] = "echo on > /sys/devices/platform/scan_se955/start_scan";
            Runtime.getRuntime().exec(scanOn);
        }
        catch (IOException e) {
            Log.e("SerialPortService", "onCreate Error->" + e);
        }
        
        synchronized (lock) {
            // Checked under the lock so a code that arrived between the trigger and this point is
            // returned at once instead of waiting for a notify that already happened; otherwise
            // the wait ends on the next code or after 3500 ms, and null means nothing came.
            if (lastBarcode == null) {
                lock.wait(3500);
            }
            else {
                return lastBarcode;
            }
            return lastBarcode;
        }
    }
    
    @Override
    public void stopScan() throws InterruptedException {
        try {
            String[] scanOff = new String[3];
            scanOff[0] = "sh";
            scanOff[1] = "-c";
            scanOff[2] = "echo off >/sys/devices/platform/scan_se955/start_scan";
            Runtime.getRuntime().exec(scanOff);
        }
        catch (IOException e) {
            Log.e("SerialPortService", "onDestroy Error->" + e);
        }
    }
    
    @Override
    public void stop() throws InterruptedException {
        // Only interrupts the reader without waiting: it closes the port itself when it leaves its
        // loop, and a later start() joins it.
        Thread readerThreadCopy = readerThread;
        if (readerThreadCopy != null)
            readerThreadCopy.interrupt();
        try {
            String[] powerOff = new String[3];
            powerOff[0] = "sh";
            powerOff[1] = "-c";
            powerOff[2] = "echo off > /sys/devices/platform/scan_se955/power_status";
            Runtime.getRuntime().exec(powerOff);
        }
        catch (IOException e) {
            Log.e("SerialPortService", "onDestroy Error->" + e);
        }
        
    }
    
    @Override
    public boolean isRunning() {
        Thread readerThreadCopy = readerThread;
        if (readerThreadCopy == null)
            return false;
        // A reader that stop() has interrupted but that is still finishing its current select
        // counts as not running.
        if (readerThreadCopy.isAlive()) {
            if (readerThreadCopy.isInterrupted())
                return false;
            else
                return true;
        }
        else
            return false;
    }
    
    private void onBarcodeReceived(String characters) {
        synchronized (lock) {
            lastBarcode = characters;
            lock.notifyAll();
        }
    }
}
