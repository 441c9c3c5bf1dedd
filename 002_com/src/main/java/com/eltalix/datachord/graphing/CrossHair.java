/*
 * Tracks and draws the crosshair lines of a Graph, and carries a mouse-driven crosshair move to
 * every linked graph whose axes match. The static draw method turns the mouse pixel into data
 * coordinates. It then picks which crosshair (index 0 or 1) and which axes move, using
 * getClosestCrossHair, getClosestCrossHair3B or getMovingCrosshairs. For each linked graph it
 * computes a MatchState with getMoveValues and writes the new positions with updateCrosshairs or
 * updateCrosshairs2. The selection lives on the Graph (iCrossX, iCrossY, xmove, ymove,
 * movingOneCrossHair, clickX, clickY), so a selecting call must come before the drag calls that
 * read it. Each instance keeps its position, the last drawn oldPosition, and a state and mode for
 * each axis.
 */
package com.eltalix.datachord.graphing;

import com.eltalix.datachord.cvspectra.SpectrumShape;
import com.welledex.swank.Widgets;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * CrossHair class, supports a Graph object
 * @see Graph
 */
public class CrossHair {

    /**
     * When true, draw and its helpers print trace lines to standard output.
     */
    static public boolean debug = false;
    /**
     * Read only on the XOR path of draw, where it also repaints linked SpectrumShape components
     * after their crosshairs are updated.
     */
    static public boolean redrawAlways = false;
    /**
     * Counts constructed instances; clone goes through the constructor, so copies are counted too.
     */
    static int nCrosses = 0;
    /**
     * Shared across calls: draw increments it once per call and sets it back to 0 at the start of
     * a call once it reaches the number of linked graphs.
     */
    static int nDrawn = 0;
    Graph graph = null;
    Color color = Color.black;
    /**
     * Data coordinates [x, y] of this crosshair as refresh last set them; refresh copies
     * oldPosition into it, and drawCrosshairs2 draws from it.
     */
    double [] position = new double[2];
    /**
     * Data x and y where drawCrossLinesW2 last drew each line. Erasing uses these values, either
     * by an XOR redraw or by refreshRegion, and so does refresh.
     */
    double [] oldPosition = new double[2];
    /**
     * Per-axis on flags: index 0 is the vertical line at an x value, index 1 the horizontal line
     * at a y value. An old line is erased only when its flag is true.
     */
    boolean[] states = {false, false};
    /**
     * Per-axis enable flags; a line for an axis is drawn, cleared or refreshed only while its mode
     * is true.
     */
    boolean[] modes = {true, true};
    public static boolean xOrMode = true;

    /**
     * Names of frames or windows whose SpectrumShape graphs receive crosshair moves; while the set
     * is empty, draw filters none of them.
     */
    static Set<String> activeSet = new HashSet<>();

    /**
     * Default BasicStroke (solid, width 1), shared by every instance for all crosshair lines.
     */
    static BasicStroke crossStroke = new BasicStroke();

    /**
     * <code>CrossHair<code/> constructor
     */
    public CrossHair(Graph graph) {
        nCrosses++;
        this.graph = graph;
    }

    /**
     * Copies the oldPosition, states and modes arrays, so the copy can change them without
     * touching this instance. position is not copied and starts at zeros, and the color reference
     * is shared.
     */
    public CrossHair clone() {
        CrossHair crossHair = new CrossHair(graph);
        crossHair.oldPosition = oldPosition.clone();
        crossHair.states = states.clone();
        crossHair.modes = modes.clone();
        crossHair.color = this.color;
        return crossHair;
    }

    /**
     * After this, draw again passes every linked SpectrumShape, because its filter applies only
     * while activeSet is non-empty.
     */
    public static void clearActive() {
        activeSet.clear();
    }

    /**
     * Once any name is added, draw skips a linked SpectrumShape whose enclosing frame or window
     * name is not in the set (subject to its nDrawn check).
     */
    public static void setActive(String name) {
        activeSet.add(name);
    }

    /**
     * Sets the x mode for this <code>CrossHair</code>
     * @see Graph
     * @param newMode The new Mode value for the x axis
     */
    public void setXMode(boolean newMode) {modes[0] = newMode;}

    /**
     * Sets the y mode for this <code>CrossHair</code>
     * @see Graph
     * @param newMode The new Mode value for the Y axis
     */
    public void setYMode(boolean newMode) {modes[1] = newMode;}


    /**
     * Get the X Mode
     * @return boolean
     */
    public boolean getXMode() {return modes[0];}

    /**
     * Get the Y Mode
     * @return boolean
     */
    public boolean getYMode() {return modes[1];}

    /**
     * Sets the State Value (0=x, 1=y) for this <code>CrossHair</code>
     * @param xy axis 0=x 1=y
     * @param state The new state value for the requested axis
     */
    public void setState(int xy, boolean state) {
        // Any index other than 0 or 1 is ignored without error.
        if (xy >=0 && xy <2)
            states[xy] = state;
    }

