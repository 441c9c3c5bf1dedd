/*
 * Handles -texture. The file name is kept for getValue. setValue loads the image through
 * ImageIcon, copies it into an ARGB BufferedImage and wraps that in a TexturePaint, which
 * paintShape prefers over the gradient and the fill.
 */
package com.welledex.swank.canvas;

import java.awt.Graphics2D;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import tcl.lang.TclString;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/** The item option -texture. */
public class TextureParameter extends CanvasParameter {
    public TextureParameter() {
        name = "texture";
        defaultValue = "";
    }

    public TclObject getValue(Interp interp, SwkShape swkShape) throws TclException {
        return TclString.newInstance(swkShape.textureName);
    }

    public void setValue(Interp interp, SwkShape swkShape, TclObject arg) throws TclException {
        // an image file tiled over the item; "" turns it off
        String file = arg.toString();
        swkShape.textureName = file;
        // Cleared before loading, so "" or an unreadable file leaves the item without a texture.
        swkShape.texturePaint = null;
        if (file.equals("")) {
            return;
        }
        ImageIcon icon = new ImageIcon(file);
        // ImageIcon reports a failed load by a width of -1 rather than by an exception.
        if (icon.getIconWidth() <= 0) {
            throw new TclException(interp, "couldn't read image \"" + file + "\"");
        }
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        g2.drawImage(icon.getImage(), 0, 0, null);
        g2.dispose();
        // Anchored at the origin with the image's own size, so a 16 x 16 image repeats every 16
        // pixels from (0,0) in drawing space.
        swkShape.texturePaint = new TexturePaint(image, new java.awt.Rectangle(0, 0, image.getWidth(), image.getHeight()));
    }
}
