/*
 * Base of every spectrum item. It keeps the coordinates in storeCoords and rebuilds the Shape from
 * them through applyCoordinates, which subclasses override. Options are read and written through
 * CanvasParameter objects found by name in the class's parameter map, and config, itemConfigure
 * and itemGet are the Tcl-facing entry points. Drawing, bounds and hit tests all start from
 * getDrawShape, which applies the named Transformer looked up on the canvas at call time. Items
 * with no Shape fall back to a box anchored at the first coordinate pair and sized by their image.
 */
package com.eltalix.datachord.spectra;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import tcl.lang.Interp;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * An item drawn on a Spectrum ("create rect|oval|arc|line|poly|..."): a java.awt.Shape built from
 * the item's coordinates (storeCoords), drawn through its named Transformer, with the options of
 * its class's parameter table. This base class is a rectangle between two corners.
 */
public class SwkShape {

    /**
     * The plain shape's options (fill and outline colours, tags, state, transformer); SwkPolygon
     * reuses this table.
     */
    static CanvasParameter[] parameters = {
        new FillParameter(), new OutlineParameter(), new TagParameter(), new StateParameter(),
        new TransformerParameter()
    };
    /**
     * Maps option names to parameters. Because it is a TreeMap, itemConfigure lists the options in
     * name order.
     */
    static Map parameterMap = new TreeMap();

    static {
        initializeParameters(parameters, parameterMap);
    }
    /**
     * When this is null, getBounds, hit and paintShape fall back to the image box.
     */
    Shape shape = null;
    Spectrum canvas = null;
    public int id = 0;
    /**
     * A flat list in which even indexes are x and odd indexes are y; move and scale depend on this
     * layout.
     */
    public double[] storeCoords = null;
    /**
     * null means unfilled; hit then counts only points near the outline.
     */
    Color fill = null;
    /**
     * null means no outline is drawn.
     */
    Color outline = Color.BLACK;
    ArrayList<String> tags = new ArrayList<String>();
    /**
     * The value 2 makes hit always miss; no other value is tested here.
     */
    int state = 0;
    /**
     * Empty means no transform. Otherwise the name is looked up on the canvas on each draw, bounds
     * or hit test.
     */
    String transformerName = "";

    public SwkShape() {
    }

    public SwkShape(Shape shape, Spectrum canvas) {
        this.shape = shape;
        this.canvas = canvas;
    }

    public static void initializeParameters(CanvasParameter[] pars, Map map) {
        // If two parameters share a name, the later one replaces the earlier one in the map.
        for (CanvasParameter par : pars) {
            map.put(par.getName(), par);
        }
    }

    CanvasParameter[] getParameters() {
        return parameters;
    }

    /**
     * Subclasses override this so that config and itemGet look options up in their own table.
     */
    public Map getParameterMap() {
        return parameterMap;
    }

    public void setCanvas(Spectrum canvas) {
        this.canvas = canvas;
    }

    /** Sets the interpreter result to the item's coordinates. */
    public void coords(Interp interp) throws TclException {
        TclObject list = TclList.newInstance();
        // An item that has no coordinates yet gives an empty list.
        for (int i = 0; (storeCoords != null) && (i < storeCoords.length); i++) {
            TclList.append(interp, list, TclDouble.newInstance(storeCoords[i]));
        }
        interp.setResult(list);
    }

    /** Takes new coordinates (four here: two corners) and rebuilds the shape from them. */
    public void coords(Interp interp, Spectrum swkCanvas, double[] coords) throws TclException {
        // This method requires exactly two corners; SwkLine replaces it with one that uses
        // countRule.
        checkCount(interp, coords, 4, 4);
        // The clone keeps the caller's array apart from the item, since move and scale edit
        // storeCoords in place.
        storeCoords = coords.clone();
        applyCoordinates();
    }

    /** Fails unless coords has at least min values, a multiple of mult. */
    void checkCount(Interp interp, double[] coords, int min, int mult) throws TclException {
        // With min 4, mult 2 and 3 values the message reads "expected at least 4 (a multiple of
        // 2), got 3"; with min equal to mult, such as 4 and 4, it reads "expected 4, got 3".
        if ((coords == null) || (coords.length < min) || (coords.length % mult != 0)) {
            throw new TclException(interp, "wrong # coordinates: expected " + (min == mult ? "" : "at least ") + min
                    + (mult > 1 && min != mult ? " (a multiple of " + mult + ")" : "") + ", got " + (coords == null ? 0 : coords.length));
        }
    }

