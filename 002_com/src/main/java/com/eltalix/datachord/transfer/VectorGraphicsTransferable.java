/*
 * Clipboard contents for a component. The constructor paints the component once into a bitmap and,
 * when asked, into SVG bytes, then fixes the flavour list. getTransferData hands back these stored
 * results, so later changes to the component are not seen. The flavour order is image, then SVG,
 * then text.
 */
package com.eltalix.datachord.transfer;

import com.welledex.swank.GetValueOnEventThread;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.freehep.graphicsio.svg.SVGGraphics2D;

/**
 * A component's drawing for the clipboard, taken when made: as an image, as SVG vector graphics
 * (written with FreeHEP) when vector is true, and as the text given, if any.
 */
public class VectorGraphicsTransferable implements Transferable {
    /**
     * The SVG flavour's representation is an InputStream, so each request gets a new stream over
     * the stored bytes.
     */
    public static final DataFlavor svgFlavor = new DataFlavor("image/svg+xml; class=java.io.InputStream", "SVG");
    BufferedImage image;
    byte[] svg;
    final String text;
    final DataFlavor[] flavors;

    public VectorGraphicsTransferable(Component comp, boolean vector) {
        this(comp, vector, null);
    }

    public VectorGraphicsTransferable(final Component comp, final boolean vector, String text) {
        this.text = text;
        // run() does the painting through GetValueOnEventThread and writes image and svg there.
        new GetValueOnEventThread() {
            public void run() {
                Dimension dim = comp.getSize();
                // A zero-size component still gets a 1×1 image, since BufferedImage rejects sizes
                // of zero.
                image = new BufferedImage(Math.max(1, dim.width), Math.max(1, dim.height), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                comp.print(g);
                g.dispose();
                if (vector) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    SVGGraphics2D out = new SVGGraphics2D(bytes, dim);
                    // The SVG document is opened before the component paints into it and closed
                    // after, and the bytes are read only after endExport.
                    out.startExport();
                    comp.print(out);
                    out.endExport();
                    out.dispose();
                    svg = bytes.toByteArray();
                }
            }
        }.execOnThread();
        ArrayList<DataFlavor> list = new ArrayList<DataFlavor>();
        list.add(DataFlavor.imageFlavor);
        // Flavours are listed only for what was produced, so isDataFlavorSupported guards every
        // field read below.
        if (vector) {
            list.add(svgFlavor);
        }
        if (text != null) {
            list.add(DataFlavor.stringFlavor);
        }
        flavors = list.toArray(new DataFlavor[list.size()]);
    }

    public DataFlavor[] getTransferDataFlavors() {
        // A copy, so callers cannot change the stored flavour list.
        return flavors.clone();
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor f : flavors) {
            if (f.equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        if (flavor.equals(DataFlavor.imageFlavor)) {
            // The stored BufferedImage itself is returned, not a copy.
            return image;
        }
        // Any other supported flavour is SVG or string, and a string request returns the stored
        // text.
        return flavor.equals(svgFlavor) ? new ByteArrayInputStream(svg) : text;
    }
}
