/*
 * Shows a spectrum on a canvas inside a rectangle and passes rendering, picking, peak and slice
 * drawing to a SpectrumDraw helper. The first configShape call creates a Graph, the
 * SpectrumParameters and the helper, registers the shape in LinkedGraphs under a generated name
 * and queues a Tcl event. dispose removes that registration and queues the matching cleanup
 * events. paintShape and drawSpec work out the transformed rectangle, paint its background and
 * frame, and set canvasTransform before the helper draws. The mouse handlers undo canvasTransform,
 * handle scroller hits, then move cross hairs and redraw slices. specPar must be set before
 * getTransform, getOrigin or drawing runs, because they read specPar.viewPar.
 */
package com.eltalix.datachord.cvspectra;

import com.eltalix.datachord.cvspectra.draw.SpectrumDraw;
import com.eltalix.datachord.graphing.Graph;
import com.eltalix.datachord.graphing.LinkedGraph;
import com.eltalix.datachord.graphing.LinkedGraphs;
import com.eltalix.datachord.utilities.BindEvent;
import com.welledex.swank.SwkException;
import com.welledex.swank.canvas.CanvasParameter;
import com.welledex.swank.canvas.FillParameter;
import com.welledex.swank.canvas.GradientParameter;
import com.welledex.swank.canvas.OutlineParameter;
import com.welledex.swank.canvas.RotateParameter;
import com.welledex.swank.canvas.ShearParameter;
import com.welledex.swank.canvas.SpecstateParameter;
import com.welledex.swank.canvas.StateParameter;
import com.welledex.swank.canvas.SwkCrossHairs;
import com.welledex.swank.canvas.SwkImageCanvas;
import com.welledex.swank.canvas.SwkShape;
import com.welledex.swank.canvas.TagsParameter;
import com.welledex.swank.canvas.TextureParameter;
import com.welledex.swank.canvas.Transformer;
import com.welledex.swank.canvas.TransformerParameter;
import com.welledex.swank.canvas.WidthParameter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

import org.freehep.graphics2d.VectorGraphics;