    /** Applies the "-option value" pairs of argv from first on; an unknown option is an error. */
    public void config(Interp interp, TclObject[] argv, int first) throws TclException {
        // An odd count after first means the last option has no value. The check runs before
        // anything is set, so in that case nothing changes.
        if ((argv.length - first) % 2 != 0) {
            throw new TclException(interp, "value for \"" + argv[argv.length - 1] + "\" missing");
        }
        // Pairs are applied in order, and an unknown option ends the loop with the earlier pairs
        // already applied.
        for (int i = first; i < argv.length; i += 2) {
            getPar(interp, argv[i].toString()).setValue(interp, this, argv[i + 1]);
        }
    }

    CanvasParameter getPar(Interp interp, String label) throws TclException {
        CanvasParameter par = CanvasParameter.getPar(getParameterMap(), label);
        // A failed lookup becomes the Tcl "unknown option" error, so config and itemGet need no
        // null checks.
        if (par == null) {
            throw new TclException(interp, "unknown option \"" + label + "\"");
        }
        return par;
    }

    /**
     * "itemconfigure tag" lists every option as {-name {} {} default value}; with an option
     * (argv[start]) only that one; with values it configures.
     */
    public void itemConfigure(Interp interp, TclObject[] argv, int start) throws TclException {
        // More than one word from start means option-value pairs, which are handed to config.
        if (argv.length > start + 1) {
            config(interp, argv, start);
            return;
        }
        // Exactly one word gives the config list of just that option.
        if (argv.length == start + 1) {
            interp.setResult(itemGet(interp, argv[start].toString(), true));
            return;
        }
        TclObject list = TclList.newInstance();
        // The map keys are bare names such as "tags", so a dash is added to match the form used on
        // the command line.
        for (Object key : getParameterMap().keySet()) {
            TclList.append(interp, list, itemGet(interp, "-" + key, true));
        }
        interp.setResult(list);
    }

    /** The value of one option, or with configList its {-name {} {} default value} list. */
    public TclObject itemGet(Interp interp, String label, boolean configList) throws TclException {
        CanvasParameter par = getPar(interp, label);
        // The current value is read even when the list form is wanted, since it becomes the list's
        // last element.
        TclObject value = par.getValue(interp, this);
        if (!configList) {
            return value;
        }
        TclObject list = TclList.newInstance();
        // These five elements are name, two empty fields, default and current value; for an item
        // tagged a and b, -tags ends with {a b}.
        TclList.append(interp, list, TclString.newInstance("-" + par.getName()));
        TclList.append(interp, list, TclString.newInstance(""));
        TclList.append(interp, list, TclString.newInstance(""));
        TclList.append(interp, list, TclString.newInstance(par.getDefault()));
        TclList.append(interp, list, value);
        return list;
    }

    /** Rebuilds shape from storeCoords. */
    public void applyCoordinates() {
        // Only a Rectangle2D is rebuilt here, from the first two points; subclasses with other
        // shapes override this method.
        if (shape instanceof Rectangle2D) {
            ((Rectangle2D) shape).setFrameFromDiagonal(storeCoords[0], storeCoords[1], storeCoords[2], storeCoords[3]);
        }
    }

    public String getType() {
        return "rectangle";
    }

    /** The transform of the item's Transformer, or null when it has none. */
    public AffineTransform getTransform() {
        // With no name or no canvas there is no transform. The lookup runs on every call, so
        // changes to a shared transformer show at the next draw.
        if (transformerName.equals("") || (canvas == null)) {
            return null;
        }
        // A name the canvas does not know gives null, the same as having no transformer.
        Transformer transformer = canvas.getTransformer(transformerName);
        return transformer == null ? null : transformer.getTransform();
    }

    public void move(double dX, double dY) {
        for (int i = 0; (storeCoords != null) && (i < storeCoords.length); i++) {
            // Even indexes take dX and odd indexes take dY; for example {0,0,10,20} moved by (5,1)
            // becomes {5,1,15,21}.
            storeCoords[i] += (i % 2 == 0) ? dX : dY;
        }
        applyCoordinates();
    }

