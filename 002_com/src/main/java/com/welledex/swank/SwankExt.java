/*
 * Registers the Tk-like widget commands with the interpreter. toplevel, table and fxframe share
 * WidgetCmd, which checks the path and the option pairs and then resolves the parent. The root "."
 * is created on demand for children of it. Swing work runs on the event thread through
 * GetValueOnEventThread, and the widget is added to Widgets after that call returns. When a
 * toplevel closes, its entry, any Spectrum windows inside it and its canvas items are removed.
 */
package com.welledex.swank;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import com.eltalix.datachord.graphing.LinkedGraphs;
import com.eltalix.datachord.spectra.Spectrum;
import com.welledex.swank.canvas.SwkImageCanvas;
import com.welledex.swank.canvas.SwkShape;

import tcl.lang.Command;
import tcl.lang.Extension;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;

/**
 * The toolkit's widget-making commands, in Tk's form "command pathName ?-option value ...?":
 * "toplevel .w ?-title t? ?-width w? ?-height h?" opens a window, and
 * "table .w.t ?-width w? ?-height h?" puts a SwkJTable in a scroll pane into its parent .w,
 * and "fxframe .w.fx ?-width w? ?-height h?" puts a JFXPanel (a JavaFX scene holder) there.
 * Each registers its widget in Widgets under its path and returns the path.
 */
public class SwankExt extends Extension {

    /**
     * The canvas and popupmenu commands have their own classes; the other three share WidgetCmd
     * and differ only by kind.
     */
    public void init(Interp interp) {
        interp.createCommand("toplevel", new WidgetCmd("toplevel"));
        interp.createCommand("table", new WidgetCmd("table"));
        interp.createCommand("fxframe", new WidgetCmd("fxframe"));
        interp.createCommand("canvas", new com.welledex.swank.canvas.SwkImageCanvasCmd());
        interp.createCommand("popupmenu", new SwkPopupMenuCmd());
    }

    static class WidgetCmd implements Command {

        final String kind;
        /**
         * Only toplevel accepts -title, and it makes a JFrame instead of a child component.
         */
        final boolean toplevel;

        WidgetCmd(String kind) {
            this.kind = kind;
            this.toplevel = kind.equals("toplevel");
        }

        /**
         * Unchecked exceptions from Swing become Tcl errors naming the command and path, so a
         * script can catch them.
         */
        public void cmdProc(Interp interp, TclObject[] argv) throws TclException {
            try {
                cmdProc2(interp, argv);
            } catch (RuntimeException e) {
                // e.g. no display: Swing throws HeadlessException
                throw new TclException(interp, argv[0] + " " + argv[1] + ": " + e);
            }
        }

