/*
 * One download stream of a bandwidth test: each worker opens its own connection to the shared URL
 * and adds every chunk it reads to the tester's shared byte total until the stream ends or the
 * stop flag is set.
 */
package com.ralvivan.support.bandwidth;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadWorker extends Thread {
    private int bufferSize;
    
    protected DownloadWorker(int bufferSize) {
        this.bufferSize = bufferSize;
    }
    
    private void reportError(int errorCode) {
        BandwidthTester.listener.onNotify(170, 4, errorCode, null);
    }
    
    @Override
    public void run() {
        HttpURLConnection tmpConnection = null;
        try {
            tmpConnection = (HttpURLConnection) new URL(BandwidthTester.url).openConnection();
            tmpConnection.setUseCaches(false);
            tmpConnection.setConnectTimeout(BandwidthTester.connectTimeout);
            tmpConnection.setReadTimeout(BandwidthTester.readTimeout);
            tmpConnection.setRequestProperty("Accept", "*/*");
            tmpConnection
                    .setRequestProperty("User-Agent",
                            "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)");
            int responseCode = tmpConnection.getResponseCode();
            // Only 200 and 206 are accepted; other codes and connection exceptions are reported to
            // the listener and end this worker without touching the counters.
            if (HttpURLConnection.HTTP_OK != responseCode && HttpURLConnection.HTTP_PARTIAL != responseCode) {
                reportError(6);
                return;
            }
        }
        catch (Exception e) {
            reportError(5);
            return;
        }
        try {
            int perLength = 0;
            byte[] buff = new byte[bufferSize];
            InputStream in = tmpConnection.getInputStream();
            perLength = in.read(buff);
            while (-1 != perLength) {
                BandwidthTester.addBytes(perLength);
                if (BandwidthTester.stopped) {
                    break;
                }
                try {
                    perLength = in.read(buff);
                }
                catch (Exception e) {
                    // perLength is 0 only after an earlier failed read, so a single failure just
                    // retries, and each further failure in a row counts toward the tester's
                    // connection-failure limit.
                    if (perLength == 0)
                        BandwidthTester.onConnectFailure();
                    perLength = 0;
                }
            }
            in.close();
            if (BandwidthTester.notifyIfStopped(null))
                return;
            // The stream ended without a stop: this counts as a worker error, and the sampler ends
            // the test once errors reach the thread count.
            BandwidthTester.incrementErrors();
        }
        catch (Exception e) {
            reportError(5);
            return;
        }
    }
}
