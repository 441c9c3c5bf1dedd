/*
 * A text item that stores one anchor point and derives its shape, an axis-aligned rectangle, from
 * the font's string bounds. Any change to the text, font, anchor or coordinates recomputes that
 * rectangle, and painting recomputes it once more before drawing. getDrawShape returns the
 * rectangle as it is, because the transform has already been applied to the point.
 */
package com.eltalix.datachord.spectra;

import com.welledex.swank.SwankUtil;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.TreeMap;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * "create text x y -text string ?-anchor a? ?-fill color? ?-font font?": text placed at one point
 * by its anchor (centred by default). Its shape is the rectangle the text covers.
 */
public class SwkCanvText extends SwkShape {

    static CanvasParameter[] parameters = {
        new TextParameter(), new FontParameter(), new AnchorParameter(), new FillParameter(),
        new TagParameter(), new StateParameter(), new TransformerParameter()
    };
    static Map parameterMap = new TreeMap();

    static {
        initializeParameters(parameters, parameterMap);
    }
    String text = "";
    Font font = new Font("SansSerif", Font.PLAIN, 12);
    /**
     * anchor[0] is the vertical letter (n or s) and anchor[1] the horizontal one (w or e); any
     * other character, such as the default space, centres the text on that axis.
     */
    char[] anchor = {' ', ' '};

    SwkCanvText(Shape shape, Spectrum canvas) {
        super(shape, canvas);
        fill = java.awt.Color.BLACK;
        outline = null;
        // Text keeps two stored numbers, one point, instead of a corner list.
        storeCoords = new double[2];
    }

    CanvasParameter[] getParameters() {
        return parameters;
    }

    public Map getParameterMap() {
        return parameterMap;
    }

    public char[] getAnchor() {
        return anchor;
    }

    public void setAnchor(char[] anchor) {
        this.anchor = anchor;
        applyCoordinates();
    }

    public void coords(Interp interp, Spectrum swkCanvas, double[] coords) throws TclException {
        // Exactly two numbers are accepted.
        checkCount(interp, coords, 2, 2);
        storeCoords = new double[]{coords[0], coords[1]};
        applyCoordinates();
    }

    /** The text's rectangle, placed by the anchor at the (transformed) point. */
    public void applyCoordinates() {
        double[] pt = {storeCoords[0], storeCoords[1]};
        AffineTransform aT = getTransform();
        if (aT != null) {
            // Only the point is transformed, so rotation or scaling moves the text but never turns
            // or resizes the rectangle.
            aT.transform(pt, 0, pt, 0, 1);
        }
        // The bounds are measured with no transform, using antialiasing and fractional metrics, so
        // they are independent of the screen.
        Rectangle2D r = font.getStringBounds(text, new FontRenderContext(null, true, true));
        double w = r.getWidth();
        double h = r.getHeight();
        // With point (100,50), width 40 and height 10, anchor {'n','w'} gives x=100, y=50, while
        // the default {' ',' '} gives x=80, y=45.
        double x = anchor[1] == 'w' ? pt[0] : anchor[1] == 'e' ? pt[0] - w : pt[0] - w / 2;
        double y = anchor[0] == 'n' ? pt[1] : anchor[0] == 's' ? pt[1] - h : pt[1] - h / 2;
        shape = new Rectangle2D.Double(x, y, w, h);
    }

    /** The shape is already placed on the spectrum. */
    Shape getDrawShape() {
        return shape;
    }

    void paintShape(Graphics2D g2) {
        // Recomputing here makes a transform changed since the last option update show up at paint
        // time.
        applyCoordinates();
        Rectangle2D r = (Rectangle2D) shape;
        g2.setFont(font);
        g2.setColor(fill == null ? java.awt.Color.BLACK : fill);
        // drawString places the baseline, so adding the ascent puts the top of the glyphs at the
        // rectangle's top edge.
        g2.drawString(text, (float) r.getX(), (float) (r.getY() + g2.getFontMetrics().getAscent()));
    }

    /** "end" is the length of the text. */
    public int getIndex(Interp interp, TclObject index) throws TclException {
        // Indexes other than "end" go to the base class.
        return index.toString().equals("end") ? text.length() : super.getIndex(interp, index);
    }

    public String getType() {
        return "text";
    }

    static class TextParameter extends StringParameter {

        TextParameter() {
            name = "text";
        }

        String getValue(SwkShape shape) {
            return ((SwkCanvText) shape).text;
        }

        public void setValue(Interp interp, SwkShape shape, TclObject value) throws TclException {
            ((SwkCanvText) shape).text = value.toString();
            // The width depends on the text, so the rectangle is rebuilt at once.
            shape.applyCoordinates();
        }
    }

    static class FontParameter extends CanvasParameter {

        FontParameter() {
            name = "font";
        }

        public TclObject getValue(Interp interp, SwkShape shape) throws TclException {
            return TclString.newInstance(SwankUtil.parseFont(((SwkCanvText) shape).font));
        }

        public void setValue(Interp interp, SwkShape shape, TclObject value) throws TclException {
            ((SwkCanvText) shape).font = SwankUtil.getFont(interp, value);
            // A new font changes the measured bounds, so the rectangle is rebuilt here too.
            shape.applyCoordinates();
        }
    }
}
