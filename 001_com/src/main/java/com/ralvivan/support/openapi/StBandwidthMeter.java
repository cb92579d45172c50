package com.ralvivan.support.openapi;

import com.ralvivan.support.bandwidth.BandwidthTester;

/**
 * Bandwidth measuring module; the measurement runs on its own thread started by
 * {@link #START(IHandlerLikeNotify, String)}.
 */
public class StBandwidthMeter {

    /**
     * The public DEFAULT_* values only seed the private settings below; changing them at run time
     * is not possible, only the setters change what START uses.
     */
    public static final int DEFAULT_THREAD_COUNT = 20;
    public static final int DEFAULT_THREAD_BUFFER = 5555;
    public static final int DEFAULT_CONNECT_TIMEOUT_COUNT = 10;
    public static final int DEFAULT_MAXIMUM_TIMEOUT = 10;
    public static final int DEFAULT_HTTP_TIMEOUT = 10000;
    public static final int DEFAULT_SOCKET_TIMEOUT = 10000;

    /**
     * Unlike the other settings, EVA_LEAP is public, and START does not hand it to the tester.
     */
    public static int EVA_LEAP = 5;
    /**
     * These settings are static and are read only when START builds a new tester, so CONFIG and
     * the SET_* calls affect the next START, never a run already in progress.
     */
    private static int THREAD_COUNT = DEFAULT_THREAD_COUNT;
    private static int THREAD_BUFFER = DEFAULT_THREAD_BUFFER;
    private static int TIMEOUT = DEFAULT_MAXIMUM_TIMEOUT;
    private static int CONNECT_TIMEOUT = DEFAULT_CONNECT_TIMEOUT_COUNT;
    private static int HTTP_TIMEOUT = DEFAULT_HTTP_TIMEOUT;
    private static int SOCKET_TIMEOUT = DEFAULT_SOCKET_TIMEOUT;

    private static BandwidthTester management;

    /**
     * You can set thread count and byte count of the measuring threads
     *
     * @param threadCount  number of threads
     * @param threadBuffer buffer of each thread
     */
    public static void CONFIG(int threadCount, int threadBuffer) {
        THREAD_COUNT = threadCount;
        THREAD_BUFFER = threadBuffer;
    }

    /**
     * You can set maximum timeout count of the measurement
     *
     * @param stopTimeout maximum timeout
     */
    public static void SET_TIMEOUT(int stopTimeout) {
        TIMEOUT = stopTimeout;
    }

    /**
     * @param count         number of times for connecting
     * @param httpTimeout   connection timeout until connection is established (unit : millisecond)
     * @param socketTimeout socket timeout until connection is established (unit : millisecond : default is 10000)
     */
    public static void SET_CONNECT_TIMEOUT(int count, int httpTimeout, int socketTimeout) {
        CONNECT_TIMEOUT = count;
        HTTP_TIMEOUT = httpTimeout;
        SOCKET_TIMEOUT = socketTimeout;
    }

    /**
     * This method devotes to set the evaluating times for testing the
     * bandwidth.
     *
     * @param leap evaluating times
     */
    public static void SET_EVALUATION_LEAP(int leap) {
        EVA_LEAP = leap;
    }

    public static void START(IHandlerLikeNotify rcver, String server) {
        // A new tester is built only when none exists yet or the shared BandwidthTester.stopped
        // flag is set; otherwise the caller gets the (170, 4, 1) notify instead of a second run.
        if ((management == null) || (BandwidthTester.stopped)) {
            // With a null receiver nothing is started and nothing is reported.
            if (rcver != null) {
                management = new BandwidthTester(rcver, server);
                management.setWorkerConfig(THREAD_COUNT, THREAD_BUFFER);
                management.setTimeouts(TIMEOUT, CONNECT_TIMEOUT, HTTP_TIMEOUT, SOCKET_TIMEOUT);
                management.setPriority(Thread.MAX_PRIORITY);
                management.start();
                // The (170, 1, 1) notify is sent after start(), so the measuring thread may
                // already be running when the receiver sees it.
                rcver.onNotify(170, 1, 1, null);
            }
        } else {
            if (rcver != null)
                rcver.onNotify(170, 4, 1, null);
        }
    }

    public static void STOP(IHandlerLikeNotify rcver) {
        // STOP only asks the running tester to cancel; with nothing running it answers (170, 4,
        // 2), or stays silent for a null receiver.
        if ((management != null) && (!BandwidthTester.stopped)) {
            management.cancel();
        } else {
            if (rcver != null)
                rcver.onNotify(170, 4, 2, null);
        }
    }

}
