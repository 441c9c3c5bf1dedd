package com.eltalix.datachord.transfer;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;

/**
 * A picture of a component for the clipboard: as an image (the component painted, at once when
 * paintNow is set, else when asked for) and as text (the description given).
 */
public class VectorGraphicsTransferable implements Transferable {
    final Component component;
    final String text;
    BufferedImage image = null;

    public VectorGraphicsTransferable(Component component, boolean paintNow, String text) {
        this.component = component;
        this.text = text;
        if (paintNow) {
            image = paint();
        }
    }

    public VectorGraphicsTransferable(Component component, boolean paintNow) {
        this(component, paintNow, "");
    }

    BufferedImage paint() {
        BufferedImage bImage = new BufferedImage(Math.max(1, component.getWidth()), Math.max(1, component.getHeight()), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = bImage.createGraphics();
        component.paint(g2);
        g2.dispose();
        return bImage;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{DataFlavor.imageFlavor, DataFlavor.stringFlavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(DataFlavor.imageFlavor) || flavor.equals(DataFlavor.stringFlavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (flavor.equals(DataFlavor.stringFlavor)) {
            return text;
        }
        if (!flavor.equals(DataFlavor.imageFlavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        if (image == null) {
            image = paint();
        }
        return image;
    }
}
