/*
 * Backs the -bitmap option of a canvas bitmap item. Reading returns the file name the item's
 * ImageIcon was built from. Writing checks that the file can be read, then replaces the icon.
 */
package com.eltalix.datachord.spectra;

import java.io.File;

import javax.swing.ImageIcon;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/** -bitmap fileName: the image file (any format ImageIcon reads) a bitmap item shows. */
class BitmapParameter extends CanvasParameter {

    BitmapParameter() {
        name = "bitmap";
    }

    public TclObject getValue(Interp interp, SwkShape swkShape) throws TclException {
        ImageIcon image = ((SwkCanvBitmap) swkShape).getImageIcon();
        // An ImageIcon built from a file name keeps that name as its description, so the value
        // reads back as the file name given. No image reads as "".
        return TclString.newInstance(image == null ? "" : image.getDescription());
    }

    public void setValue(Interp interp, SwkShape swkShape, TclObject value) throws TclException {
        String fileName = value.toString();
        // An empty value removes the image without touching the file system.
        if (fileName.equals("")) {
            ((SwkCanvBitmap) swkShape).setImageIcon(null);
            return;
        }
        // The file is checked before the icon is built, so a bad name raises a Tcl error and
        // leaves the current image in place.
        if (!new File(fileName).canRead()) {
            throw new TclException(interp, "bitmap \"" + fileName + "\" not defined");
        }
        ((SwkCanvBitmap) swkShape).setImageIcon(new ImageIcon(fileName));
    }
}