    /**
     * Get the state (0=x, 1=y) for this <code>CrossHair</code>
     * @param xy X=0, Y=1
     */
    public boolean getState(int xy) {
        // Any index other than 0 or 1 reads as false.
        boolean result = false;
        if (xy >=0 && xy <2)
            result = states[xy];
        return result;
    }

    /**
     * Sets the color of this <code>CrossHair</code>; null is ignored.
     * @param color The new Color value for this CrossHair.
     */
    public void setColor(Color color) {
        if (color != null)
            this.color = color;
    }

    /**
     * Static method to draw or move spectral crosshair(s)
     */
    public static synchronized Number[] draw(Graph graph, int x, int y, int jCross, int lock, int mouseType) {
        // Receives the data coordinates of the mouse pixel; later steps clamp it and may overwrite
        // it.
        double[] xy = new double[2];
        Point origin = graph.linkedGraph.getOrigin(true);
        graph.ITranslate(x, y, xy); // convert pixel x,y to data xy
        if (debug) {
            System.out.println(origin.x + " " + origin.y + "  x " +  x + " y " + y + " " + xy[0] + " " + xy[1]);
            System.out.println("jCross " + jCross + " lock " + lock + " mouseType " + mouseType);
        }

        // constrain x, y for case that mouse moves outside graph
        xy[0] = graph.constrainToRange(graph.activeView[0], xy[0]);
        xy[1] = graph.constrainToRange(graph.activeView[1], xy[1]);

        // This combination only selects. It converts both crosshairs' data positions to pixels and
        // returns the nearer one without moving anything, and the helper stores clickX and clickY
        // for later drag calls.
        if (mouseType == 1 && lock == 1 ) {  // get cross x and y position
            Point pt1 = new Point(0, 0);
            Point pt2 = new Point(0, 0);
            graph.Translate(graph.getCrossHairPos(0,0), graph.getCrossHairPos(0,1), pt1);
            graph.Translate(graph.getCrossHairPos(1,0), graph.getCrossHairPos(1,1), pt2);
            if (debug)
                System.out.println("return 1 1");
            return getClosestCrossHair(graph, x, y, pt1, pt2);
        }
        // For lock 2 or 4 the caller's jCross is forced as both the x and y crosshair index,
        // overriding any earlier selection.
        if (lock == 2 || lock == 4) {
            graph.iCrossX = jCross;
            graph.iCrossY = jCross;
        }
        if (debug)
            System.out.println("a iCrossX " + graph.iCrossX + " iCrossY " + graph.iCrossY);

        // Layout: [x crosshair index, its x data value, y crosshair index, its y data value]; -1
        // and null mean no crosshair on that axis.
        Number[] result = {-1, null, -1, null};
        // Neither axis has a selected crosshair, so nothing can move.
        if (graph.iCrossX < 0 && graph.iCrossY < 0) {
            if (debug)
                System.out.println("return no cross x y");
            return result;
        }

        // getMovingCrosshairs may rewrite xy in place, or fill result and ask for an early return
        // when the pointer is still within the jiggle range of the press point.
        if (mouseType == 1 && (lock == 0 || lock == 2) ) {
            // check for moving cross hairs only
            boolean returnNow = getMovingCrosshairs(graph, x, y, xy, lock, result);
            if (returnNow) {
                if (debug)
                    System.out.println("return returnNow");
                return result;
            }
        }
        // Considers only crosshair jCross, through getClosestCrossHair3B, and then enables
        // movement on each axis for which a crosshair index came back.
        if (mouseType == 3 && lock == 1) {
            if (debug)
                System.out.println("check close crosshairs 3 1");
            graph.movingOneCrossHair = true;
            graph.iCrossX = jCross;
            graph.iCrossY = jCross;
            Point pt1 = new Point(0, 0);
            Point pt2 = new Point(0, 0);
            graph.Translate(graph.getCrossHairPos(0, 0), graph.getCrossHairPos(0, 1), pt1);
            graph.Translate(graph.getCrossHairPos(1, 0), graph.getCrossHairPos(1, 1), pt2);
            result =  getClosestCrossHair3B(graph, x, y, pt1, pt2, jCross); //jCross should be active mouse button

            if (result[0].intValue() != -1) {
                graph.xmove = true;
            }
            if (result[2].intValue() != -1) {
                graph.ymove = true;
            }
            if (debug)
                System.out.println("c iCrossX " + graph.iCrossX + " iCrossY " + graph.iCrossY + " " + graph.xmove + " " + graph.ymove);
            return result;
        }
        // Lock 4 moves both axes of crosshair jCross with no distance test.
        if (lock == 4) {
            graph.movingOneCrossHair = true;
            graph.xmove = true;
            graph.ymove = true;
            graph.iCrossX = jCross;
            graph.iCrossY = jCross;
        }
        if (debug)
            System.out.println("b iCrossX " + graph.iCrossX + " iCrossY " + graph.iCrossY + " " + graph.xmove + " " + graph.ymove);

        // Builds the graphs to update: the source graph first, then every other linked graph that
        // has a Graph. When activeSet is non-empty, a SpectrumShape whose enclosing frame is not
        // listed is skipped, unless the counter i equals nDrawn.
        Collection<LinkedGraph> linkSet = LinkedGraphs.linkedGraphs.values();
        ArrayList<LinkedGraph> activeLinks = new ArrayList<>();
        activeLinks.add(graph.linkedGraph);
        int i = 0;
        if (nDrawn >= linkSet.size())
            nDrawn = 0;
        for (LinkedGraph linkedGraph : linkSet) {
            if (linkedGraph == null || linkedGraph.getGraph() == null ||
                    linkedGraph == graph.linkedGraph)
                continue;
            if (linkedGraph instanceof SpectrumShape) {
                Component comp = linkedGraph.getComponent();
                if (comp instanceof Container) {
                    Component frameOrWindow = Widgets.getFrameOrWindow((Container) comp);
                    if (!activeSet.isEmpty() && !activeSet.contains(frameOrWindow.getName()) && i != nDrawn)
                        continue;
                }
            }
            activeLinks.add(linkedGraph);
        }
        nDrawn++;
        try {
            for (LinkedGraph linkedGraph: activeLinks) {
                // Tells whether this graph's crosshairs follow the move on x and on y, which of
                // its own axes each maps to, and the value to store.
                MatchState match = getMoveValues(graph, linkedGraph, xy[0], xy[1]);
                if (!match.xMatch && !match.yMatch)
                    continue;
                if (debug) {
                    System.out.println("match x " + match.xMatch + " y " + match.yMatch);
                }
                // The source graph's XOR setting picks the path. XOR redraws only the changed
                // lines incrementally and flushes with Toolkit.sync. Otherwise the positions are
                // stored and every crosshair is redrawn, with SpectrumShape components repainted.
                if (graph.getXOrLocal()) {
                    updateCrosshairs(graph.iCrossX, graph.iCrossY, match, linkedGraph);
                    linkedGraph.getComponent();
                    if (redrawAlways && linkedGraph instanceof SpectrumShape) {
                        linkedGraph.getComponent().repaint();
                    }
                    Toolkit.getDefaultToolkit().sync();

                } else {
                    updateCrosshairs2(graph.iCrossX, graph.iCrossY, match, linkedGraph);
                    linkedGraph.getGraph().drawAllCrossHairs(linkedGraph);
                    if (linkedGraph instanceof SpectrumShape)
                        linkedGraph.getComponent().repaint();
                }
                // for symmetric crosshairs case, also check for XY cursor matches swapped.
                if (graph.getCrossHairSym()) {
                    // Swapping the axes mirrors the move onto the other crosshair. For example,
                    // moving crosshair 0 to x=3, y=7 then calls updateCrosshairs(1, 1) with axis 1
                    // set to 3 and axis 0 set to 7, placing crosshair 1 at x=7, y=3.
                    int hold = match.xMatchAxis;
                    match.xMatchAxis = match.yMatchAxis;
                    match.yMatchAxis = hold;
                    if (graph.iCrossX == 0 && graph.iCrossY == 0) {
                        updateCrosshairs(1, 1, match, linkedGraph);
                    } else if (graph.iCrossX == 1 && graph.iCrossY == 1) {
                        updateCrosshairs(0, 0, match, linkedGraph);
                    }
                }
            }
        } catch (Exception except) {
            except.printStackTrace();
        }
        // Reports the source graph's positions after the updates, which may be clamped or
        // unchanged when a value fell outside the active view.
        result[0] = graph.iCrossX;
        if (graph.iCrossX >= 0)
            result[1] = new Double(graph.getCrossHairPos(graph.iCrossX, 0));
        result[2] = graph.iCrossY;
        if (graph.iCrossY >= 0)
            result[3] = new Double(graph.getCrossHairPos(graph.iCrossY, 1));
        Toolkit.getDefaultToolkit().sync();
        return result;
    }

