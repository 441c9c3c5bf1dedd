/*
 * Implements the Tcl command that selects or reports the active window and passes every other
 * subcommand on. The active window is looked up in LinkedGraphs by name, or else taken from the
 * Swank widget of that path when the widget implements LinkedGraph. Later calls are routed by the
 * active window's class to one of two widget commands, which receive argv unchanged.
 */
package com.eltalix.datachord.graphing;

import com.welledex.swank.Widgets;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;

/**
 * "nv_win": "nv_win active ?name?" reports or sets the active graph (a spectrum widget's path or a
 * canvas spectrum's name); every other subcommand goes to the widget command of the active graph,
 * that of spectra for a spectrum widget and that of cvspectra for a spectrum on a canvas.
 */
public class LinkedGraphCmd implements Command {

    /**
     * Both delegates are made once per command instance and reused on every call.
     */
    final Command spectrumCmd = new com.eltalix.datachord.spectra.SpectrumWidgetCmd();
    final Command canvasSpectrumCmd = new com.eltalix.datachord.cvspectra.SpectrumWidgetCmd();

    public void cmdProc(Interp interp, TclObject[] argv) throws TclException {
        if (argv.length < 2) {
            throw new TclNumArgsException(interp, 1, argv, "option ?arg ...?");
        }
        if (argv[1].toString().equals("active")) {
            if (argv.length > 3) {
                throw new TclNumArgsException(interp, 2, argv, "?name?");
            }
            if (argv.length == 3) {
                String name = argv[2].toString();
                LinkedGraph graph = LinkedGraphs.linkedGraphs.get(name);
                Object widget = Widgets.getWidgetObject(interp, name);
                // A name registered in LinkedGraphs takes precedence over a widget of the same
                // path.
                if ((graph == null) && (widget instanceof LinkedGraph)) {
                    graph = (LinkedGraph) widget;
                }
                if (graph == null) {
                    throw new TclException(interp, "bad window path name \"" + name + "\"");
                }
                LinkedGraphs.setActiveGraph(graph);
            }
            LinkedGraph active = LinkedGraphs.getActiveGraph();
            // With no active window the result is the empty string.
            interp.setResult(active == null ? "" : active.getName());
            return;
        }
        // With no active window instanceof is false, so the call goes to the spectra widget
        // command.
        if (LinkedGraphs.getActiveGraph() instanceof com.eltalix.datachord.cvspectra.SpectrumShape) {
            canvasSpectrumCmd.cmdProc(interp, argv);
        } else {
            spectrumCmd.cmdProc(interp, argv);
        }
    }
}
