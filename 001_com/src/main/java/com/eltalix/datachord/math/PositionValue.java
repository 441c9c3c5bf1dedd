/*
 * Immutable pair of an integer position and a double value, both set once by the constructor and
 * only read afterwards.
 */
package com.eltalix.datachord.math;

/** A position (points) and the value found there. */
public class PositionValue {
    private final int position;
    private final double value;

    public PositionValue(int position, double value) {
        this.position = position;
        this.value = value;
    }

    public int getPosition() {
        return position;
    }

    public double getValue() {
        return value;
    }
}
