/*
 * Measures download bandwidth from one URL: run() probes the URL once, then starts DownloadWorker
 * threads that each stream the same resource while a SpeedSampler on a Timer turns the shared byte
 * total into speeds every 500 ms and decides when the test ends. Counters, speeds, settings and
 * the stop flag are static, so workers, sampler and tester all read and write one shared set.
 * Settings must be applied before run(), and the listener receives progress, results and errors.
 */
package com.ralvivan.support.bandwidth;

import com.ralvivan.support.openapi.IHandlerLikeNotify;
import com.ralvivan.support.openapi.StBandwidthMeter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;

public class BandwidthTester extends Thread {
    private int bufferSize = 5555;
    private static int threadCount = 20;
    public static String url;
    
    protected static int timeoutSeconds = 10;
    protected static int connectFailLimit = 10;
    protected static int connectTimeout = 10 * 1000;
    protected static int readTimeout = 10 * 1000;
    /**
     * Shared stop flag: set by cancel(), by connection failures and by the sampler when the test
     * ends, and polled by each worker between reads.
     */
    public static boolean stopped;
    
    /**
     * During a test only the workers' addBytes calls change it; the synchronized method keeps
     * concurrent additions from being lost.
     */
    private static long totalBytes;
    
    protected static long startTime;
    protected static int errorCount;
    protected static int reservedCount;
    
    private DownloadWorker[] workers;
    
    protected static IHandlerLikeNotify listener;
    protected static float currentSpeed;
    protected static float peakSpeed;
    protected static float averageSpeed;
    protected static float evaluatedSpeed;
    
    private Timer timer;
    private SpeedSampler sampler;
    
    public BandwidthTester(IHandlerLikeNotify listener, String url) {
        this.listener = listener;
        this.url = url;
        // Must come before the sampler is built, because SpeedSampler sizes its sample array from
        // sampleWindow once, in its constructor; for values of 5 or less sampleWindow keeps its
        // current value.
        if (StBandwidthMeter.EVA_LEAP > 5)
            SpeedSampler.sampleWindow = StBandwidthMeter.EVA_LEAP;
        this.stopped = false;
        this.sampler = new SpeedSampler();
    }
    
    /**
     * SpeedSampler reads the thread count again when run() resets it, so a count set after
     * construction is both the number of workers and the error threshold the sampler compares
     * against.
     */
    public void setWorkerConfig(int count, int bufferSize) {
        this.threadCount = count;
        this.bufferSize = bufferSize;
    }
    
    public void setTimeouts(int overall, int connectTries, int connect, int read) {
        this.timeoutSeconds = overall;
        this.connectFailLimit = connectTries;
        this.connectTimeout = connect;
        this.readTimeout = read;
    }
    
    public void cancel() {
        this.stopped = true;
    }
    
    public void reportRunningWorkers() {
        if (workers != null) {
            for (int i = 0; i < workers.length; i++) {
                if (workers[i].isAlive()) {
                    System.out.println("[" + workers[i].getId() + "] still working");
                }
            }
        }
    }
    
    public static int getThreadCount() {
        return threadCount;
    }
    
    /**
     * Workers call this once their read loop has ended, so each worker stopped by the flag sends one
     * notification.
     */
    public static boolean notifyIfStopped(String detail) {
        if (stopped) {
            listener.onNotify(170, 2, 0, detail);
        }
        return stopped;
    }
    
    public static void onConnectFailure() {
        // The post-decrement compares the old value: with the default limit 10, calls one to
        // eleven see 10 down to 0 and pass, and the twelfth sees -1, which notifies the listener
        // and sets the stop flag.
        if (connectFailLimit-- < 0) {
            listener.onNotify(170, 4, 7, null);
            stopped = true;
        }
    }
    
    protected static long getTotalBytes() {
        return totalBytes;
    }
    
    protected static synchronized void addBytes(int perLength) {
        totalBytes += perLength;
    }
    
    protected static synchronized void incrementErrors() {
        errorCount++;
    }
    
    @Override
    public void run() {
        reportRunningWorkers();
        this.stopped = false;
        HttpURLConnection tmpConnection;
        try {
            // Probe request: only a 200 or 206 answer lets the test go on; any other code, or any
            // exception while connecting, stops the run and notifies the listener before any
            // worker starts.
            tmpConnection = (HttpURLConnection) new URL(url).openConnection();
            tmpConnection.setUseCaches(false);
            tmpConnection.setConnectTimeout(connectTimeout);
            tmpConnection.setReadTimeout(readTimeout);
            int responseCode = tmpConnection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode || HttpURLConnection.HTTP_PARTIAL == responseCode) {
                totalBytes = tmpConnection.getContentLength();
                tmpConnection.disconnect();
            }
            else {
                tmpConnection.disconnect();
                stopped = true;
                listener.onNotify(170, 4, 3, responseCode + "");
                return;
            }
        }
        catch (Exception e) {
            stopped = true;
            listener.onNotify(170, 4, 4, null);
            return;
        }
        try {
            workers = new DownloadWorker[BandwidthTester.threadCount];
            for (int i = 0; i < BandwidthTester.threadCount; i++) {
                workers[i] = new DownloadWorker(bufferSize);
                workers[i].setPriority(Thread.MAX_PRIORITY);
            }
            
            // Reset after the probe, since the probe stored the content length in totalBytes; -1
            // marks each value as not yet measured.
            totalBytes = -1;
            currentSpeed = -1;
            peakSpeed = -1;
            averageSpeed = -1;
            evaluatedSpeed = -1;
            errorCount = 0;
            // startTime must be set before sampler.reset(), which copies it as the sampler's first
            // reference time.
            startTime = System.currentTimeMillis();
            
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            listener.onNotify(170, 1, 2, null);
            timer = new Timer();
            sampler.reset();
            // First tick after 500 ms, then every 500 ms; the timer starts before the workers so
            // their earliest bytes fall into the first interval.
            timer.schedule(sampler, 500, 500);
            
            for (int i = 0; i < workers.length; i++) {
                workers[i].start();
            }
        }
        catch (Exception e) {
            stopped = true;
            listener.onNotify(170, 4, 5, null);
            return;
        }
    }
}