    /**
     * Handles a move after a selection, measured against the stored press pixel (clickX, clickY).
     * It returns true when result is filled and draw should return at once; otherwise it may only
     * adjust xy or the selected indices.
     */
    private static boolean getMovingCrosshairs(Graph graph, int x, int y, double[] xy, int lock, Number[] result) {
        // Pixel tolerance around the press point; the switch to a second crosshair below needs
        // twice this, 6 pixels.
        int jiggleRange = 3;
        boolean returnNow;
        double[] xyTemp = xy.clone();
        // xyTemp now holds the data coordinates of the press point, which the branches below copy
        // into xy.
        graph.ITranslate(graph.clickX, graph.clickY, xyTemp); // convert pixel x,y to data xy
        returnNow = false;
        // Both lines of crosshair 0 off. If lock is not 2 and the pointer is within 3 pixels of
        // the press on both axes, the current positions are reported unchanged; for example, a
        // press at (100,50) and a pointer at (102,48) returns true. Otherwise xy becomes the press
        // point.
        if (!graph.getCrossHairState(0, 0) && !graph.getCrossHairState(0, 1) ) {
            // cross hairs are off
            if (lock != 2 &&
                    Math.abs(graph.clickX - x) <= jiggleRange &&
                    Math.abs(graph.clickY - y) <= jiggleRange) {
                // haven't been dragged far enough to change the value
                result[0] = graph.iCrossX;
                if (graph.iCrossX >= 0)
                    result[1] = new Double(graph.getCrossHairPos(graph.iCrossX, 0));
                result[2] = graph.iCrossY;
                if (graph.iCrossY >= 0)
                    result[3] = new Double((graph.getCrossHairPos(graph.iCrossY, 1)));
                returnNow = true;
            } else {
                // have been clicked and dragged but outside jiggleRange
                graph.ITranslate(graph.clickX, graph.clickY, xyTemp); // convert pixel x,y to data xy
                xy[0] = xyTemp[0];
                xy[1] = xyTemp[1];
            }
        } else {
            // Cross hairs are on so move x or y value within jiggle range if on
            if (!graph.getCrossHairState(0, 0) && Math.abs(graph.clickX - x) > jiggleRange) {
                xy[0] = xyTemp[0];
            }
            if (!graph.getCrossHairState(0, 1)&& Math.abs(graph.clickY - y) > jiggleRange) {
                xy[1] = xyTemp[1];
            }
            // Crosshair 0 has its x line drawn, crosshair 1 does not, and y is either off in mode
            // or in the same one-drawn state. If the pointer has moved more than 6 pixels on
            // either axis (for example, a press at x=100 and a drag to x=107), the selection
            // switches to crosshair 1.
            if (!graph.movingOneCrossHair && graph.getCrossHairMode(0, "x") && graph.getCrossHairState(0, 0) && !graph.getCrossHairState(1, 0) &&
                    (!graph.getCrossHairMode(0, "y")  || graph.getCrossHairState(0, 1) && !graph.getCrossHairState(1, 1)) &&
                    (Math.abs(graph.clickX - x) > 2*jiggleRange || Math.abs(graph.clickY - y) > 2*jiggleRange)) {
                // case where 2nd x cross hair enabled but only 1 x cross hair drawn so second is drawn at interval
                graph.iCrossX = 1;
                graph.iCrossY = 1;
            }
        }
        return returnNow;
    }