import tcl.lang.Interp;
import tcl.lang.TclEvent;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class SpectrumShape extends SwkShape implements LinkedGraph, SwkCrossHairs {
    /**
     * Filled once at class load by the static initializer from the parameters array, and shared by
     * every instance through getParameterMap.
     */
    static TreeMap<String, CanvasParameter> parameterMap = new TreeMap<>();
    static CanvasParameter[] parameters = { new WidthParameter(),
            new TextureParameter(), new GradientParameter(),
            new FillParameter(), new OutlineParameter(), new TagsParameter(),
            new TransformerParameter(), new RotateParameter(),
            new ShearParameter(), new SpecstateParameter(),
            new StateParameter() };
    /**
     * Default outline stroke, used when the shape has no stroke of its own.
     */
    static BasicStroke stroke = new BasicStroke();
    /**
     * Two-unit stroke for the gray frame that drawSpec draws while specState is 0.
     */
    static BasicStroke selStroke = new BasicStroke(2f);

    String imageName = "";

    /**
     * The same object is the shape's geometry (it is passed to setShape or cast from the
     * constructor argument), so applyCoordinates resizes the shape by reframing it.
     */
    Rectangle2D rect2D = null;
    public SpectrumParameters specPar = null;
    public PickParameters pickPar = null;
    private Graphics2D g2Offscreen = null;
    Graph graph = null;
    String windowName = "";

    private SpectrumDraw specDraw = null;
    /**
     * Guards the one-time graph, parameter and registry setup in configShape.
     */
    private boolean madeCmd = false;
    /**
     * Held as a byte, so setSpecstate keeps only the low 8 bits; for example 256 is stored as 0.
     */
    private byte specState = 0;

    Graphics2D thisGraphics = null;

    /**
     * Maps shape-local drawing coordinates to canvas coordinates; drawSpec rebuilds it on every
     * paint and the mouse handlers invert it.
     */
    AffineTransform canvasTransform = new AffineTransform();

    Interp interp = null;
    /**
     * Static, so every spectrum shape uses the same cross-hair mode; it is passed to
     * graph.drawCrossHair, and the value 1 also forces mode 1 in processCrossHair.
     */
    public static int crossHairMode = 3;
    /**
     * Set by processCrossHairMotion and cleared at the end of processCrossHair, so a type 1 event
     * can tell whether the pointer moved since the previous one.
     */
    boolean crossHairMoved = false;
    /**
     * True while a button-1 type 0 event that started on a scroller is being followed; motion
     * events are then ignored for cross hairs.
     */
    boolean scrolling = false;

    static {
        initializeParameters(parameters, parameterMap);
    }

    public SpectrumShape() {
        rect2D = new Rectangle2D.Double();
        setShape(rect2D);
        setOutline(null);
    }

    public SpectrumShape(Shape shape, SwkImageCanvas canvas) {
        super(shape, canvas);
        // The shape must be a Rectangle2D, otherwise this cast throws ClassCastException.
        this.rect2D = (Rectangle2D) shape;
    }

    public TreeMap<String, CanvasParameter> getParameterMap() {
        return parameterMap;
    }

    public String getSpectrum() {
        return windowName;
    }

    @Override
    public String getName() {
        return windowName;
    }

    @Override
    public Graph getGraph() {
        return graph;
    }

    public void setSpecstate(int newValue) {
        specState = (byte) newValue;
    }

    public byte getSpecstate() {
        return specState;
    }

    @Override
    protected AffineTransform getTransform() {
        SwkImageCanvas canvas = getCanvas();
        Transformer myTransformer = canvas.getTransformer("frac");
        AffineTransform myTransform = myTransformer.getTransform();
        AffineTransform transform = super.getTransform();
        AffineTransform newTransform = transform;
        int minSize = 0;
        int borderX = specPar.viewPar.extra[0];
        int borderY = specPar.viewPar.extra[1];
        // The border is applied only when the shape's transform is the very object held by the
        // "frac" transformer, compared by reference, and an extra is non-zero; because minSize is
        // 0, any non-zero border triggers it. The result is built from identity, so it keeps only
        // the translate and scale computed here.
        if ((myTransform == transform)
                && ((Math.abs(borderX) > minSize) || (Math.abs(borderY) > minSize))) {
            canvas.getSize();
            newTransform = new AffineTransform();
            double scaleX = transform.getScaleX();
            double scaleY = transform.getScaleY();
            double translateX = 0.0;
            double translateY = 0.0;
            double newScaleX = scaleX;
            double newScaleY = scaleY;
            double rWidth = rect2D.getWidth();
            // Negative border: shift right by its size and shrink the scale by the same amount;
            // for example scaleX 500 and borderX -20 give translateX 20 and newScaleX 480.
            if (borderX < (-minSize)) {
                translateX = -borderX;
                newScaleX = scaleX + borderX;
            } else if (borderX > minSize) {
                // Positive border: the scale grows so that the width in pixels gains borderX. For
                // example with scaleX 500, borderX 20, width 0.5 and x 0.5, newScaleX is
                // (480*0.5+20)/0.5 = 520, and translateX = 250 - 260 = -10, which keeps the left
                // edge in place.
                newScaleX = (((scaleX - borderX) * rWidth) + borderX) / rWidth;
                double oldStart = rect2D.getX() * scaleX;
                double newStart = rect2D.getX() * newScaleX;
                translateX = oldStart - newStart;
            }
            // Y follows the same rules as X, except that a negative border shrinks the scale
            // without translating and a positive one translates by scaleY - newScaleY.
            if (borderY < (-minSize)) {
                newScaleY = scaleY + borderY;
            } else if (borderY > minSize) {
                double rHeight = rect2D.getHeight();
                newScaleY = (((scaleY - borderY) * rHeight) + borderY) / rHeight;
                translateY = scaleY - newScaleY;
            }
            newTransform.translate(translateX, translateY);
            newTransform.scale(newScaleX, newScaleY);
        }
        return newTransform;
    }

    @Override
    public Point getOrigin(boolean respectRotated) {
        // Transforms the rectangle's top-left corner to canvas space, then truncates it to ints.
        Point2D point2D = new Point2D.Double(rect2D.getX(), rect2D.getY());
        AffineTransform shapeTransform = getTransform();
        if (shapeTransform != null) {
            shapeTransform.transform(point2D, point2D);
        }
        // For a rotated view the point is turned a quarter turn: a transformed corner of (30, 40)
        // is returned as (-40, 30).
        if (respectRotated && specPar.viewPar.rotated) {
            return new Point((int) (-point2D.getY()), (int) (point2D.getX()));
        } else {
            return new Point((int) (point2D.getX()), (int) (point2D.getY()));
        }
    }

    @Override
    public Graphics2D getGraphics2D() {
        Component comp = getComponent();
        Graphics2D g2 = null;
        if (comp != null) {
            g2 = (Graphics2D) comp.getGraphics();
            // Each call gets a new Graphics from the component. For a rotated view it is moved
            // down by the transformed height and turned -90 degrees, matching the rotation
            // drawSpec puts into canvasTransform but without the offset to the rectangle's corner.
            if (specPar.viewPar.rotated && (rect2D != null)) {
                AffineTransform shapeTransform = getTransform();
                Rectangle2D trRect = rect2D;
                if (shapeTransform != null) {
                    trRect = shapeTransform.createTransformedShape(rect2D).getBounds2D();
                }
                g2.translate(0.0, trRect.getHeight());
                g2.rotate(-Math.PI / 2.0);
            }
        }
        return g2;
    }

    @Override
    public Component getComponent() {
        Component result = null;
        if (getCanvas().getComponent() != null) {
            result = getCanvas().getComponent();
        }
        return result;
    }

    /**
     * Returns the component's pending dirty region from Swing's RepaintManager, or null when the
     * canvas has no component; the component must be a JComponent for the cast.
     */
    public Rectangle getDirty() {
        Rectangle rect = null;
        if (getCanvas().getComponent() != null) {
            Component comp = getCanvas().getComponent();
            RepaintManager rp = RepaintManager.currentManager(comp);
            rect = rp.getDirtyRegion((JComponent) comp);
        }
        return rect;
    }

    public void markDirty() {
        if (getCanvas().getComponent() != null) {
            Component comp = getCanvas().getComponent();
            RepaintManager rp = RepaintManager.currentManager(comp);
            // Adds a fixed 100 by 100 area at the component's top-left corner to the repaint
            // queue.
            rp.addDirtyRegion((JComponent) comp, 0, 0, 100, 100);
        }
    }

    @Override
    public boolean isShowing() {
        boolean result = false;
        if (getCanvas().getComponent() != null) {
            result = getCanvas().getComponent().isShowing();
        }
        // State 2 makes the shape count as not showing even when its component is visible.
        if (getState() == 2) {
            result = false;
        }
        return result;
    }

    /**
     * Synchronized like the other drawing methods, so it never runs on this shape at the same time
     * as paintShape, drawSpec or the slice methods.
     */
    @Override
    public synchronized void refreshRegion(Graphics2D g2, int x1, int y1, int x2, int y2) {
        specDraw.refreshRegion(g2, x1, y1, x2, y2);
    }

    @Override
    public int getDisDim() {
        return specDraw.getDisDim();
    }

    @Override
    public boolean hasOffScreenBuffer() {
        return specDraw.hasOffScreenBuffer();
    }

    @Override
    public ArrayList getDataGenerators() {
        return specPar.getDataGenerators();
    }

    /**
     * A new PickParameters replaces the old one on every call. The drawing helper is built only
     * once, and later calls just give it the new parameters, so id matters only on the first call.
     * A redraw is started every time.
     */
    public void setupSpectrum(SwkImageCanvas swkCanvas, SpectrumParameters specPar, int id) {
        this.specPar = specPar;
        pickPar = new PickParameters();
        if (specDraw == null) {
            specDraw = new SpectrumDraw(swkCanvas, specPar, pickPar, id);
        } else {
            specDraw.setSpecPar(specPar);
        }
        specDraw.drawSpec2();
    }

    public void stop() {
        specDraw.stop();
    }

    public boolean busy() {
        return specDraw.busy();
    }

    /**
     * Pushes the current specPar, which may have been edited in place, to the helper and redraws.
     */
    public void commit() {
        specDraw.setSpecPar(specPar);
        specDraw.drawSpec2();
    }

    /**
     * Moves the point from canvas coordinates to shape-relative ones using the rotation-aware
     * origin, and waits for drawing in progress so the pick sees the finished plot.
     */
    public String pick(int jiggle, int x, int y) {
        Point point = getOrigin(true);
        x -= point.x;
        y -= point.y;
        specDraw.waitForDrawing();
        return specDraw.pick(jiggle, x, y);
    }

    public synchronized void drawSpecPeaks() {
        specDraw.refreshPeaks();
    }

    /**
     * Queued on the Tcl notifier so that specParCmd runs later, when the interpreter processes its
     * event queue, and not inside configShape.
     */
    class SpectrumEvent extends TclEvent {
        final String name;
        final SpectrumShape specShape;
        final Interp interp;

        SpectrumEvent(Interp interp, final String name, SpectrumShape specShape) {
            this.name = name;
            this.interp = interp;
            this.specShape = specShape;
        }

        /**
         * A non-zero result tells the notifier the event was handled.
         */
        public int processEvent(int flags) {
            SpectrumWidgetCmd.specParCmd(interp, name, specShape);
            return 1;
        }
    }

    /**
     * Queued by dispose so the spectrum's Tcl parameter command is removed later from the
     * interpreter's event loop.
     */
    class SpectrumRemoveEvent extends TclEvent {
        final String name;
        final Interp interp;

        SpectrumRemoveEvent(final Interp interp, final String name) {
            this.name = name;
            this.interp = interp;
        }

        public int processEvent(int flags) {
            SpectrumWidgetCmd.removeSpecParCmd(interp, name);
            return 1;
        }
    }

    public void processCrossHair(MouseEvent mEvent, int type) {
        int ix = mEvent.getX();
        int iy = mEvent.getY();
        double x = ix;
        double y = iy;
        Point2D origMouse = new Point2D.Double(x, y);
        Point2D transMouse = new Point2D.Double(x, y);
        try {
            // Mouse positions arrive in canvas space; the inverse of canvasTransform makes them
            // relative to the plot and undoes the rotation. If it cannot be inverted, the message
            // is printed and the raw position is used.
            transMouse = canvasTransform.inverseTransform(origMouse, transMouse);
        } catch (NoninvertibleTransformException ntE) {
            System.out.println(ntE.getMessage());
        }
        ix = (int) transMouse.getX();
        iy = (int) transMouse.getY();
        // While scrolling, any event other than a button-1 type 0 event ends scrolling and is
        // consumed.
        if (SpectrumParameters.drawScroller) {
            if (scrolling && ((mEvent.getButton() != MouseEvent.BUTTON1)
                    || (type != 0))) {
                scrolling = false;
                return;
            }
            int hitDim = 0;
            double[] dArray = specPar.getMaxLimits(hitDim);
            boolean onScroller = false;
            // hitScroll returns "0" for no hit. Both dimensions are tested, and a hit on either
            // consumes the event; a button-1 type 0 hit also starts scrolling.
            String hit = graph.hitScroll(hitDim, dArray, ix, iy);
            if (!hit.equals("0")) {
                onScroller = true;
            }
            hitDim = 1;
            dArray = specPar.getMaxLimits(hitDim);
            hit = graph.hitScroll(hitDim, dArray, ix, iy);
            if (!hit.equals("0")) {
                onScroller = true;
            }
            if (onScroller) {
                if ((mEvent.getButton() == MouseEvent.BUTTON1) && (type == 0)) {
                    scrolling = true;
                }
                return;
            }
        }
        // Off the scroller, cross hairs move only while the crosshair cursor is shown, and never
        // for button 3 or when Shift, Ctrl or Alt is held.
        scrolling = false;
        Component comp = getComponent();
        Cursor cursor = comp.getCursor();
        if (cursor.getType() != Cursor.CROSSHAIR_CURSOR) {
            return;
        }
        if (mEvent.getButton() == MouseEvent.BUTTON3) {
            return;
        }
        int modifiersEx = mEvent.getModifiersEx();
        int mask = InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK;
        if ((modifiersEx & mask) != 0) {
            return;
        }
        // Button 1 drives cross hair 0; any other button drives cross hair 1.
        int crossNum = 0;
        if (mEvent.getButton() != MouseEvent.BUTTON1) {
            crossNum = 1;
        }
        // Mode 4 is used when neither axis of the chosen cross hair is active, and crossHairMode 1
        // forces mode 1. A type 1 event uses mode 2, or 0 if the pointer moved since the last
        // event.
        int mode = 1;
        if (!graph.getCrossHairState(crossNum, 0) && !graph.getCrossHairState(crossNum, 1)) {
            mode = 4;
        }
        if (SpectrumShape.crossHairMode == 1) {
            mode = 1;
        }
        if (type == 1) {
            mode = 2;
            if (crossHairMoved) {
                mode = 0;
            }
        }
        graph.drawCrossHair(ix, iy, crossNum, mode, SpectrumShape.crossHairMode);
        // Only cross hair 0 drives the slices; the Y position is read only when slices have a
        // second dimension, otherwise it stays 0.
        if (crossNum == 0) {
            double newPPMX = new Double(graph.getCrossHairPos(0, 0));
            double newPPMY = 0.0;
            if (specPar.slicePar.slicePos.length > 1) {
                newPPMY = new Double(graph.getCrossHairPos(0, 1));
            }
            Graphics2D g2 = getGraphics2D();
            specDraw.drawSlices(g2, newPPMX, newPPMY);
        }
        crossHairMoved = false;
    }

    /**
     * Unlike clicks, motion picks cross hair 1 only while button 2 is held, and it draws only when
     * an axis of that cross hair is active. It always uses mode 0.
     */
    public void processCrossHairMotion(MouseEvent mEvent) {
        int ix = mEvent.getX();
        int iy = mEvent.getY();
        double x = ix;
        double y = iy;
        Point2D origMouse = new Point2D.Double(x, y);
        Point2D transMouse = new Point2D.Double(x, y);
        try {
            transMouse = canvasTransform.inverseTransform(origMouse, transMouse);
        } catch (NoninvertibleTransformException ntE) {
            System.out.println(ntE.getMessage());
        }
        ix = (int) transMouse.getX();
        iy = (int) transMouse.getY();
        if (SpectrumParameters.drawScroller && scrolling) {
            return;
        }
        int modifiersEx = mEvent.getModifiersEx();
        if ((modifiersEx & InputEvent.BUTTON3_DOWN_MASK) != 0) {
            return;
        }
        Component comp = getComponent();
        Cursor cursor = comp.getCursor();
        if (cursor.getType() != Cursor.CROSSHAIR_CURSOR) {
            return;
        }
        // Set before the active-axis check, so the next type 1 event in processCrossHair sees the
        // move even if nothing was drawn.
        crossHairMoved = true;
        int crossNum = 0;
        if ((mEvent.getModifiersEx() & InputEvent.BUTTON2_DOWN_MASK) != 0) {
            crossNum = 1;
        }
        if (!graph.getCrossHairState(crossNum, 0) && !graph.getCrossHairState(crossNum, 1)) {
            return;
        }

        int mode = 0;
        graph.drawCrossHair(ix, iy, crossNum, mode, SpectrumShape.crossHairMode);
        if (crossNum == 0) {
            double newPPMX = new Double(graph.getCrossHairPos(0, 0));
            double newPPMY = 0.0;
            if (specPar.slicePar.slicePos.length > 1) {
                newPPMY = new Double(graph.getCrossHairPos(0, 1));
            }
            Graphics2D g2 = getGraphics2D();
            specDraw.drawSlices(g2, newPPMX, newPPMY);
        }
    }

    /**
     * Configures the spectrum shape on the canvas. On the first call the
     * graph, spectrum parameters and drawing support are created.
     *
     * @param interp    TCL interpreter context.
     * @param swkCanvas canvas the shape is displayed on
     * @param argv      TCL Objects holding the arguments to the command.
     * @param start     starting index for options in argv
     * @throws TclException if an error occurred parsing options
     */
    @Override
    public void configShape(Interp interp, SwkImageCanvas swkCanvas,
            TclObject[] argv, int start) throws TclException {
        // The superclass handles the shared canvas options on every call; the block below runs
        // only on the first call.
        super.configShape(interp, swkCanvas, argv, start);
        this.interp = interp;

        if (!madeCmd) {
            madeCmd = true;
            // For example a canvas named ".c" whose last shape id is 7 gives the name "s.c.7",
            // used as the Graph name and the LinkedGraphs key.
            windowName = "s" + swkCanvas.getName() + '.' + swkCanvas.getLastShapeId();

            graph = new Graph(windowName, "D1", "D2");
            graph.setComponent(null);
            // Starts with corner arrays of 2 by 4 and an active view of 0 to 30 on the first
            // dimension and 0 to 200 on the second.
            graph.corner = new int[2][4];
            graph.activeView = new double[2][2];
            graph.activeView[0][0] = 0.0d;
            graph.activeView[0][1] = 30.0d;
            graph.activeView[1][0] = 0.0d;
            graph.activeView[1][1] = 200.0d;
            // Order matters: the back-link and graph are in place before SpectrumParameters is
            // built from the graph, and the helper exists before the shape is registered and the
            // Tcl event is queued.
            graph.linkedGraph = this;
            specPar = new SpectrumParameters(graph);
            setupSpectrum(swkCanvas, specPar, swkCanvas.getLastShapeId());
            LinkedGraphs.add(windowName, this);
            SpectrumEvent specEvent = new SpectrumEvent(interp, windowName, this);
            interp.getNotifier().queueEvent(specEvent, 0);
        }
    }

    /**
     * Removes the shape from LinkedGraphs and clears the active graph if it was this one.
     * Exceptions from these steps are swallowed, but the finally block still removes listeners and
     * disposes the helper.
     */
    public void dispose() {
        try {
            LinkedGraphs.remove(windowName);
            if ((LinkedGraphs.getActiveGraph() != null)
                    && (LinkedGraphs.getActiveGraph().getName().equals(windowName))) {
                LinkedGraphs.setActiveGraph(null);
            }
            graph = null;
        } catch (RuntimeException e) {
        } finally {
            specPar.removeListeners();
            specDraw.dispose();
        }
        // Afterwards it queues a Tcl script wrapped in catch, so its errors are not raised, and
        // then the removal of this spectrum's parameter command.
        BindEvent bEvent = new BindEvent(interp, "catch ::nv::spectrum::setup::fillWindowList");
        this.interp.getNotifier().queueEvent(bEvent, 0);
        SpectrumRemoveEvent specEvent = new SpectrumRemoveEvent(interp, windowName);
        this.interp.getNotifier().queueEvent(specEvent, 0);
    }

    /**
     * Sets the corner coordinates of the Shape.
     *
     * @param canvas canvas the shape is displayed on
     * @param coords the new value as an array of 4 doubles
     * @throws SwkException if coords is not the correct length.
     */

    public void coords(SwkImageCanvas canvas, double[] coords)
            throws SwkException {
        // Expects exactly x1, y1, x2, y2; the existing storeCoords array is reused when its length
        // already matches.
        if (coords.length != 4) {
            throw new SwkException("wrong # coordinates: expected 4, got " + coords.length);
        }

        if ((storeCoords == null)
                || (storeCoords.length != coords.length)) {
            storeCoords = new double[coords.length];
        }
        storeCoords[0] = coords[0];
        storeCoords[1] = coords[1];
        storeCoords[2] = coords[2];
        storeCoords[3] = coords[3];
        applyCoordinates();
    }

    /**
     * Orders the corners before framing, so the width and height are never negative. For example,
     * 100, 50, 20, 10 become a frame at (20, 10) that is 80 wide and 40 high. The gradient is then
     * regenerated with an identity transform.
     */
    public void applyCoordinates() {
        checkCoordinates(storeCoords);
        rect2D.setFrame(storeCoords[0], storeCoords[1],
                storeCoords[2] - storeCoords[0],
                storeCoords[3] - storeCoords[1]);

        AffineTransform aT = new AffineTransform();
        genGradient(aT);
    }

    @Override
    public void checkCoordinates(double[] coords) {
        // Swaps the values in place in the caller's array, and does nothing for null or any length
        // other than 4.
        if ((coords == null) || (coords.length != 4)) {
            return;
        }
        if (coords[0] > coords[2]) {
            double hold = coords[0];
            coords[0] = coords[2];
            coords[2] = hold;
        }
        if (coords[1] > coords[3]) {
            double hold = coords[1];
            coords[1] = coords[3];
            coords[3] = hold;
        }
    }

    public String getType() {
        return "spectrum";
    }

    @Override
    public byte getSpecState() {
        return specState;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public void getPeakPlanes(double[][] lim, int[] dim, int offset) {
        specDraw.getPeakPlanes(lim, dim, offset);
    }

    /* Computes scroll corner positions but neither stores nor returns them */

    public synchronized void getScrollCorners(int iDim) {
        AffineTransform shapeTransform = getTransform();
        Rectangle2D trRect = rect2D;
        if (shapeTransform != null) {
            trRect = shapeTransform.createTransformedShape(rect2D).getBounds2D();
        }
        if (specPar != null) {
            double[] fLimits = specPar.getFLimits(iDim);
            double x1 = trRect.getX() + (fLimits[0] * trRect.getWidth());
            double x2 = trRect.getX() + (fLimits[1] * trRect.getWidth());
            double y2 = trRect.getHeight() + trRect.getY();
            double d = y2 - 15.0d;
        }
    }

    /**
     * Keeps g2 in thisGraphics and passes the truncated integer bounds to the helper as coordRect
     * before drawing; with no specPar only the bounds are outlined.
     */
    public synchronized void paintShape(Graphics2D g2) {
        thisGraphics = g2;
        AffineTransform shapeTransform = getTransform();
        Rectangle2D trRect = rect2D;
        if (shapeTransform != null) {
            trRect = shapeTransform.createTransformedShape(rect2D).getBounds2D();
        }
        if (specPar != null) {
            specDraw.coordRect = new Rectangle((int) trRect.getX(),
                    (int) trRect.getY(), (int) trRect.getWidth(),
                    (int) trRect.getHeight());
            drawSpec(g2);
        } else {
            g2.draw(trRect);
        }
    }

    /**
     * Stores the phase values and axis in the slice parameters first, so getSlicePH0 and
     * getSlicePH1 report them after the helper redraws.
     */
    public void phaseSlices(final Graphics2D g2, final int iAxis, final double ph0,
            final double ph1) {
        specPar.slicePar.slicePhase[0] = ph0;
        specPar.slicePar.slicePhase[1] = ph1;
        specPar.slicePar.phaseAxis = iAxis;
        specDraw.phaseSlices(g2, specPar);
    }

    public double getSlicePH0() {
        return specPar.slicePar.slicePhase[0];
    }

    public double getSlicePH1() {
        return specPar.slicePar.slicePhase[1];
    }

    /**
     * Redraws slices at the stored slice positions instead of the current cross-hair position used
     * by the mouse handlers.
     */
    public synchronized void drawSlices(Graphics2D g2) {
        double newPPMX = specPar.slicePar.slicePos[0];
        double newPPMY = 0.0;
        if (specPar.slicePar.slicePos.length > 1) {
            newPPMY = specPar.slicePar.slicePos[1];
        }
        specDraw.drawSlices(g2, newPPMX, newPPMY);
    }

    /**
     * Returns <code>true</code> if the X,Y point is inside the Shape
     * after the shape transform has been applied.
     *
     * @param x the X coordinate of the point.
     * @param y the Y coordinate of the point to be tested.
     * @return <code>true</code> if the point is inside the Shape;<code>false</code> otherwise.
     */
    public boolean hitShape(double x, double y) {
        // getShape is the untransformed rectangle, so it is transformed first so that canvas-space
        // points can be tested.
        Shape checkShape = getShape();
        AffineTransform shapeTransform = getTransform();
        if (shapeTransform != null) {
            checkShape = shapeTransform.createTransformedShape(getShape());
        }
        return checkShape.contains(x, y);
    }

    public void waitForDrawing() {
        specDraw.waitForDrawing();
    }

    public synchronized void drawSpec(Graphics2D g2d) {
        if (g2d == null) {
            return;
        }
        // Drawing happens on a copy so that clip, stroke and transform changes do not reach the
        // caller's Graphics; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g2d.create();
        AffineTransform storeAT = g2.getTransform();

        // reset the clipping
        g2.setClip(null);

        AffineTransform shapeTransform = getTransform();
        Rectangle2D trRect = rect2D;
        if (shapeTransform != null) {
            trRect = shapeTransform.createTransformedShape(rect2D).getBounds2D();
        }

        // fill the background
        if (getTexturePaint() != null) {
            // A texture takes priority over a gradient, and a gradient over a plain fill; if none
            // is set, the background is left unpainted.
            g2.setPaint(getTexturePaint());
            g2.fill(trRect);
        } else if (getFillGradient() != null) {
            g2.setPaint(getFillGradient());
            g2.fill(trRect);
        } else if (getFill() != null) {
            g2.setPaint(getFill());
            g2.fill(trRect);
        }

        g2.setColor(Color.BLACK);
        g2.setPaint(Color.BLACK);
        // specState 0 gets a gray two-unit selection frame except on vector graphics or printer
        // devices. Other states draw the outline colour, if set, with the shape's stroke or the
        // default.
        if (specState == 0) {
            if (!((g2 instanceof VectorGraphics) || ((g2.getDeviceConfiguration() != null)
                    && (g2.getDeviceConfiguration().getDevice() != null)
                    && (g2.getDeviceConfiguration().getDevice().getType() == GraphicsDevice.TYPE_PRINTER)))) {
                g2.setStroke(selStroke);
                g2.setPaint(Color.GRAY);
                g2.draw(trRect);
            }
        } else {
            if (getStroke() != null) {
                g2.setStroke(getStroke());
            } else {
                g2.setStroke(stroke);
            }
            if (getOutline() != null) {
                g2.setPaint(getOutline());
                g2.draw(trRect);
            }
        }
        // The stroke is set again after the frame, so the helper always draws with the shape's
        // stroke or the default.
        if (getStroke() != null) {
            g2.setStroke(getStroke());
        } else {
            g2.setStroke(stroke);
        }


        // Rebuilt from identity on each paint: move to the rectangle's corner, and for a rotated
        // view also move down by its height and turn -90 degrees. The mouse handlers invert this.
        canvasTransform.setToIdentity();
        if (specPar.viewPar.rotated && (trRect != null)) {
            canvasTransform.translate(trRect.getX(), trRect.getY());
            canvasTransform.translate(0.0, trRect.getHeight());
            canvasTransform.rotate(-Math.PI / 2.0);
        } else {
            canvasTransform.translate(trRect.getX(), trRect.getY());
        }
        specDraw.setGraphics(g2, g2Offscreen);
        // Vector output takes the helper's print path; screen and image output take paint.
        if (g2 instanceof VectorGraphics) {
            specDraw.print(g2);
        } else {
            specDraw.paint(g2);
        }

        // reset the Graphics2D
        g2.setClip(null);
        // Restores the copy's transform and clip before disposing it.
        g2.setTransform(storeAT);
        g2.dispose();
    }
}
