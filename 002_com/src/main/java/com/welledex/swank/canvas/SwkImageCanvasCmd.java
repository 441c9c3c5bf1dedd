/*
 * One class serves two roles. Built with no canvas, it is the creation command: makeCanvas builds
 * a canvas on the event thread, registers it in Widgets and installs a second instance bound to
 * that canvas as the widget command. Every later call then goes to widgetCmd, which picks the
 * subcommand by index and works on the items through SwkImageCanvas. Item types live in a
 * per-canvas map from type name to SwkShape class, so newtype must run before create can use a new
 * name. Options after the coordinates are handed to the shape's configShape.
 */
package com.welledex.swank.canvas;

import com.welledex.swank.GetValueOnEventThread;
import com.welledex.swank.SwankUtil;
import com.welledex.swank.SwkException;
import com.welledex.swank.Widgets;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFrame;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclIndex;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;

/**
 * "canvas pathName ?-width w? ?-height h? ?-background color?" puts an SwkImageCanvas into the
 * window pathName's parent names and makes the widget command pathName:
 * newtype name class, create type x1 y1 x2 y2 ?-option value ...?, coords id ?x1 y1 x2 y2?,
 * itemconfigure id ?-option value ...?, itemcget id -option, type id, delete id ?id ...?.
 */
public class SwkImageCanvasCmd implements Command {
    /**
     * Sorted names whose positions are the OPT_ constants below; TclIndex.get returns that
     * position.
     */
    static final String[] SUBCMDS = {"coords", "create", "delete", "itemcget", "itemconfigure", "newtype", "type"};
    static final int OPT_COORDS = 0, OPT_CREATE = 1, OPT_DELETE = 2, OPT_ITEMCGET = 3, OPT_ITEMCONFIGURE = 4,
            OPT_NEWTYPE = 5, OPT_TYPE = 6;
    final SwkImageCanvas canvas;
    /**
     * Kept per canvas, so a type added with newtype is known only to that canvas.
     */
    final HashMap<String, Class<?>> newTypes;

    public SwkImageCanvasCmd() {
        canvas = null;
        newTypes = null;
    }

    SwkImageCanvasCmd(SwkImageCanvas canvas) {
        this.canvas = canvas;
        newTypes = new HashMap<>();
        // Every canvas starts with the type rectangle, backed by SwkShape itself.
        newTypes.put("rectangle", SwkShape.class);
    }

    public void cmdProc(Interp interp, TclObject[] argv) throws TclException {
        if (canvas == null) {
            makeCanvas(interp, argv);
        } else {
            widgetCmd(interp, argv);
        }
    }

