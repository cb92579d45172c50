/*
 * Exposes laser ranging as a public singleton that forwards each call to the shared
 * LaserRangingWorker. It also defines RangeInfo, the distance and quality result that the measure
 * methods return.
 */
package com.ralvivan.support.openapi;

import com.ralvivan.iot.support.ranging.LaserRangingWorker;

public class LaserRangingModelC {

    private static LaserRangingModelC Singlton = null;
    /**
     * Taken from the worker's own getInstance(), so this facade and any direct caller use the same
     * worker.
     */
    private LaserRangingWorker worker = LaserRangingWorker.getInstance();

    public static LaserRangingModelC getInstance() {
        if (Singlton == null) {
            Singlton = new LaserRangingModelC();
        }
        return Singlton;
    }

    private LaserRangingModelC() {
    }


    /**
     * 初始化
     */
    public synchronized boolean init() {
        // Returns true at once if already initialized, and false when the barcode hardware has
        // holders or the transceiver fails to start.
        return worker.init();
    }


    /**
     * 反初始化
     */
    public synchronized void uninit() {
        worker.uninit();
    }

    /**
     * 打开激光
     */
    public boolean openLaser() {
        return worker.openLaser();
    }


    /**
     * 关闭激光
     */
    public boolean closeLaser() {
        return worker.closeLaser();
    }

    /**
     * 自动测量
     */
    public RangeInfo startAutoMeasure() {
        // Returns null when no reply arrives within four seconds or when the reply fails the
        // worker's checks.
        return worker.startAutoMeasure();
    }


    /**
     * 慢速测量
     */
    public RangeInfo startSlowMeasure() {
        return worker.startSlowMeasure();
    }


    /**
     * 快速测量
     */
    public RangeInfo startFastMeasure() {
        return worker.startFastMeasure();
    }


    public static class RangeInfo {

        /**
         * Already scaled by the worker: the raw reading divided by 1000, so 1500 becomes 1.5.
         */
        private float distance;
        private int quality;

        public RangeInfo(float distance, int quality) {
            this.distance = distance;
            this.quality = quality;
        }

        public float getDistance() {
            return distance;
        }

        public int getQuality() {
            return quality;
        }
    }
}
