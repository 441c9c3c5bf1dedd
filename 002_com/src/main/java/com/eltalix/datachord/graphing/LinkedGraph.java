/*
 * Declares what a linked spectrum window supplies: its name, its Graph, its component and a direct
 * drawing context. Box draws its XOR rectangle through getGraphics2D, and LinkedGraphCmd and
 * LinkedGraphs look windows up and report them by name.
 */
package com.eltalix.datachord.graphing;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;

/** A window drawn through a Graph whose crosshairs can follow those of other windows. */
public interface LinkedGraph {
    /**
     * The name that "nv_win active" reports for the active window.
     */
    String getName();

    Graph getGraph();

    /** The pixel position of the graph's origin in its component. */
    Point getOrigin(boolean respectRotated);

    /** A Graphics2D to draw on the window directly; the caller disposes it. */
    Graphics2D getGraphics2D();

    Component getComponent();

    boolean isShowing();

    /** Restores the window's content in the pixel region x1,y1 to x2,y2 from its buffer. */
    void refreshRegion(Graphics2D g2, int x1, int y1, int x2, int y2);

    int getDisDim();

    boolean hasOffScreenBuffer();

    ArrayList getDataGenerators();
}
