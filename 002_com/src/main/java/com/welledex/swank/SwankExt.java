package com.welledex.swank;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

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
 * "fxframe .w.f ?-width w? ?-height h?" a JFXPanel (a JavaFX scene holder).
 * Each registers its widget in Widgets under its path and returns the path.
 */
public class SwankExt extends Extension {

    public void init(Interp interp) {
        interp.createCommand("toplevel", new WidgetCmd(true));
        interp.createCommand("table", new WidgetCmd(false));
        interp.createCommand("fxframe", new WidgetCmd(false));
    }

    static class WidgetCmd implements Command {

        final boolean toplevel;

        WidgetCmd(boolean toplevel) {
            this.toplevel = toplevel;
        }

        public void cmdProc(final Interp interp, TclObject[] argv) throws TclException {
            if (argv.length < 2 || argv.length % 2 != 0) {
                throw new TclNumArgsException(interp, 1, argv, "pathName ?-option value ...?");
            }
            final String path = argv[1].toString();
            if (!path.startsWith(".") || path.endsWith(".") && !path.equals(".")) {
                throw new TclException(interp, "bad window path name \"" + path + "\"");
            }
            if (Widgets.getWidgetObject(interp, path) != null) {
                throw new TclException(interp, "window name \"" + path + "\" already exists");
            }
            String title = path;
            final Dimension size = new Dimension(200, 200);
            boolean sized = false;
            for (int i = 2; i < argv.length; i += 2) {
                String opt = argv[i].toString();
                if (toplevel && opt.equals("-title")) {
                    title = argv[i + 1].toString();
                } else if (opt.equals("-width")) {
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
            final String parentPath = dot == 0 ? "." : path.substring(0, dot);
            Object parent = null;
            if (!toplevel) {
                parent = Widgets.getWidgetObject(interp, parentPath);
                if (parent == null && parentPath.equals(".")) {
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
                final boolean tableSized = sized;
                final boolean fx = argv[0].toString().endsWith("fxframe");
                final JComponent[] table = new JComponent[1];
                new GetValueOnEventThread() {
                    public void run() {
                        // "fxframe" holds a JFXPanel (for JavaFX scenes) at its size; "table" a scrolled SwkJTable.
                        if (fx) Platform.setImplicitExit(false); // JavaFX stays up for later panels when one closes
                        table[0] = fx ? new JFXPanel() : new SwkJTable();
                        table[0].setName(path);
                        JComponent scrollPane = fx ? table[0] : new JScrollPane(table[0]);
                        if (tableSized || fx) scrollPane.setPreferredSize(size);
                        Container target = container instanceof JFrame ? ((JFrame) container).getContentPane() : container;
                        target.add(scrollPane);
                        target.validate();
                        // Like Tk's geometry propagation: a window given no size fits its contents.
                        Object window = Widgets.getFrameOrWindow(container);
                        if (window instanceof JFrame && !((JFrame) window).getContentPane().isPreferredSizeSet()) {
                            ((Window) window).pack();
                        }
                        target.repaint();
                    }
                }.execOnThread();
                Widgets.addWidget(interp, path, table[0]);
            }
            interp.setResult(path);
        }

        static JFrame makeToplevel(Interp interp, final String path, final String title,
                final Dimension size, final boolean sized) {
            final JFrame[] frame = new JFrame[1];
            new GetValueOnEventThread() {
                public void run() {
                    frame[0] = new JFrame(title);
                    frame[0].setName(path);
                    frame[0].setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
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
    }
}
