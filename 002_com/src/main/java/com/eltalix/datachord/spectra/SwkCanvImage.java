/*
 * Represents an image item on a Spectrum canvas anchored at one point, with slots for the picture
 * both as an ImageIcon and as a BufferedImage.
 */
package com.eltalix.datachord.spectra;

import java.awt.Shape;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import tcl.lang.Interp;
import tcl.lang.TclException;

public class SwkCanvImage extends SwkShape {

    ImageIcon imageIcon;
    BufferedImage bufferedImage;

    SwkCanvImage(Shape shape, Spectrum swkCanvas) {
        super(shape, swkCanvas);
        storeCoords = new double[2];
    }

    /**
     * Accepts exactly two coordinates, the anchor x and y, and throws on any other count, leaving
     * the old anchor in place.
     */
    public void coords(Interp interp, Spectrum swkCanvas, double[] coords) throws TclException {

        if (coords.length != 2) {
            throw new TclException(interp, "wrong # coordinates: expected 2, got "
                    + coords.length);
        }
        storeCoords[0] = coords[0];
        storeCoords[1] = coords[1];
    }

    public String getType() {
        return "image";
    }
}