    void makeCanvas(final Interp interp, TclObject[] argv) throws TclException {
        // "canvas .c" is two words and each option adds two, so an odd count means an option
        // without its value.
        if (argv.length < 2 || argv.length % 2 != 0) {
            throw new TclNumArgsException(interp, 1, argv, "pathName ?-option value ...?");
        }
        final String path = argv[1].toString();
        int dot = path.lastIndexOf('.');
        // The path needs a dot and can't end in one: ".c" has the parent ".", and ".f.c" has the
        // parent ".f".
        if (dot < 0 || path.endsWith(".")) {
            throw new TclException(interp, "bad window path name \"" + path + "\"");
        }
        if (Widgets.getWidgetObject(interp, path) != null) {
            throw new TclException(interp, "window name \"" + path + "\" already exists");
        }
        String parentPath = dot == 0 ? "." : path.substring(0, dot);
        Object parent = Widgets.getWidgetObject(interp, parentPath);
        // The parent must already be registered and be an AWT Container, because the canvas is
        // added to it.
        if (!(parent instanceof Container)) {
            throw new TclException(interp, "bad window path name \"" + parentPath + "\"");
        }
        final Container container = (Container) parent;
        // 400 by 300 unless -width or -height says otherwise.
        final Dimension size = new Dimension(400, 300);
        java.awt.Color bg = java.awt.Color.WHITE;
        for (int i = 2; i < argv.length; i += 2) {
            String opt = argv[i].toString();
            if (opt.equals("-width")) {
                size.width = SwankUtil.getTkSize(interp, null, argv[i + 1]);
            } else if (opt.equals("-height")) {
                size.height = SwankUtil.getTkSize(interp, null, argv[i + 1]);
            } else if (opt.equals("-background") || opt.equals("-bg")) {
                bg = SwankUtil.getColor(interp, argv[i + 1]);
            } else {
                throw new TclException(interp, "unknown option \"" + opt + "\"");
            }
        }
        final java.awt.Color background = bg;
        // A one-slot array carries the canvas out of run(). made[0] is read right after
        // execOnThread, so run() must have finished by then.
        final SwkImageCanvas[] made = new SwkImageCanvas[1];
        new GetValueOnEventThread() {
            public void run() {
                SwkImageCanvas c = new SwkImageCanvas(path);
                c.setBackground(background);
                c.setPreferredSize(size);
                // A JFrame takes its children through its content pane.
                Container target = container instanceof JFrame ? ((JFrame) container).getContentPane() : container;
                target.add(c);
                target.validate();
                java.awt.Component window = Widgets.getFrameOrWindow(container);
                // Packing the enclosing window lets it grow to the canvas's preferred size; a
                // parent with no window above it is only validated.
                if (window instanceof Window) {
                    ((Window) window).pack();
                }
                made[0] = c;
            }
        }.execOnThread();
        // The canvas is registered and given its own command only after the Swing side is built.
        Widgets.addWidget(interp, path, made[0]);
        interp.createCommand(path, new SwkImageCanvasCmd(made[0]));
        interp.setResult(path);
    }

    SwkShape getShape(Interp interp, TclObject arg) throws TclException {
        // A non-integer id fails in TclInteger.get; an integer that names no item gets the no-item
        // error.
        SwkShape shape = canvas.getShape(TclInteger.get(interp, arg));
        if (shape == null) {
            throw new TclException(interp, "no item with id \"" + arg + "\"");
        }
        return shape;
    }

    /** Reads numbers from argv[start] on (or one list of them) up to the first option. */
    static double[] getCoords(Interp interp, TclObject[] argv, int start, int[] end) throws TclException {
        // Example: "create rectangle 10 20 30 40 -fill red" with start 3 reads four numbers and
        // sets end[0] to 7, while "create rectangle {10 20 30 40} -fill red" reads one list and
        // sets it to 4. The count of numbers isn't checked here.
        ArrayList<TclObject> values = new ArrayList<>();
        int i = start;
        // A single word holding more than one list element is taken as the whole coordinate list.
        if (i < argv.length && TclList.getLength(interp, argv[i]) > 1) {
            java.util.Collections.addAll(values, TclList.getElements(interp, argv[i++]));
        } else {
            while (i < argv.length && !isOption(argv[i].toString())) {
                values.add(argv[i++]);
            }
        }
        end[0] = i;
        double[] coords = new double[values.size()];
        for (int j = 0; j < coords.length; j++) {
            coords[j] = TclDouble.get(interp, values.get(j));
        }
        return coords;
    }

    static boolean isOption(String s) {
        // "-fill" is an option, but "-5" and "-" are not, so negative numbers still read as
        // coordinates.
        return s.length() > 1 && s.charAt(0) == '-' && Character.isLetter(s.charAt(1));
    }

