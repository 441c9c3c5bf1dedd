/*
 * Places a registered Swing component on the spectrum as its child. The item's rectangle is the
 * transformed point plus the component's preferred size. Adding the component, setting its bounds
 * and setting its visibility are queued on the event thread. Setting -window first disposes of any
 * earlier component and then attaches the new one. paintShape draws nothing because the component
 * paints itself.
 */
package com.eltalix.datachord.spectra;

import com.welledex.swank.Widgets;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * "create window x y -window pathName": places the widget registered under pathName on the
 * spectrum with its top left corner at x y, at its preferred size.
 */
public class SwkCanvWindow extends SwkShape {

    static CanvasParameter[] parameters = {
        new WindowParameter(), new TagParameter(), new StateParameter(), new TransformerParameter()
    };
    static Map parameterMap = new TreeMap();

    static {
        initializeParameters(parameters, parameterMap);
    }
    String windowName = "";
    Component component = null;

    SwkCanvWindow(Shape shape, Spectrum canvas) {
        super(shape, canvas);
        outline = null;
        storeCoords = new double[2];
    }

    CanvasParameter[] getParameters() {
        return parameters;
    }

    public Map getParameterMap() {
        return parameterMap;
    }

    public void coords(Interp interp, Spectrum swkCanvas, double[] coords) throws TclException {
        checkCount(interp, coords, 2, 2);
        storeCoords = new double[]{coords[0], coords[1]};
        applyCoordinates();
    }

    /** Puts the component at the (transformed) point, on the event thread. */
    public void applyCoordinates() {
        final Component comp = component;
        // Before -window is set, or with no canvas, only the coordinates are kept; setting -window
        // later calls this again and places the component.
        if ((comp == null) || (canvas == null)) {
            return;
        }
        // Only the point is transformed; the component keeps its preferred size whatever the
        // transform scales.
        double[] pt = {storeCoords[0], storeCoords[1]};
        AffineTransform aT = getTransform();
        if (aT != null) {
            aT.transform(pt, 0, pt, 0, 1);
        }
        // The preferred size is read on each call, so the rectangle follows a size change only
        // when coordinates are applied again.
        Dimension size = comp.getPreferredSize();
        shape = new Rectangle2D.Double(pt[0], pt[1], size.width, size.height);
        // The spectrum, component and rectangle are captured now, so the queued task uses them
        // even if the fields change before it runs.
        final Spectrum spectrum = canvas;
        final Rectangle2D r = (Rectangle2D) shape;
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // Adds the component only if it is not already a child, so repeated calls just
                // move it.
                if (comp.getParent() != spectrum) {
                    spectrum.add(comp);
                }
                comp.setBounds(r.getBounds());
                // State 2 is "hidden", so a hidden item's component is made invisible and any
                // other state shows it.
                comp.setVisible(state != 2);
            }
        });
    }

    Shape getDrawShape() {
        return shape;
    }

    void paintShape(java.awt.Graphics2D g2) {
    }

    /**
     * The removal is queued, and the component field is left as it is; WindowParameter replaces it
     * right after this call.
     */
    void dispose() {
        final Component comp = component;
        if ((comp != null) && (canvas != null)) {
            final Spectrum spectrum = canvas;
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    spectrum.remove(comp);
                    spectrum.repaint();
                }
            });
        }
    }

    public String getType() {
        return "window";
    }

    static class WindowParameter extends CanvasParameter {

        WindowParameter() {
            name = "window";
        }

        public TclObject getValue(Interp interp, SwkShape shape) throws TclException {
            return TclString.newInstance(((SwkCanvWindow) shape).windowName);
        }

        public void setValue(Interp interp, SwkShape shape, TclObject value) throws TclException {
            SwkCanvWindow window = (SwkCanvWindow) shape;
            Object widget = Widgets.getWidgetObject(interp, value.toString());
            // An unregistered name, or a widget that is not a Component, fails before anything
            // changes.
            if (!(widget instanceof Component)) {
                throw new TclException(interp, "bad window path name \"" + value + "\"");
            }
            // Both this removal and the add in applyCoordinates go through invokeLater and run in
            // that order, so setting the same window again removes it and then adds it back.
            window.dispose();
            window.windowName = value.toString();
            window.component = (Component) widget;
            window.applyCoordinates();
        }
    }
}
