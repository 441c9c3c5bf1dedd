/*
 * Implements a Tcl command that checks a dotted widget path, builds a Spectrum for it, applies its
 * options and, when a parent exists, adds it to that parent on the event thread. It then registers
 * the widget under the path in Widgets, LinkedGraphs and Spectrum.windows, and creates the path's
 * own command. All checks come before construction, so a rejected path creates no widget and
 * registers nothing.
 */
package com.eltalix.datachord.spectra;

import com.eltalix.datachord.graphing.LinkedGraphs;
import com.welledex.swank.GetValueOnEventThread;
import com.welledex.swank.Widgets;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JFrame;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;

/**
 * "spectrum pathName ?-option value ...?": makes a Spectrum widget, puts it into its parent
 * window when there is one (".w" for ".w.s"), registers it in Widgets and LinkedGraphs, makes its
 * widget command and applies the options. The result is the path.
 */
public class SpectrumCmd implements Command {

    public void cmdProc(final Interp interp, TclObject[] argv) throws TclException {
        // argv holds the command name and the path, then option/value pairs, so its length must be
        // even and at least 2; "spectrum .s -x 1" has 4 words and passes.
        if ((argv.length < 2) || (argv.length % 2 != 0)) {
            throw new TclNumArgsException(interp, 1, argv, "pathName ?-option value ...?");
        }
        final String path = argv[1].toString();
        int dot = path.lastIndexOf('.');
        // Rejects a path with no dot, one ending in a dot such as ".w.", or one already
        // registered, so a second "spectrum .s" fails here.
        if ((dot < 0) || path.endsWith(".") || (Widgets.getWidgetObject(interp, path) != null)) {
            throw new TclException(interp, "bad window path name \"" + path + "\"");
        }
        // For ".s" the last dot is at index 0, so there is no parent; for ".w.s" the parent looked
        // up is ".w".
        Object parent = dot == 0 ? null : Widgets.getWidgetObject(interp, path.substring(0, dot));
        // A parent path that is not registered gives null, which is not a Container and fails
        // here.
        if ((dot > 0) && !(parent instanceof Container)) {
            throw new TclException(interp, "bad window path name \"" + path.substring(0, dot) + "\"");
        }
        final Spectrum spectrum = new Spectrum(interp, path, "Spectrum");
        spectrum.setName(path);
        spectrum.setPreferredSize(new Dimension(400, 300)); // the canvas widget's default size
        spectrum.configure(interp, argv, 2);
        if (parent != null) {
            // A JFrame parent receives the widget in its content pane rather than in the frame
            // itself.
            final Container container = parent instanceof JFrame ? ((JFrame) parent).getContentPane() : (Container) parent;
            new GetValueOnEventThread() {

                public void run() {
                    container.add(spectrum);
                    container.validate();
                    Object window = Widgets.getFrameOrWindow(container);
                    // Packs only when the content pane has no explicit preferred size, so a frame
                    // given a fixed size keeps it.
                    if ((window instanceof JFrame) && !((JFrame) window).getContentPane().isPreferredSizeSet()) {
                        ((Window) window).pack();
                    }
                    container.repaint();
                }
            }.execOnThread();
        }
        Widgets.addWidget(interp, path, spectrum);
        LinkedGraphs.add(path, spectrum);
        Spectrum.windows.put(path, spectrum);
        // From here on the path is also a Tcl command, handled by SpectrumWidgetCmd.
        interp.createCommand(path, new SpectrumWidgetCmd());
        interp.setResult(path);
    }
}
