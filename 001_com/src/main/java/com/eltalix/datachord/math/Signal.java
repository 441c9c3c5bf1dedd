/*
 * Mutable record of four public doubles given in constructor order (amplitude, phase, frequency,
 * decay), which any caller can change directly.
 */
package com.eltalix.datachord.math;

/** One spectral line: amplitude (peak height), phase (degrees), frequency and decay (full width), in points. */
public class Signal {
    public double amplitude;
    public double phase;
    public double frequency;
    public double decay;

    public Signal(double amplitude, double phase, double frequency, double decay) {
        this.amplitude = amplitude;
        this.phase = phase;
        this.frequency = frequency;
        this.decay = decay;
    }
}
