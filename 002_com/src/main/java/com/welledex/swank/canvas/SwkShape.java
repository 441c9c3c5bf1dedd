/*
 * A canvas item: a shape in item coordinates plus its drawing options. Options are set and read by
 * name through one static table of CanvasParameter objects, filled once by the static block and
 * shared by every item; configShape and itemGet both look names up there. coords stores four
 * numbers, and applyCoordinates rebuilds a rectangle and its gradient from them. paintShape and
 * hitShape both pass the shape through getTransform, which joins the canvas transformer named by
 * the item with rotation about the shape's centre and shear.
 */
package com.welledex.swank.canvas;

import com.welledex.swank.SwkException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

/**
 * An item of an SwkImageCanvas: a java.awt.Shape in item coordinates, mapped to the canvas
 * through its transformer (by name, "" for none) and its rotation and shear, with the options of
 * its parameter table.
 */
public class SwkShape {
    /**
     * Filled from parameters by the static block, so every option name is present before any item
     * is configured; a later parameter with the same name would replace an earlier one.
     */
    static TreeMap<String, CanvasParameter> parameterMap = new TreeMap<>();
    static CanvasParameter[] parameters = {new WidthParameter(), new TextureParameter(), new GradientParameter(),
            new FillParameter(), new OutlineParameter(),
            new TagsParameter(), new TransformerParameter(), new RotateParameter(), new ShearParameter(), new StateParameter()};

    static {
        initializeParameters(parameters, parameterMap);
    }

    /**
     * Null until set by a constructor, setShape or applyCoordinates; while null paintShape draws
     * nothing and hitShape answers false.
     */
    Shape shape = null;
    SwkImageCanvas canvas = null;
    public int id = 0;
    /**
     * A copy of the four numbers last given to coords; getCoords lists them and applyCoordinates
     * rebuilds the shape from them.
     */
    public double[] storeCoords = null;
    /**
     * A null fill means no fill unless a texture or gradient is set; a null outline skips the
     * border.
     */
    Color fill = null;
    Color outline = Color.BLACK;
    /**
     * Top and bottom colours for genGradient; null means no gradient.
     */
    Color[] gradColors = null;
    Paint fillGradient = null;
    TexturePaint texturePaint = null;
    String textureName = "";
    float width = 1.0f;
    /**
     * When null, paintShape makes a BasicStroke of width on each paint.
     */
    Stroke stroke = null;
    ArrayList<String> tags = new ArrayList<>();
    String transformerName = "";
    /**
     * Degrees; getTransform converts it with Math.toRadians.
     */
    double rotate = 0.0;
    double xShear = 0.0;
    double yShear = 0.0;
    int state = 0;

    public SwkShape() {
    }

    public SwkShape(Shape shape, SwkImageCanvas canvas) {
        this.shape = shape;
        this.canvas = canvas;
    }

    public static void initializeParameters(CanvasParameter[] pars, TreeMap<String, CanvasParameter> map) {
        for (CanvasParameter par : pars) {
            map.put(par.getName(), par);
        }
    }