    /**
     * Stores the new positions and marks the moved crosshair's lines as on, without drawing; the
     * caller redraws afterwards with drawAllCrossHairs. The x match sets state index 0 and the y
     * match index 1, whatever axis they mapped to.
     */
    private static void updateCrosshairs2(int iCrossX, int iCrossY, MatchState match, LinkedGraph linkedGraph) {
        Graph matchGraph = linkedGraph.getGraph();
        if (debug) {
            System.out.println("update " + match.xMatch + " " + iCrossX + " " + match.xMatchAxis + " " + match.newX);
            System.out.println("update " + match.yMatch + " " + iCrossY + " " + match.yMatchAxis + " " + match.newY);
        }
        if (match.xMatch && iCrossX >= 0) {
            matchGraph.setCrossHairPos(iCrossX, match.xMatchAxis, match.newX);
            matchGraph.getCrossHair(iCrossX).setState(0, true);
        }
        if (match.yMatch && iCrossY >= 0) {
            matchGraph.setCrossHairPos(iCrossY, match.yMatchAxis, match.newY);
            matchGraph.getCrossHair(iCrossY).setState(1, true);
        }
    }

    /**
     * Incremental update: stores the new positions, then for each matched axis erases the old line
     * and draws the new one. drawCrossLinesW2 records oldPosition, and the next call erases from
     * there.
     */
    private static void updateCrosshairs(int iCrossX, int iCrossY, MatchState match, LinkedGraph linkedGraph) {
        Graph matchGraph = linkedGraph.getGraph();
        // Used for clearing and then disposed; when it is null the positions are still stored but
        // nothing is drawn.
        Graphics2D g = linkedGraph.getGraphics2D();
        if (debug) {
            System.out.println("update " + match.xMatch + " " + iCrossX + " " + match.xMatchAxis + " " + match.newX);
            System.out.println("update " + match.yMatch + " " + iCrossY + " " + match.yMatchAxis + " " + match.newY);
        }

        if (match.xMatch && iCrossX >= 0) {
            matchGraph.setCrossHairPos(iCrossX, match.xMatchAxis, match.newX);
        }
        if (match.yMatch && iCrossY >= 0) {
            matchGraph.setCrossHairPos(iCrossY, match.yMatchAxis, match.newY);
        }

        if (g != null) {
            if (match.xMatch && iCrossX >= 0) {
                CrossHair crossHair = (CrossHair) matchGraph.crossHairs.get(iCrossX);
                if (debug) {
                    System.out.println("xcross " + iCrossX + " " + crossHair.position[0] + " " + crossHair.position[1]);
                }
                // Erases only a line that is currently on. In XOR mode, redrawing at oldPosition
                // cancels the earlier line, but where no line was drawn it would instead paint
                // one; the other mode restores the pixels from the offscreen buffer.
                if (crossHair.getState(match.xMatchAxis)) {
                    if (debug) {
                        System.out.println("xold " + crossHair.oldPosition[0] + " " + crossHair.oldPosition[1]);
                    }
                    if (matchGraph.getXOrLocal()) {
                        crossHair.drawCrossLinesW2(linkedGraph, crossHair.oldPosition[0], crossHair.oldPosition[1], match.xMatchAxis);
                    } else {
                        crossHair.clearCrossLinesW2(linkedGraph, g, matchGraph, crossHair.oldPosition[0], crossHair.oldPosition[1], match.xMatchAxis);
                    }
                }
                crossHair.drawCrossLinesW2(linkedGraph, crossHair.position[0], crossHair.position[1], match.xMatchAxis);
            }
            if (match.yMatch && iCrossY >= 0) {
                CrossHair crossHair = (CrossHair) matchGraph.crossHairs.get(iCrossY);
                if (debug) {
                    System.out.println("ycross " + iCrossY + " " + crossHair.position[0] + " " + crossHair.position[1]);
                }
                if (crossHair.getState(match.yMatchAxis)) {
                    if (debug)
                        System.out.println("yold " + crossHair.oldPosition[0] + " " + crossHair.oldPosition[1]);
                    if (matchGraph.getXOrLocal()) {
                        crossHair.drawCrossLinesW2(linkedGraph, crossHair.oldPosition[0], crossHair.oldPosition[1], match.yMatchAxis);
                    } else {
                        crossHair.clearCrossLinesW2(linkedGraph, g, matchGraph, crossHair.oldPosition[0], crossHair.oldPosition[1], match.yMatchAxis);
                    }
                }
                crossHair.drawCrossLinesW2(linkedGraph, crossHair.position[0], crossHair.position[1], match.yMatchAxis);
            }
            g.dispose();
        }
    }

