/*
 * Implements a Tcl command that builds an editable HTML editor and puts it inside an existing
 * parent widget. The path's last dot splits it into the parent and the new name. The root "." is
 * created on demand. The parent must be a registered Container, the name must be free and the file
 * readable, and all of this is checked before any Swing work. The pane is then built, filled and
 * added on the Swing event thread through GetValueOnEventThread. Only after that call returns is
 * the pane registered in Widgets and the path set as the result.
 */
package com.eltalix.datachord.utilities;

import com.welledex.swank.GetValueOnEventThread;
import com.welledex.swank.Widgets;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;

/**
 * Tcl command "ekit pathName ?file?": an editable HTML pane (a JEditorPane with the HTML kit, in a
 * scroll pane) put into its parent window and registered under pathName, showing file if given.
 */
public class EkitCmd implements Command {

    public void cmdProc(Interp interp, TclObject[] argv) throws TclException {
        if (argv.length < 2 || argv.length > 3) {
            throw new TclNumArgsException(interp, 1, argv, "pathName ?file?");
        }
        final String path = argv[1].toString();
        int dot = path.lastIndexOf('.');
        // The parent is everything before the last dot. ".ed" has its dot at 0, so the parent is
        // "."; ".w.ed" gives ".w". A name with no dot gets "." here but is rejected below because
        // dot is negative.
        String parentPath = dot <= 0 ? "." : path.substring(0, dot);
        // Only direct children of the root need ".", and it is made through the interpreter's own
        // toplevel command.
        if (dot == 0 && Widgets.getWidgetObject(interp, ".") == null) {
            interp.eval("toplevel ."); // "." is made when missing, as table and fxframe do
        }
        final Object parent = Widgets.getWidgetObject(interp, parentPath);
        if (dot < 0 || !(parent instanceof Container)) {
            throw new TclException(interp, "bad window path name \"" + parentPath + "\"");
        }
        if (Widgets.getWidgetObject(interp, path) != null) {
            throw new TclException(interp, "window name \"" + path + "\" already exists");
        }
        // The file is checked before any widget is built, so a bad name fails with nothing added
        // to the parent.
        final File file = argv.length == 3 ? new File(argv[2].toString()) : null;
        if (file != null && !file.canRead()) {
            throw new TclException(interp, "couldn't read file \"" + file + "\"");
        }
        // One-element arrays carry the pane and the error text out of the anonymous class, whose
        // captured locals must be final.
        final JEditorPane[] pane = new JEditorPane[1];
        final String[] error = new String[1];
        new GetValueOnEventThread() {
            public void run() {
                HTMLEditorKit kit = new HTMLEditorKit();
                pane[0] = new JEditorPane();
                pane[0].setEditorKit(kit);
                pane[0].setEditable(true);
                pane[0].setName(path);
                try {
                    if (file != null) { // read here, not by setPage, which loads HTML in the background
                        HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
                        // The base URL lets relative links and images in the HTML resolve against
                        // the file's own directory.
                        doc.setBase(file.toURI().toURL());
                        try (InputStream in = new FileInputStream(file)) {
                            pane[0].read(in, doc);
                        }
                    }
                } catch (Exception e) {
                    // run() cannot throw a checked exception, so the message is kept here and
                    // turned into a TclException on the interpreter's thread.
                    error[0] = e.getMessage();
                }
                // A JFrame takes its children through its content pane, not directly.
                Container target = parent instanceof JFrame ? ((JFrame) parent).getContentPane() : (Container) parent;
                target.add(new JScrollPane(pane[0]));
                Object window = Widgets.getFrameOrWindow(target);
                if (window instanceof Window) {
                    ((Window) window).validate();
                }
            }
        }.execOnThread();
        // execOnThread has returned by now, so both pane[0] and error[0] hold what run() wrote.
        if (error[0] != null) {
            throw new TclException(interp, "couldn't read file \"" + file + "\": " + error[0]);
        }
        Widgets.addWidget(interp, path, pane[0]);
        interp.setResult(path);
    }
}
