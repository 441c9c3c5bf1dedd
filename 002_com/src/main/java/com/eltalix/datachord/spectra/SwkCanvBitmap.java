/*
 * Represents a bitmap item on a Spectrum canvas, anchored at a single point and holding its
 * picture as an ImageIcon. Its four configurable parameters live in a static table that is indexed
 * once into a TreeMap shared by all bitmaps. config looks each option up there and forwards the
 * value to the matching parameter.
 */
package com.eltalix.datachord.spectra;

import java.awt.Shape;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.ImageIcon;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;

public class SwkCanvBitmap extends SwkShape {

    static CanvasParameter[] parameters = {
        new BitmapParameter(),
        new TagParameter(),
        new StateParameter(),
        new TransformerParameter()
    };
    static Map parameterMap = new TreeMap();
    ImageIcon image;

    static {
        initializeParameters(parameters, parameterMap);
    }

    SwkCanvBitmap(Shape shape, Spectrum swkCanvas) {
        super(shape, swkCanvas);
        // Room for exactly one x, y anchor, which coords fills.
        storeCoords = new double[2];
    }

    public void setImageIcon(ImageIcon newImage) {
        image = newImage;
    }

    public ImageIcon getImageIcon() {
        return image;
    }

    /**
     * Rejects any count but two, so the stored anchor is replaced only on valid input.
     */
    public void coords(Interp interp, Spectrum swkCanvas, double[] coords) throws TclException {
        if (coords.length != 2) {
            throw new TclException(interp, "wrong # coordinates: expected 2, got "
                    + coords.length);
        }
        System.arraycopy(coords, 0, storeCoords, 0, 2);
    }

    CanvasParameter[] getParameters() {
        return parameters;
    }

    public Map getParameterMap() {
        return parameterMap;
    }

    public void config(Interp interp, TclObject[] argv, int first) throws TclException {

        // Options must come in name/value pairs after first: with first = 3 and five arguments,
        // two remain and pass, while four arguments leave one and throw.
        if ((argv.length - first) % 2 != 0) {
            throw new TclNumArgsException(interp, 0, argv, "-option value ? -option value? ...");
        }
        for (int i = first; i < argv.length; i += 2) {
            String argString = argv[i].toString();
            CanvasParameter par = CanvasParameter.getPar(parameterMap, argString);
            // A name that CanvasParameter.getPar does not resolve is skipped silently, and the
            // pairs after it are still applied.
            if (par != null) {
                par.setValue(interp, this, argv[i + 1]);
            }
        }
    }

    public String getType() {
        return "bitmap";
    }
}