    /**
     * Erases both lines of this crosshair at oldPosition by restoring the offscreen buffer, only
     * for axes whose state is on; position and state are left unchanged.
     */
    public void clearCrosshairs2(LinkedGraph linkedGraph) {
        Graph matchGraph = linkedGraph.getGraph();
        Graphics2D g = linkedGraph.getGraphics2D();
        if (g != null) {
            if (getState(0)) {
                clearCrossLinesW2(linkedGraph, g, matchGraph, oldPosition[0], oldPosition[1], 0);
            }
            if (getState(1)) {
                clearCrossLinesW2(linkedGraph, g, matchGraph, oldPosition[0], oldPosition[1], 1);
            }
            g.dispose();
        }
    }

    /**
     * Draws the lines that are on at position. The Graphics2D obtained here only serves as a null
     * check and is then disposed, because drawCrossLinesW2 obtains its own.
     */
    public void drawCrosshairs2(LinkedGraph linkedGraph) {
        Graphics2D g = linkedGraph.getGraphics2D();
        if (g != null) {
            if (getState(0)) {
                drawCrossLinesW2(linkedGraph, position[0], position[1], 0);
            }
            if (getState(1)) {
               drawCrossLinesW2(linkedGraph, position[0], position[1], 1);
            }
            g.dispose();
        }
    }

    /**
     * Starts newX and newY from matchGraph's current crosshair positions, so an axis that does not
     * match, or whose value is outside the target's view, keeps its old value.
     */
    private static MatchState getMoveValues (Graph graph, LinkedGraph linkedGraph, double px, double py) {
        Graph matchGraph = linkedGraph.getGraph();
        MatchState match = new MatchState();
        if (graph.iCrossX >= 0) {
            match.newX = matchGraph.getCrossHairPos(graph.iCrossX, 0);
        }
        if (graph.iCrossY >= 0) {
            match.newY = matchGraph.getCrossHairPos(graph.iCrossY, 1);
        }
        // getDisDim 1 sets x1d, and 0 sets y1d. These flags block matching by axis name on the
        // named axis and let a value be stored without the range check.
        boolean x1d = (linkedGraph.getDisDim() == 1);
        boolean y1d = (linkedGraph.getDisDim() == 0);

        // Use x y mode to determine which crosshair to move
        if (graph.xmove) {
            // x follows on the target's axis 0 for the same graph name, or for an equal axis-0
            // name unless x1d. Otherwise it tries the target's axis 1 when the source x-axis name
            // equals the target's y-axis name; for example, source axes (A, B) and target axes (B,
            // A) map x onto axis 1.
            match.xMatch = graph.name.equals(matchGraph.name) || (graph.getAxisName(0).equals(matchGraph.getAxisName(0)) && !x1d);
            if (match.xMatch) {
                match.xMatchAxis = 0;
                if (x1d || Graph.inRange(matchGraph.activeView[0], px)) {
                    match.newX = px;
                }
            } else {
                match.xMatch = graph.getAxisName(0).equals(matchGraph.getAxisName(1)) && !y1d;
                match.xMatchAxis = 1;
                if (match.xMatch && Graph.inRange(matchGraph.activeView[1], px)) {
                    match.newX = px;
                }
            }
        }
        if (graph.ymove) {
            // Operator precedence makes this name || (axisName && !y1d), the same grouping as the
            // x test above.
            match.yMatch = graph.name.equals(matchGraph.name) || graph.getAxisName(1).equals(matchGraph.getAxisName(1)) && !y1d;
            if (match.yMatch) {
                match.yMatchAxis = 1;
                if (y1d || Graph.inRange(matchGraph.activeView[1], py)) {
                    match.newY = py;
                }
            } else {
                match.yMatch = graph.getAxisName(1).equals(matchGraph.getAxisName(0)) && !x1d;
                match.yMatchAxis = 0;
                if (match.yMatch && Graph.inRange(matchGraph.activeView[0], py)) {
                    match.newY = py;
                }
            }
        }
        return match;
    }