        void cmdProc2(final Interp interp, TclObject[] argv) throws TclException {
            // The command name and path come first, then option-value pairs, so the count is
            // always even: "table .t -width 300" has 4 words, and a trailing option with no value
            // makes it odd.
            if (argv.length < 2 || argv.length % 2 != 0) {
                throw new TclNumArgsException(interp, 1, argv, "pathName ?-option value ...?");
            }
            final String path = argv[1].toString();
            // The path must start with a dot and must not end with one, except "." itself; ".w."
            // is rejected.
            if (!path.startsWith(".") || path.endsWith(".") && !path.equals(".")) {
                throw new TclException(interp, "bad window path name \"" + path + "\"");
            }
            if (Widgets.getWidgetObject(interp, path) != null) {
                throw new TclException(interp, "window name \"" + path + "\" already exists");
            }
            String title = path;
            // 200x200 is used when neither -width nor -height is given. Giving only one keeps 200
            // for the other.
            final Dimension size = new Dimension(200, 200);
            boolean sized = false;
            for (int i = 2; i < argv.length; i += 2) {
                String opt = argv[i].toString();
                if (toplevel && opt.equals("-title")) {
                    title = argv[i + 1].toString();
                } else if (opt.equals("-width")) {
                    // With no component, getTkSize converts units like "5c" at the default
                    // toolkit's screen resolution.
                    size.width = SwankUtil.getTkSize(interp, null, argv[i + 1]);
                    sized = true;
                } else if (opt.equals("-height")) {
                    size.height = SwankUtil.getTkSize(interp, null, argv[i + 1]);
                    sized = true;
                } else {
                    throw new TclException(interp, "unknown option \"" + opt + "\"");
                }
            }
            int dot = path.lastIndexOf('.');
            // ".w" has parent "." and ".w.t" has parent ".w".
            final String parentPath = dot == 0 ? "." : path.substring(0, dot);
            Object parent = null;
            if (!toplevel) {
                parent = Widgets.getWidgetObject(interp, parentPath);
                if (parent == null && parentPath.equals(".")) {
                    // As in Tk, a child of "." creates the root window when it does not exist yet.
                    parent = makeToplevel(interp, ".", ".", new Dimension(200, 200), false);
                }
                if (!(parent instanceof Container)) {
                    throw new TclException(interp, "bad window path name \"" + parentPath + "\"");
                }
            } else if (!parentPath.equals(".") && Widgets.getWidgetObject(interp, parentPath) == null) {
                throw new TclException(interp, "bad window path name \"" + parentPath + "\"");
            }
            if (toplevel) {
                makeToplevel(interp, path, title, size, sized);
            } else {
                final Container container = (Container) parent;
                // A final copy of sized, which the anonymous class below can capture.
                final boolean childSized = sized;
                final JComponent[] widget = new JComponent[1];
                new GetValueOnEventThread() {
                    public void run() {
                        JComponent view;
                        if (kind.equals("table")) {
                            // A table sits inside a scroll pane, and the scroll pane is what gets
                            // the size and goes into the parent. A JFXPanel is added directly.
                            widget[0] = new SwkJTable();
                            view = new JScrollPane(widget[0]);
                        } else {
                            view = widget[0] = new JFXPanel();
                            // This keeps the JavaFX runtime alive after its last window closes, so
                            // later JFXPanels still work.
                            Platform.setImplicitExit(false);
                        }
                        widget[0].setName(path);
                        if (childSized) view.setPreferredSize(size);
                        Container target = container instanceof JFrame ? ((JFrame) container).getContentPane() : container;
                        target.add(view);
                        target.validate();
                        // Like Tk's geometry propagation: a window given no size fits its contents.
                        Object window = Widgets.getFrameOrWindow(container);
                        // The content pane has a preferred size only when the toplevel was given
                        // -width or -height (see makeToplevel). Without one the window is packed
                        // to fit what it now holds.
                        if (window instanceof JFrame && !((JFrame) window).getContentPane().isPreferredSizeSet()) {
                            ((Window) window).pack();
                        }
                        target.repaint();
                    }
                }.execOnThread();
                // Registered only after execOnThread returns, so widget[0] is already set.
                Widgets.addWidget(interp, path, widget[0]);
            }
            interp.setResult(path);
        }

        /**
         * Creates, shows and registers a JFrame on the event thread and returns it. It is used for
         * toplevel and for the implicit root ".".
         */
        static JFrame makeToplevel(final Interp interp, final String path, final String title,
                final Dimension size, final boolean sized) {
            final JFrame[] frame = new JFrame[1];
            new GetValueOnEventThread() {
                public void run() {
                    frame[0] = new JFrame(title);
                    frame[0].setName(path);
                    // Disposing on close is what fires windowClosed, which runs the cleanup below.
                    frame[0].setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                    frame[0].addWindowListener(new WindowAdapter() {
                        public void windowClosed(WindowEvent e) {
                            Widgets.removeWidget(interp, path);
                            // its spectrum windows leave the linked graphs and the window list, and stop being active
                            for (Spectrum spectrum : Spectrum.windows.values().toArray(new Spectrum[0])) {
                                if (SwingUtilities.isDescendingFrom(spectrum, frame[0])) {
                                    Spectrum.windows.remove(spectrum.getName());
                                    LinkedGraphs.remove(spectrum.getName());
                                    if (LinkedGraphs.getActiveGraph() == spectrum) {
                                        LinkedGraphs.setActiveGraph(null);
                                    }
                                }
                            }
                            // Canvases anywhere inside the frame, at any depth, lose their shapes.
                            disposeCanvasItems(frame[0]);
                        }
                    });
                    // When sized, the size is for the content area, and pack adds the frame
                    // decorations around it. Otherwise the whole frame, decorations included, is
                    // 200x200 or the given size.
                    if (sized) {
                        frame[0].getContentPane().setPreferredSize(size);
                        frame[0].pack();
                    } else frame[0].setSize(size);
                    frame[0].setVisible(true);
                }
            }.execOnThread();
            Widgets.addWidget(interp, path, frame[0]);
            return frame[0];
        }

        /** Deletes the items of the canvases inside container, as the canvas's delete does. */
        static void disposeCanvasItems(Container container) {
            // Depth-first walk of the component tree. Canvases are emptied and not descended into;
            // every other Container is searched.
            for (Component comp : container.getComponents()) {
                if (comp instanceof SwkImageCanvas) {
                    SwkImageCanvas canvas = (SwkImageCanvas) comp;
                    for (SwkShape shape : canvas.getShapes()) {
                        canvas.removeShape(shape);
                    }
                } else if (comp instanceof Container) {
                    disposeCanvasItems((Container) comp);
                }
            }
        }
    }
}
