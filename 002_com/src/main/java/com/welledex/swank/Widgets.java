/*
 * Each interpreter gets its own synchronized map from path to widget, which getMap creates on
 * first use. All lookups, additions and removals go through that map, so interpreters never see
 * each other's paths.
 */
package com.welledex.swank;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.pkg.java.ReflectObject;

/**
 * The widgets of each interpreter by Tk path name (".w", ".w.t"). The widget-making commands and
 * other widget kinds register here; commands taking a path look the widget up.
 */
public class Widgets {

    /**
     * Weak keys let an interpreter's map go once nothing else holds the interpreter.
     */
    private static final Map<Interp, Map<String, Object>> widgets =
            Collections.synchronizedMap(new WeakHashMap<Interp, Map<String, Object>>());

    private static Map<String, Object> getMap(Interp interp) {
        // Holding the outer lock makes the get and the put one step, so two threads asking for a
        // new interpreter's map receive the same map.
        synchronized (widgets) {
            Map<String, Object> map = widgets.get(interp);
            if (map == null) {
                map = Collections.synchronizedMap(new HashMap<String, Object>());
                widgets.put(interp, map);
            }
            return map;
        }
    }

    /** Registers widget (the Java object its users act on) under path. */
    public static void addWidget(Interp interp, String path, Object widget) {
        getMap(interp).put(path, widget);
    }

    /** Drops the widget at path and the widgets inside it (their paths start with path + "."). */
    public static void removeWidget(Interp interp, String path) {
        Map<String, Object> map = getMap(interp);
        // Collections.synchronizedMap requires its lock to be held while its key set is iterated.
        synchronized (map) {
            // Removing ".w" drops ".w" and ".w.t" but keeps ".wx"; removing "." drops every path.
            map.keySet().removeIf(p -> p.equals(path) || p.startsWith(path.equals(".") ? "." : path + "."));
        }
    }

    /** Returns the Java object registered under path, or null. */
    public static Object getWidgetObject(Interp interp, String path) {
        return getMap(interp).get(path);
    }

    /** Returns a Java handle (a ReflectObject) for the widget at path, or null for an unknown path. */
    public static Object getWidget(Interp interp, String path) throws TclException {
        Object widget = getWidgetObject(interp, path);
        return widget == null ? null : ReflectObject.newInstance(interp, widget.getClass(), widget);
    }

    /** The Frame or Window holding the container (or the container itself when it is one). */
    public static Component getFrameOrWindow(Container container) {
        Component comp = container;
        while (comp != null && !(comp instanceof Window)) {
            comp = comp.getParent();
        }
        // With no Window above it, the container itself is returned.
        return comp == null ? container : comp;
    }
}