    /**
     * Return closest cross hair for this <code>Graph</code>
     * @return closest cross hair for this Graph.
     */
    private static Number[] getClosestCrossHair(Graph graph,  int x, int y, Point pt1, Point pt2) {
        // A click within 10 pixels of a drawn line grabs that line.
        int clickRange = 10;
        Number[] result = {-1, null, -1, null};
        // Resets the whole selection on the Graph before the rules below rebuild it.
        graph.iCrossX = -1;
        graph.iCrossY = -1;
        graph.xmove = true;
        graph.ymove = true;
        graph.movingOneCrossHair = false;
        // MAX_VALUE stands for a line that is not drawn, so it never falls within clickRange and
        // loses every nearer-than comparison.
        int delta0x = Integer.MAX_VALUE;
        int delta1x = Integer.MAX_VALUE;
        int delta0y = Integer.MAX_VALUE;
        int delta1y = Integer.MAX_VALUE;
        int checkCrosshair = 0;
        // If x mode is on and no vertical line is drawn, x moves. Otherwise the distance to each
        // drawn vertical line is measured, and x is dropped when both are over 10 pixels, unless
        // crosshair 0's old x lies outside the visible x range.
        if (graph.getCrossHairMode(0,"x") && !graph.getCrossHairState(0,0) && !graph.getCrossHairState(1,0)){
            graph.xmove = true;
        } else {
            // xmode && xdrawn  then moveable
            // xmode && not xdrawn then X Float mode
            // !xmode  then Y Fixed mode
            if (graph.getCrossHairState(0,0)) {
                graph.movingOneCrossHair = true;
                delta0x = Math.abs(pt1.x - x);
            }
            if (graph.getCrossHairState(1,0))
                delta1x = Math.abs(pt2.x - x);
            if (delta0x > clickRange && delta1x > clickRange) {
                graph.xmove = false;
            }
            CrossHair crossHair = (CrossHair) graph.crossHairs.get(checkCrosshair);
            if (!Graph.inRange(graph.activeView[0], crossHair.oldPosition[0])){
                graph.xmove = true;
            }
        }
        // Same rules for y, using pixel y distances to the horizontal lines and crosshair 0's old
        // y against the visible y range.
        if (graph.getCrossHairMode(0,"y") && !graph.getCrossHairState(0,1) && !graph.getCrossHairState(1,1)){
            graph.ymove = true;
        } else {
            if (graph.getCrossHairState(0,1)) {
                graph.movingOneCrossHair = true;
                delta0y = Math.abs(pt1.y - y);
            }
            if (graph.getCrossHairState(1,1))
                delta1y = Math.abs(pt2.y - y);
            if (delta0y > clickRange && delta1y > clickRange) {
                graph.ymove = false;
            }
            CrossHair crossHair = (CrossHair) graph.crossHairs.get(checkCrosshair);
            if (!Graph.inRange(graph.activeView[1], crossHair.oldPosition[1])){
                graph.ymove = true;
            }
        }

        // The click is near no line. Each axis whose mode is on selects crosshair 1, so the drag
        // places a second line; this path returns without positions and without updating clickX or
        // clickY.
        if (!graph.xmove && !graph.ymove) {
            graph.movingOneCrossHair = false;
            if (graph.getCrossHairMode(0,"x")){
                graph.xmove = true;
                graph.iCrossX = 1;
            }
            if (graph.getCrossHairMode(0,"y")){
                graph.ymove = true;
                graph.iCrossY = 1;
            }
            result[0] = graph.iCrossX;
            result[2] = graph.iCrossY;
            return result;
        }

        // If crosshair 0 has no vertical line, it is chosen. Otherwise the nearer line wins and a
        // tie goes to 1; for example, lines at pixels 120 and 300 with a click at 126 give deltas
        // 6 and 174, so crosshair 0.
        if (graph.xmove) {
            if (!graph.getCrossHairState(0,0))
                graph.iCrossX = 0;
            else if (delta0x < delta1x)
                graph.iCrossX = 0;
            else
                graph.iCrossX = 1;
        }

        if (graph.ymove) {
            if (!graph.getCrossHairState(0,1))
                graph.iCrossY = 0;
            else if (delta0y < delta1y)
                graph.iCrossY = 0;
            else
                graph.iCrossY = 1;
        }
        // Stores the press pixel, which getMovingCrosshairs compares against on later drag calls.
        graph.clickX = x;
        graph.clickY = y;
        result[0] = graph.iCrossX;
        if (graph.iCrossX >= 0)
            result[1] = new Double(graph.getCrossHairPos(graph.iCrossX, 0));
        result[2] = graph.iCrossY;
        if (graph.iCrossY >= 0)
            result[3] = new Double((graph.getCrossHairPos(graph.iCrossY, 1)));
        return result;
    }