    /** Scales the coordinates about (xOrigin, yOrigin). */
    public void scale(double xOrigin, double yOrigin, double xScale, double yScale) {
        for (int i = 0; (storeCoords != null) && (i < storeCoords.length); i++) {
            // Each value moves away from the origin by the scale factor: x 10 scaled by 2 about 4
            // becomes 4 + (10 - 4) * 2 = 16.
            storeCoords[i] = (i % 2 == 0) ? xOrigin + (storeCoords[i] - xOrigin) * xScale
                    : yOrigin + (storeCoords[i] - yOrigin) * yScale;
        }
        applyCoordinates();
    }

    /** The shape as drawn on the spectrum (through the transformer). */
    Shape getDrawShape() {
        AffineTransform aT = getTransform();
        // The transformed shape is built fresh on each call; shape itself stays in item
        // coordinates.
        return (shape == null) || (aT == null) ? shape : aT.createTransformedShape(shape);
    }

    /** Bounds on the spectrum, or null for an item with no shape. */
    Rectangle2D getBounds() {
        Shape drawShape = getDrawShape();
        if (drawShape != null) {
            // Shape items report the bounds of the drawn geometry, without the stroke width.
            return drawShape.getBounds2D();
        }
        // Items without a shape need at least the anchor x,y pair.
        if (storeCoords == null || storeCoords.length < 2) {
            return null;
        }
        Image image = getImage();
        // Only the anchor goes through the transform. Width and height stay the image's pixel
        // size, so a scaling transformer does not resize the box.
        double[] pt = {storeCoords[0], storeCoords[1]};
        AffineTransform aT = getTransform();
        if (aT != null) {
            aT.transform(pt, 0, pt, 0, 1);
        }
        // An item without an image gets a zero-size box at the anchor.
        return new Rectangle2D.Double(pt[0], pt[1], image == null ? 0 : image.getWidth(null), image == null ? 0 : image.getHeight(null));
    }

    Image getImage() {
        // Only bitmap and image items carry a picture; any other item gives null.
        if ((this instanceof SwkCanvBitmap) && (((SwkCanvBitmap) this).image != null)) {
            return ((SwkCanvBitmap) this).image.getImage();
        } else if (this instanceof SwkCanvImage) {
            SwkCanvImage im = (SwkCanvImage) this;
            // When both are set, the buffered image is used instead of the icon.
            return im.bufferedImage != null ? im.bufferedImage : im.imageIcon != null ? im.imageIcon.getImage() : null;
        }
        return null;
    }

    /** Whether the point (on the spectrum) is on the item: 1 or 0. */
    public int hit(double x, double y) {
        // Items in state 2 are left out of hit tests whatever their shape.
        if (state == 2) {
            return 0;
        }
        Shape drawShape = getDrawShape();
        // Items without a shape are hit anywhere inside their image box.
        if (drawShape == null) {
            Rectangle2D r = getBounds();
            return (r != null) && r.contains(x, y) ? 1 : 0;
        }
        // A filled shape is hit anywhere inside it.
        if ((fill != null) && drawShape.contains(x, y)) {
            return 1;
        }
        // Otherwise the point must lie in a 3-pixel band centred on the outline, about 1.5 pixels
        // each side, so thin lines can still be picked.
        return new BasicStroke(3.0f).createStrokedShape(drawShape).contains(x, y) ? 1 : 0;
    }

    /** Tk index: an integer, or "end" for the number of coordinates. */
    public int getIndex(Interp interp, TclObject index) throws TclException {
        // "end" is the number of values, not the last index: with 6 coordinates it gives 6.
        if (index.toString().equals("end")) {
            return storeCoords == null ? 0 : storeCoords.length;
        }
        return TclInteger.get(interp, index);
    }

    /** Draws the item onto the spectrum. */
    void paintShape(Graphics2D g2) {
        Shape drawShape = getDrawShape();
        // Image items are drawn unscaled, at the top-left of their bounds cut to whole pixels.
        if (drawShape == null) {
            Image image = getImage();
            Rectangle2D r = getBounds();
            if ((image != null) && (r != null)) {
                g2.drawImage(image, (int) r.getX(), (int) r.getY(), null);
            }
            return;
        }
        // The fill is painted first so the outline stays on top of it.
        if (fill != null) {
            g2.setColor(fill);
            g2.fill(drawShape);
        }
        if (outline != null) {
            g2.setColor(outline);
            g2.draw(drawShape);
        }
    }

    /** Called when the item is deleted. */
    void dispose() {
    }
}
