/*
 * Items go in through addShape and out through removeShape. paintComponent walks the list in
 * order, so later items cover earlier ones, and hit-testing walks it backwards to find the topmost
 * item. A press stores the crosshairs item it hit in dragging, and the drags and the release go to
 * that item alone until the button is let go.
 */
package com.welledex.swank.canvas;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

import org.freehep.graphics2d.VectorGraphics;

import com.welledex.swank.GetValueOnEventThread;

/**
 * The toolkit canvas: a Swing component holding items (SwkShapes) in stacking order. It paints
 * them into an offscreen buffer the size of the component and shows the buffer; vector graphics
 * (FreeHEP's export) and printing get the items painted straight onto them. It keeps named
 * Transformers; "frac" maps 0..1 onto the whole component and follows its size. Mouse presses,
 * releases and drags go to the SwkCrossHairs items under the pointer.
 */
public class SwkImageCanvas extends JComponent {
    /**
     * Copy-on-write lets a paint iterate the list while another thread adds or removes items.
     */
    final List<SwkShape> shapes = new CopyOnWriteArrayList<>();
    final Map<String, Transformer> transformers = new HashMap<>();
    /**
     * Ids count up from 1 and are never reused.
     */
    int lastShapeId = 0;
    BufferedImage buffer = null;
    SwkCrossHairs dragging = null;

    public SwkImageCanvas(String name) {
        setName(name);
        setOpaque(true);
        setBackground(Color.WHITE);
        // Made here so that the lookup of "frac" in paintComponent never returns null.
        setTransformer("frac", null);
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // A press that misses every crosshairs item sets dragging to null, so the
                // following drags and release do nothing.
                dragging = crossHairsAt(e);
                if (dragging != null) {
                    dragging.processCrossHair(e, 0);
                }
            }

            public void mouseReleased(MouseEvent e) {
                if (dragging != null) {
                    dragging.processCrossHair(e, 1);
                }
                dragging = null;
            }

            public void mouseDragged(MouseEvent e) {
                if (dragging != null) {
                    dragging.processCrossHairMotion(e);
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    SwkCrossHairs crossHairsAt(MouseEvent e) {
        for (int i = shapes.size() - 1; i >= 0; i--) {
            SwkShape shape = shapes.get(i);
            // Only items in state 0, normal, take the mouse; the first hit found walking backwards
            // is the item drawn on top.
            if (shape instanceof SwkCrossHairs && shape.getState() == 0 && shape.hitShape(e.getX(), e.getY())) {
                return (SwkCrossHairs) shape;
            }
        }
        return null;
    }

    public Component getComponent() {
        return this;
    }

    public int getLastShapeId() {
        return lastShapeId;
    }

    /** Takes the next item id, which getLastShapeId then returns. */
    public int newShapeId() {
        // Not synchronized itself; SwkImageCanvasCmd calls it while holding the canvas lock.
        return ++lastShapeId;
    }

    public void addShape(SwkShape shape) {
        shapes.add(shape);
    }

    public SwkShape getShape(int id) {
        for (SwkShape shape : shapes) {
            if (shape.id == id) {
                return shape;
            }
        }
        return null;
    }

    public List<SwkShape> getShapes() {
        return shapes;
    }

    /**
     * Removes the item and disposes of it on the event thread, so no paint is using it; false
     * when there is no such item.
     */
    public boolean removeShape(final SwkShape shape) {
        // The item leaves the list at once, so the next paint already skips it.
        boolean removed = shapes.remove(shape);
        if (removed) {
            new GetValueOnEventThread() {
                public void run() {
                    shape.dispose();
                }
            }.execOnThread();
        }
        return removed;
    }

    public synchronized Transformer getTransformer(String name) {
        return transformers.get(name);
    }

    /** Registers transformer under name; a null transformer keeps the one there or makes a new one. */
    public synchronized Transformer setTransformer(String name, Transformer transformer) {
        // A null keeps any existing transformer, so calling this twice with null returns the same
        // object both times.
        if (transformer == null) {
            transformer = transformers.get(name);
            if (transformer == null) {
                transformer = new Transformer();
            }
        }
        transformers.put(name, transformer);
        return transformer;
    }

    public BufferedImage getBuffer() {
        return buffer;
    }

    protected void paintComponent(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        // Rescaled on every paint: with a 400 by 300 component, the frac point (0.5, 0.5) lands at
        // (200, 150).
        getTransformer("frac").getTransform().setToScale(w, h);
        // A new buffer is made only when the size has changed; otherwise the old one is reused and
        // painted over.
        if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
            buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        }
        // Vector output and printing get the items drawn on their own graphics, so the items are
        // not turned into a bitmap; the screen gets the buffer.
        boolean direct = g instanceof VectorGraphics || isPaintingForPrint();
        // g.create() gives a copy, so the dispose below leaves the caller's graphics usable.
        Graphics2D g2 = direct ? (Graphics2D) g.create() : buffer.createGraphics();
        g2.setColor(getBackground());
        // Clearing first matters because a reused buffer still holds the last frame.
        g2.fillRect(0, 0, w, h);
        for (SwkShape shape : shapes) {
            // State 2 is hidden.
            if (shape.getState() != 2) {
                shape.paintShape(g2);
            }
        }
        g2.dispose();
        if (!direct) {
            g.drawImage(buffer, 0, 0, null);
        }
    }
}