    public TreeMap<String, CanvasParameter> getParameterMap() {
        return parameterMap;
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    public Shape getShape() {
        return shape;
    }

    public void setOutline(Color color) {
        outline = color;
    }

    public Color getOutline() {
        return outline;
    }

    public Paint getFill() {
        return fill;
    }

    public Paint getFillGradient() {
        return fillGradient;
    }

    public TexturePaint getTexturePaint() {
        return texturePaint;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public int getState() {
        return state;
    }

    public SwkImageCanvas getCanvas() {
        return canvas;
    }

    public void setCanvas(SwkImageCanvas canvas) {
        this.canvas = canvas;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    /**
     * The transformer's own transform (the same object) when the item has no rotation or shear,
     * else a new one adding them; null when the item has neither.
     */
    protected AffineTransform getTransform() {
        AffineTransform aT = null;
        // The transformer is skipped when there is no name, no canvas, or the canvas has none by
        // that name.
        if (!transformerName.equals("") && canvas != null) {
            Transformer transformer = canvas.getTransformer(transformerName);
            if (transformer != null) {
                aT = transformer.getTransform();
            }
        }
        if (rotate != 0.0 || xShear != 0.0 || yShear != 0.0) {
            // A copy is made so rotation and shear never alter the transformer's own transform
            // object.
            aT = aT == null ? new AffineTransform() : new AffineTransform(aT);
            Rectangle2D bounds = shape.getBounds2D();
            // The pivot is the centre of the untransformed bounds; for a rectangle 10 10 50 50 and
            // rotate 90 it turns about (30,30). With these concatenations a point is sheared
            // first, then rotated, then mapped by the transformer.
            aT.rotate(Math.toRadians(rotate), bounds.getCenterX(), bounds.getCenterY());
            aT.shear(xShear, yShear);
        }
        return aT;
    }

    /** Makes the -gradient paint over the item's bounds mapped by aT (first colour at the top). */
    public void genGradient(AffineTransform aT) {
        // Clearing fillGradient keeps a stale paint from staying when the colours or shape go
        // away.
        if (gradColors == null || shape == null) {
            fillGradient = null;
            return;
        }
        Rectangle2D r = aT.createTransformedShape(shape).getBounds2D();
        // The gradient runs straight down the mapped bounds; for rectangle 60 10 90 50 under the
        // identity it goes from gradColors[0] at (60,10) to gradColors[1] at (60,50), so both
        // colours must be present.
        fillGradient = new GradientPaint((float) r.getX(), (float) r.getY(), gradColors[0],
                (float) r.getX(), (float) r.getMaxY(), gradColors[1]);
    }

    /** Applies the -option value pairs of argv from start on. */
    public void configShape(Interp interp, SwkImageCanvas swkCanvas, TclObject[] argv, int start) throws TclException {
        // Set before the options are applied, so any parameter that reaches the canvas through
        // this item sees the new one.
        canvas = swkCanvas;
        // Checked before any option is applied: for remaining arguments -fill red -width the count
        // is 3 and the error names -width, with nothing changed.
        if ((argv.length - start) % 2 != 0) {
            throw new TclException(interp, "value for \"" + argv[argv.length - 1] + "\" missing");
        }
        Map<String, CanvasParameter> map = getParameterMap();
        for (int i = start; i < argv.length; i += 2) {
            CanvasParameter par = CanvasParameter.getPar(map, argv[i].toString());
            // Options before an unknown one have already been applied and stay applied.
            if (par == null) {
                throw new TclException(interp, "unknown option \"" + argv[i] + "\"");
            }
            par.setValue(interp, this, argv[i + 1]);
        }
    }

    /** The value of one option, as itemcget gives it. */
    public TclObject itemGet(Interp interp, String label) throws TclException {
        CanvasParameter par = CanvasParameter.getPar(getParameterMap(), label);
        if (par == null) {
            throw new TclException(interp, "unknown option \"" + label + "\"");
        }
        return par.getValue(interp, this);
    }

    /** Stores new coordinates and rebuilds the shape from them. */
    public void coords(SwkImageCanvas canvas, double[] coords) throws SwkException {
        // On a wrong count the stored coordinates and shape stay as they were.
        if (coords.length != 4) {
            throw new SwkException("wrong # coordinates: expected 4, got " + coords.length);
        }
        // Cloned so later changes to the caller's array do not move the item.
        storeCoords = coords.clone();
        applyCoordinates();
    }

    public TclObject getCoords(Interp interp) throws TclException {
        TclObject list = TclList.newInstance();
        // Before any coords call the list is empty.
        if (storeCoords != null) {
            for (double v : storeCoords) {
                TclList.append(interp, list, tcl.lang.TclDouble.newInstance(v));
            }
        }
        return list;
    }

    /** The base item is a rectangle between its two corners. */
    public void applyCoordinates() {
        checkCoordinates(storeCoords);
        // Corners 10 10 50 50 give x 10, y 10, width 40, height 40.
        shape = new Rectangle2D.Double(storeCoords[0], storeCoords[1], storeCoords[2] - storeCoords[0], storeCoords[3] - storeCoords[1]);
        // Regenerated under the identity, so the gradient spans the item's own bounds.
        genGradient(new AffineTransform());
    }

    public void checkCoordinates(double[] coords) {
    }

    public String getType() {
        return "rectangle";
    }

    public byte getSpecState() {
        return 0;
    }

    /** Called when the item is deleted from its canvas. */
    public void dispose() {
    }

    public void paintShape(Graphics2D g2) {
        if (shape == null) {
            return;
        }
        AffineTransform aT = getTransform();
        // The transform is applied only when drawing; shape itself stays in item coordinates.
        Shape drawShape = aT == null ? shape : aT.createTransformedShape(shape);
        // A texture wins over a gradient, and a gradient over the plain fill.
        Paint paint = texturePaint != null ? texturePaint : fillGradient != null ? fillGradient : fill;
        if (paint != null) {
            g2.setPaint(paint);
            g2.fill(drawShape);
        }
        if (outline != null) {
            // A stroke set through the options wins over width.
            g2.setStroke(stroke != null ? stroke : new BasicStroke(width));
            g2.setPaint(outline);
            g2.draw(drawShape);
        }
    }

    public boolean hitShape(double x, double y) {
        AffineTransform aT = getTransform();
        // Tested against the same mapped shape that is painted, so hits follow the transformer,
        // rotation and shear; the outline's width is not counted.
        return shape != null && (aT == null ? shape : aT.createTransformedShape(shape)).contains(x, y);
    }
}
