/*
 * On each tick, turns the tester's shared byte total into current, average, peak and evaluated
 * speeds, hands them to the listener in a BandwidthMeterKit, and ends the test on timeout, stop or
 * too many worker errors. The evaluated speed comes from a ring of the last sampleWindow current
 * speeds. reset() must run before each scheduling so the reference time and thread count match the
 * new run.
 */
package com.ralvivan.support.bandwidth;

import com.ralvivan.support.openapi.BandwidthMeterKit;

import java.util.TimerTask;

public class SpeedSampler extends TimerTask {
    private int threadCount;
    private long lastBytes;
    private long lastTime;
    private int sampleIndex;
    protected static int sampleWindow = 5;
    private float[] samples;
    private BandwidthMeterKit meter;
    
    public SpeedSampler() {
        lastBytes = 0;
        lastTime = -1;
        threadCount = BandwidthTester.getThreadCount();
        meter = new BandwidthMeterKit();
        sampleIndex = 0;
        samples = new float[sampleWindow];
    }
    
    public void reset() {
        threadCount = BandwidthTester.getThreadCount();
        lastBytes = 0;
        sampleIndex = 0;
        meter.reset();
        lastTime = BandwidthTester.startTime;
        for (int i = 0; i < sampleWindow; i++) {
            samples[i] = -1;
        }
    }
    
    @Override
    public void run() {
        long length = BandwidthTester.getTotalBytes();
        long currentTime = System.currentTimeMillis();
        // Long arithmetic gives whole bytes per millisecond times 1000: 600000 new bytes over 500
        // ms give 1200 * 1000 = 1200000 bytes per second.
        BandwidthTester.currentSpeed = (length - lastBytes) / (currentTime - lastTime) * 1000;
        BandwidthTester.averageSpeed = length / (currentTime - BandwidthTester.startTime) * 1000;
        
        if (BandwidthTester.peakSpeed < BandwidthTester.currentSpeed)
            BandwidthTester.peakSpeed = BandwidthTester.currentSpeed;
        
        if (BandwidthTester.peakSpeed < BandwidthTester.averageSpeed)
            BandwidthTester.peakSpeed = BandwidthTester.averageSpeed;
        
        samples[sampleIndex % sampleWindow] = BandwidthTester.currentSpeed;
        // Fits only once the ring is full, from the tick where sampleIndex reaches sampleWindow,
        // which is also the only tick that sends the notification below.
        if (sampleIndex > sampleWindow - 1 && samples[sampleIndex % sampleWindow] > -0.5f) {
            float x = 0, y = 0, x2 = 0, xy = 0;
            float slope = 0;
            
            if (sampleIndex == sampleWindow) {
                BandwidthTester.listener.onNotify(170, 1, 3, null);
            }
            
            // least-squares fit over the sample window, oldest sample first
            for (int i = 0; i < sampleWindow; i++) {
                x += i + 1;
                x2 += (i + 1) * (i + 1);
                // Index sampleIndex + i + 1 walks the ring oldest first: with window 5 and
                // sampleIndex 7 the newest sample sits at slot 2, and the order is 3, 4, 0, 1, 2.
                y += samples[(sampleIndex + i + 1) % sampleWindow];
                xy += (i + 1) * samples[(sampleIndex + i + 1) % sampleWindow];
            }
            x /= sampleWindow;
            y /= sampleWindow;
            slope = (xy - sampleWindow * x * y) / (x2 - sampleWindow * x * x);
            
            // The evaluated speed only rises: it becomes the largest of itself, the window mean y
            // and the overall average.
            if (BandwidthTester.evaluatedSpeed < y)
                BandwidthTester.evaluatedSpeed = y;
            if (BandwidthTester.evaluatedSpeed < BandwidthTester.averageSpeed)
                BandwidthTester.evaluatedSpeed = BandwidthTester.averageSpeed;
        }
        meter.setCurrent(BandwidthTester.currentSpeed);
        meter.setAverage(BandwidthTester.averageSpeed);
        meter.setMaximum(BandwidthTester.peakSpeed);
        meter.setEvaluation(BandwidthTester.evaluatedSpeed);
        BandwidthTester.listener.onNotify(170, 1, 5, meter);
        
        // Timeout is checked first, so a run that reaches its time limit reports as timed out even
        // if the stop flag is already set; each ending cancels this task.
        if (currentTime - BandwidthTester.startTime >= BandwidthTester.timeoutSeconds * 1000) {
            meter.recheckEva();
            BandwidthTester.stopped = true;
            BandwidthTester.listener.onNotify(170, 3, 1, meter);
            this.cancel();
        }
        else if (BandwidthTester.stopped) {
            meter.recheckEva();
            BandwidthTester.listener.onNotify(170, 3, 3, meter);
            this.cancel();
        }
        else if (BandwidthTester.errorCount >= threadCount) {
            meter.recheckEva();
            BandwidthTester.stopped = true;
            BandwidthTester.listener.onNotify(170, 3, 2, meter);
            this.cancel();
        }
        else {
            // Reference values advance only on ticks that keep the test running.
            lastBytes = length;
            lastTime = currentTime;
            sampleIndex++;
        }
    }
}
