/*
 * SwkImageCanvas calls processCrossHair with 0 on a press over the item, processCrossHairMotion on
 * each drag, and processCrossHair with 1 on the release.
 */
package com.welledex.swank.canvas;

import java.awt.event.MouseEvent;

/** A canvas item that takes the canvas's mouse events to move its crosshairs. */
public interface SwkCrossHairs {
    /** type 0 for a button press, 1 for a release. */
    void processCrossHair(MouseEvent mEvent, int type);

    void processCrossHairMotion(MouseEvent mEvent);

    byte getSpecState();

    void setSpecstate(int newValue);
}
