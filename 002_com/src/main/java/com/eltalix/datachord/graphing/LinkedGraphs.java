/*
 * Keeps a registry of open linked windows by name and a separate pointer to the active window.
 * remove only drops the name from the map; the active window changes only through setActiveGraph.
 */
package com.eltalix.datachord.graphing;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The open linked windows by name, in the order they were added, and the active one. */
public class LinkedGraphs {
    /**
     * Adding an existing name replaces its window but keeps its place in the order.
     */
    public static Map<String, LinkedGraph> linkedGraphs = Collections.synchronizedMap(new LinkedHashMap<String, LinkedGraph>());
    static LinkedGraph activeGraph = null;

    public static void add(String name, LinkedGraph linkedGraph) {
        linkedGraphs.put(name, linkedGraph);
    }

    public static void remove(String name) {
        linkedGraphs.remove(name);
    }

    public static LinkedGraph getActiveGraph() {
        return activeGraph;
    }

    public static void setActiveGraph(LinkedGraph linkedGraph) {
        activeGraph = linkedGraph;
    }
}
