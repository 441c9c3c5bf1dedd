/*
 * Starts with no match: both flags false and both axes -1.
 */
package com.eltalix.datachord.graphing;

/** Which axes of another window match a moved crosshair's axes, and the new positions there. */
public class MatchState {
    public boolean xMatch = false;
    public boolean yMatch = false;
    public int xMatchAxis = -1;
    public int yMatchAxis = -1;
    public double newX = 0.0;
    public double newY = 0.0;
}