    /**
     * Like getClosestCrossHair, but it only considers crosshair activeButton, which must be 0 or 1
     * because pts has two entries. Here the out-of-view rescue also requires that axis's mode to
     * be on.
     */
    private static Number[] getClosestCrossHair3B(Graph graph,  int x, int y, Point pt1, Point pt2, int activeButton) {
        int clickRange = 10;
        Number[] result = {-1, null, -1, null};
        graph.iCrossX = -1;
        graph.iCrossY = -1;
        graph.xmove = true;
        graph.ymove = true;
        graph.movingOneCrossHair = false;
        // Indexed by activeButton to get the pixel position of the crosshair being tested.
        Point[] pts = new Point[2];
        pts[0] = pt1;
        pts[1] = pt2;
        int delta0x = Integer.MAX_VALUE;
        int delta0y = Integer.MAX_VALUE;
        if (graph.getCrossHairMode(activeButton, "x") && !graph.getCrossHairState(activeButton, 0)) {
            graph.xmove = true;
        } else {
            // xmode && xdrawn  then moveable
            // xmode && not xdrawn then X Float mode
            // !xmode  then Y Fixed mode
            if (graph.getCrossHairState(activeButton, 0)) {
                delta0x = Math.abs(pts[activeButton].x - x);
            }
            if (delta0x > clickRange) {
                graph.xmove = false;
            }
            CrossHair crossHair = (CrossHair) graph.crossHairs.get(activeButton);
            if (graph.getCrossHairMode(activeButton, "x") && !Graph.inRange(graph.activeView[0], crossHair.oldPosition[0])) {
                graph.xmove = true;
            }
        }
        if (graph.getCrossHairMode(activeButton, "y") && !graph.getCrossHairState(activeButton, 1)) {
            graph.ymove = true;
        } else {
            if (graph.getCrossHairState(activeButton, 1)) {
                delta0y = Math.abs(pts[activeButton].y - y);
            }
            if (delta0y > clickRange) {
                graph.ymove = false;
            }
            CrossHair crossHair = (CrossHair) graph.crossHairs.get(activeButton);
            if (graph.getCrossHairMode(activeButton, "y") && !Graph.inRange(graph.activeView[1], crossHair.oldPosition[1])) {
                graph.ymove = true;
            }
        }

        // The click is not near this crosshair's lines, so each axis whose mode is on selects
        // activeButton. As in getClosestCrossHair, this path returns without positions and leaves
        // clickX and clickY unchanged.
        if (!graph.xmove && !graph.ymove) {
            if (graph.getCrossHairMode(activeButton,"x")){
                graph.xmove = true;
                graph.iCrossX = activeButton;
            }
            if (graph.getCrossHairMode(activeButton,"y")){
                graph.ymove = true;
                graph.iCrossY = activeButton;
            }
            result[0] = graph.iCrossX;
            result[2] = graph.iCrossY;
            return result;
        }

        if (graph.xmove) {
            graph.iCrossX = activeButton;
        }
        if (graph.ymove) {
            graph.iCrossY = activeButton;
        }
        graph.clickX = x;
        graph.clickY = y;
        result[0] = graph.iCrossX;
        if (graph.iCrossX >= 0)
            result[1] = new Double(graph.getCrossHairPos(graph.iCrossX, 0));
        result[2] = graph.iCrossY;
        if (graph.iCrossY >= 0)
            result[3] = new Double((graph.getCrossHairPos(graph.iCrossY, 1)));
        return result;
    }

    /**
     * Erases one line by asking the linked graph to restore, from its offscreen buffer, the thin
     * strip between the line's translated end points. It does nothing when the graph is not
     * showing or has no buffer.
     */
    public synchronized void clearCrossLinesW2(LinkedGraph linkedGraph, Graphics2D g, Graph graph, double px, double py, int orientation) {
        if (!linkedGraph.isShowing() || !linkedGraph.hasOffScreenBuffer())
            return;
        Point pt1 = new Point(0, 0);
        Point pt2 = new Point(0, 0);
        if (modes[0] && orientation == 0) {
            graph.Translate(px, graph.activeView[1][0], pt1);
            graph.Translate(px, graph.activeView[1][1], pt2);
            linkedGraph.refreshRegion(g, pt1.x, pt2.y, pt1.x + 1, pt1.y);
        }
        if (modes[1] && orientation == 1) {
            graph.Translate(graph.activeView[0][0], py, pt1);
            graph.Translate(graph.activeView[0][1], py, pt2);
            linkedGraph.refreshRegion(g, pt1.x, pt1.y, pt2.x, pt1.y+1);
        }
    }