    void widgetCmd(Interp interp, TclObject[] argv) throws TclException {
        if (argv.length < 2) {
            throw new TclNumArgsException(interp, 1, argv, "option ?arg ...?");
        }
        int opt = TclIndex.get(interp, argv[1], SUBCMDS, "option", 0);
        int[] end = new int[1];
        switch (opt) {
            case OPT_NEWTYPE: {
                if (argv.length != 4 && argv.length != 5) {
                    throw new TclNumArgsException(interp, 2, argv, "name class ?nCoords?");
                }
                try {
                    // The class is loaded by its full name and must extend SwkShape. Reusing a
                    // name, even rectangle, replaces the earlier class for this canvas.
                    Class<?> typeClass = Class.forName(argv[3].toString());
                    if (!SwkShape.class.isAssignableFrom(typeClass)) {
                        throw new TclException(interp, "class \"" + argv[3] + "\" is not an SwkShape");
                    }
                    newTypes.put(argv[2].toString(), typeClass);
                } catch (ClassNotFoundException cnfE) {
                    throw new TclException(interp, "class " + argv[3] + " doesn't exist");
                }
                break;
            }
            case OPT_CREATE: {
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv, "type coords ?-option value ...?");
                }
                Class<?> typeClass = newTypes.get(argv[2].toString());
                if (typeClass == null) {
                    throw new TclException(interp, "unknown item type \"" + argv[2] + "\"");
                }
                double[] coords = getCoords(interp, argv, 3, end);
                SwkShape shape;
                try {
                    // The type needs a no-argument constructor; a missing or inaccessible
                    // constructor, or an abstract class, becomes the Tcl error.
                    shape = (SwkShape) typeClass.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new TclException(interp, "class for \"" + argv[2] + "\" can't be instantiated");
                }
                shape.setCanvas(canvas);
                try {
                    // A coordinate error stops creation here, before an id is taken, so nothing is
                    // left behind.
                    shape.coords(canvas, coords);
                } catch (SwkException e) {
                    throw new TclException(interp, e.getMessage());
                }
                // The id is taken and the options applied under the canvas lock, the same monitor
                // that the canvas's transformer methods use. An option error here leaves that id
                // used but adds no item.
                synchronized (canvas) {
                    shape.id = canvas.newShapeId();
                    shape.configShape(interp, canvas, argv, end[0]);
                }
                // The item is added only after it is configured, so a paint never sees a half-set
                // item.
                canvas.addShape(shape);
                canvas.repaint();
                interp.setResult(shape.id);
                break;
            }
            case OPT_COORDS: {
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv, "id ?x1 y1 x2 y2?");
                }
                SwkShape shape = getShape(interp, argv[2]);
                // When coordinates are given they are set first; either way, the result is the
                // item's current coordinates.
                if (argv.length > 3) {
                    try {
                        shape.coords(canvas, getCoords(interp, argv, 3, end));
                    } catch (SwkException e) {
                        throw new TclException(interp, e.getMessage());
                    }
                    canvas.repaint();
                }
                interp.setResult(shape.getCoords(interp));
                break;
            }
            case OPT_ITEMCONFIGURE: {
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv, "id ?-option value ...?");
                }
                SwkShape shape = getShape(interp, argv[2]);
                // Exactly one option word queries that option, as itemcget does; anything else,
                // including no options at all, goes to configShape.
                if (argv.length == 4) {
                    interp.setResult(shape.itemGet(interp, argv[3].toString()));
                } else {
                    shape.configShape(interp, canvas, argv, 3);
                    canvas.repaint();
                }
                break;
            }
            case OPT_ITEMCGET: {
                if (argv.length != 4) {
                    throw new TclNumArgsException(interp, 2, argv, "id option");
                }
                interp.setResult(getShape(interp, argv[2]).itemGet(interp, argv[3].toString()));
                break;
            }
            case OPT_TYPE: {
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "id");
                }
                interp.setResult(getShape(interp, argv[2]).getType());
                break;
            }
            case OPT_DELETE: {
                // Ids are removed in order. An unknown id throws after the earlier items are
                // already gone, and the repaint is skipped.
                for (int i = 2; i < argv.length; i++) {
                    canvas.removeShape(getShape(interp, argv[i]));
                }
                canvas.repaint();
                break;
            }
        }
    }
}
