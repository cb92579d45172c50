/*
 * Holds four speeds of one bandwidth test as floats. The setters store them unchanged, reset
 * returns all four to -1, and recheckEva closes the test by filling a missing evaluation from the
 * average.
 */
package com.ralvivan.support.openapi;

/**
 * The speeds of a bandwidth test in bytes per second, handed to the receiver of
 * {@link StBandwidthMeter} with each sample (170, 1, 5) and with the end (170, 3, x); -1 is "none
 * yet".
 */
public class BandwidthMeterKit {
    private float current, average, maximum, evaluation;

    public BandwidthMeterKit() {
        reset();
    }

    /**
     * Also run by the constructor, so a new kit reads -1 everywhere.
     */
    public void reset() {
        current = average = maximum = evaluation = -1;
    }

    /**
     * The end: an evaluation that is still -1 (the sample window never filled) takes the average.
     */
    public void recheckEva() {
        // A zero evaluation counts as set and is kept; only a negative one takes the average,
        // which may itself still be -1.
        if (evaluation < 0)
            evaluation = average;
    }

    public float getCurrent() {
        return current;
    }

    public void setCurrent(float current) {
        this.current = current;
    }

    public float getAverage() {
        return average;
    }

    public void setAverage(float average) {
        this.average = average;
    }

    public float getMaximum() {
        return maximum;
    }

    public void setMaximum(float maximum) {
        this.maximum = maximum;
    }

    public float getEvaluation() {
        return evaluation;
    }

    public void setEvaluation(float evaluation) {
        this.evaluation = evaluation;
    }
}