    /**
     * Draws one line across the whole active view of the linked graph: a vertical line at data x
     * px for orientation 0, or a horizontal line at data y py for orientation 1. Pixels come from
     * the linked graph's Translate, offset by its origin, while the color mode follows this
     * crosshair's own graph.
     */
    public synchronized void drawCrossLinesW2(LinkedGraph linkedGraph, double px, double py, int orientation) {
        Graphics2D g = linkedGraph.getGraphics2D();
        Graph lGraph = linkedGraph.getGraph();
        Point origin = linkedGraph.getOrigin(true);
        if (!linkedGraph.isShowing() || g == null)
            return;
        if (debug)
            System.out.println("draw line " + px + " " + py +  " origin " + origin.x + " " + origin.y + " " + toString() + " " + graph.toString());
        Point pt1 = new Point(0,0);
        Point pt2 = new Point(0,0);
        g.setStroke(crossStroke);
        // With antialiasing off, the line covers whole pixels, so a second XOR draw at the same
        // place flips exactly the same pixels back.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        if (graph.getXOrLocal()) {
            g.setColor(color);
            // In XOR mode, pixels of the crosshair color and the background color swap, so drawing
            // the same line twice leaves the image as it was.
            g.setXORMode(graph.getBackground());
        } else {
            g.setColor(color);
        }
        if (modes[0] && orientation == 0) {
            lGraph.Translate(px, lGraph.activeView[1][0], pt1);
            lGraph.Translate(px, lGraph.activeView[1][1], pt2);
            if (debug)
                System.out.println(pt1.x + " " + pt1.y + " " + pt2.x + " " + pt2.y);
            Line2D.Float line = new Line2D.Float(pt1.x + origin.x, pt1.y + origin.y, pt2.x + origin.x, pt2.y + origin.y);
            g.draw(line);
            // Records the drawn value, so the next update erases at this spot; only the XOR path
            // also marks the axis as on.
            oldPosition[0] = px;
            if (graph.getXOrLocal()) {
                setState(0, true);
            }
        }
        if (modes[1] && orientation == 1) {
            lGraph.Translate(lGraph.activeView[0][0], py, pt1);
            lGraph.Translate(lGraph.activeView[0][1], py, pt2);
            if (debug)
                System.out.println(pt1.x + " " + pt1.y + " " + pt2.x + " " + pt2.y);
            Line2D.Float line = new Line2D.Float(pt1.x + origin.x, pt1.y + origin.y, pt2.x + origin.x, pt2.y + origin.y);
            g.draw(line);
            oldPosition[1] = py;
            if (graph.getXOrLocal()) {
                setState(1, true);
            }
        }
        // Leaves the graphics with antialiasing on, the crosshair color and normal paint mode,
        // whatever they were before the call.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);
        g.setPaintMode();
    }

    /**
     * Redraws each line whose mode and state are both on at oldPosition, after syncing position to
     * oldPosition. The origin is applied as a translation after the current transform rather than
     * added to the coordinates, and the transform is restored at the end.
     */
    public synchronized void refresh(LinkedGraph linkedGraph, Graphics2D g, Graph graph) {
        Point origin = linkedGraph.getOrigin(false);

        double px = oldPosition[0];
        double py = oldPosition[1];
        position[0] = px;
        position[1] = py;

        Point pt1 = new Point(0,0);
        Point pt2 = new Point(0,0);
        // The saved transform is put back at the end, so the caller's Graphics2D keeps its
        // transform.
        AffineTransform storeTransform = g.getTransform();
        AffineTransform aT = new AffineTransform();
        aT.translate(origin.x, origin.y);
        aT.concatenate(storeTransform);
        g.setTransform(aT);
        g.setStroke(crossStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        if (graph.getXOrLocal()) {
            g.setColor(color);
            g.setXORMode(graph.getBackground());
        } else {
            g.setColor(color);
        }
        if (modes[0] && getState(0)) {
            graph.Translate(px, graph.activeView[1][0], pt1);
            graph.Translate(px, graph.activeView[1][1], pt2);
            if (debug)
                System.out.println("refresh " + pt1.x + " " + pt1.y + " " + pt2.x + " " + pt2.y);
            Line2D.Float line = new Line2D.Float(pt1.x, pt1.y, pt2.x,pt2.y);
            g.draw(line);
        }
        if (modes[1] && getState(1)) {
            graph.Translate(graph.activeView[0][0], py, pt1);
            graph.Translate(graph.activeView[0][1], py, pt2);
            if (debug)
                System.out.println("refresh " + pt1.x + " " + pt1.y + " " + pt2.x + " " + pt2.y);
            Line2D.Float line = new Line2D.Float(pt1.x, pt1.y, pt2.x,pt2.y);
            g.draw(line);
        }
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);
        g.setPaintMode();
        g.setTransform(storeTransform);
    }

    /**
     * Return the Graph for this <code>CrossHair</code>.
     * see Graph
     * @return graph for this CrossHair.
     */
    public Graph getGraph(){
        return graph;
    }

}
