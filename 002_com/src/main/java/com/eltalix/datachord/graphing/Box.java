/*
 * Draws a selection rectangle on the graph's window with XOR painting, so each paint toggles it on
 * or off and shown records which. Callers send mode 0 to anchor, mode 1 for each drag point and
 * any other mode to finish. Every call erases the box first, so only mode 1 leaves one on screen.
 */
package com.eltalix.datachord.graphing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;

/**
 * The rubber-band box of a Graph: mode 0 anchors it at (x, y), mode 1 drags its far corner to
 * (x, y), mode 2 ends it. It is drawn in XOR on the graph's window, so drawing it again erases it.
 */
public class Box {
    final Graph graph;
    /**
     * Pixel corners: (x0, y0) is the anchor and (x1, y1) the moving corner.
     */
    int x0, y0, x1, y1;
    boolean shown = false;

    public Box(Graph graph) {
        this.graph = graph;
    }

    public void draw(int x, int y, int mode) {
        if (mode == 0) {
            erase();
            x0 = x1 = x;
            y0 = y1 = y;
        } else {
            erase();
            x1 = x;
            y1 = y;
            if (mode == 1) {
                paint();
            }
        }
    }

    void erase() {
        if (shown) {
            paint();
        }
    }

    void paint() {
        Graphics2D g2 = null;
        if (graph.linkedGraph != null) {
            g2 = graph.linkedGraph.getGraphics2D();
        } else {
            Component comp = graph.component;
            if (comp != null) {
                g2 = (Graphics2D) comp.getGraphics();
            }
        }
        // With no graphics from the linked window or the component nothing is drawn, and shown
        // stays as it was.
        if (g2 == null) {
            return;
        }
        g2.setXORMode(graph.getBackground());
        g2.setColor(Color.BLACK);
        g2.drawRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
        // The Graphics2D was obtained here, so it is disposed here.
        g2.dispose();
        shown = !shown;
    }
}
