/*
 * Handles a Tcl command whose arguments name a JFXPanel widget and a subcommand, then forwards the
 * parsed arguments to an SSViewer node in that panel's JavaFX scene. Arguments are parsed and
 * checked on the calling thread. Every viewer change is posted with Platform.runLater, so the
 * command returns before the change is applied. Because runLater runs tasks in the order they were
 * posted, "init" must come before any other subcommand, since the others look the viewer up in the
 * scene that init installs.
 */
package com.eltalix.datachord.ssviewer;

import com.eltalix.datachord.chemistry.Molecule;
import com.eltalix.datachord.chemistry.SSLayout;
import com.welledex.swank.GetValueOnEventThread;
import com.welledex.swank.Widgets;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclBoolean;
import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;
import tcl.pkg.java.ReflectObject;

public class SSViewerCmd implements Command {
    Properties userProperties = new Properties();

    /**
     * Entry point from the interpreter, which delegates to cmdProc2. TclExceptions pass through
     * unchanged, while any other exception is printed and rethrown as a TclException prefixed with
     * the command name and widget path (for example a ClassCastException from a bad layout
     * handle).
     */
    public void cmdProc(final Interp interp,
            final TclObject[] argv) throws TclException {
        try {
            cmdProc2(interp, argv);
        } catch (TclException tclE) {
            throw tclE;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TclException(interp, argv[0] + " " + argv[1] + " " + e.getMessage());
        }
    }
    public void cmdProc2(final Interp interp,
            final TclObject[] argv) throws TclException {
        // Arguments are the command name, widget path, subcommand, then the subcommand's own
        // arguments; fewer than three means no subcommand was given.
        if (argv.length < 3) {
            throw new TclNumArgsException(interp, 1, argv,
                "option widget arg ?arg ...?");

        }
        // The widget registry maps the path to a Tcl handle, and ReflectObject unwraps that handle
        // to the Java component, which must be a JFXPanel.
        TclObject tObj = (TclObject) Widgets.getWidget(interp, argv[1].toString());
        if (tObj == null) {
            throw new TclException(interp, "bad window path name "
                    + "\"" + argv[1].toString() + "\"");
        }

        Object obj = ReflectObject.get(interp, tObj);

        if (!(obj instanceof JFXPanel)) {
            throw new TclException(interp, "widget not fxframe");
        }

        JFXPanel jfxPanel = (JFXPanel) obj;

        String cmd = argv[2].toString();

        // Each case parses its own arguments. init, refresh, layout, bpairs and cpairs return
        // directly, while display and delete break out to the code below the switch.
        switch (cmd) {
            case "init":
                initAndShowGUI(jfxPanel);
                return;
            case "refresh":
                refresh(jfxPanel);
                return;
            case "layout": {
                // argv[3] must be a Java object handle for an SSLayout, or the cast fails and
                // cmdProc reports it. argv[4] is a list of lists, so "{A C G} {U U}" becomes [[A,
                // C, G], [U, U]].
                Object ssLayoutObject = ReflectObject.get(interp, argv[3]);
                SSLayout ssLayout = (SSLayout) ssLayoutObject;
                TclObject[] seqsArray = TclList.getElements(interp, argv[4]);
                List<List<String>> seqsList = new ArrayList<>();
                for (TclObject seqsObj : seqsArray) {
                    List<String> seqList = new ArrayList<>();
                    seqsList.add(seqList);
                    TclObject[] seqArray = TclList.getElements(interp, seqsObj);
                    for (TclObject seqObj : seqArray) {
                        seqList.add(seqObj.toString());
                    }
                }
                setupSequence(jfxPanel, ssLayout, seqsList);
                return;
            }
            case "bpairs": {
                // Elements are read two at a time as integers and copied position for position, so
                // {1 10 2 9} gives [1, 10, 2, 9]. The element count must be even, or bpArray[i +
                // 1] runs past the end and cmdProc reports the exception.
                TclObject[] bpArray = TclList.getElements(interp, argv[3]);
                int[] basePairs = new int[bpArray.length];
                int iBP = 0;
                for (int i=0;i<bpArray.length;i+=2) {
                    int bp1 = TclInteger.get(interp, bpArray[i]);
                    int bp2 = TclInteger.get(interp, bpArray[i + 1]);
                    basePairs[i] = bp1;
                    basePairs[i + 1] = bp2;
                }
                addBasePairs(jfxPanel, basePairs);
                return;
            }

            case "cpairs": {
                // Uses the same pairwise reading as bpairs but keeps the elements as strings,
                // again needing an even element count.
                TclObject[] constraintArray = TclList.getElements(interp, argv[3]);
                ArrayList<String> cList = new ArrayList<>();
                for (int i=0;i<constraintArray.length;i+=2) {
                    cList.add(constraintArray[i].toString());
                    cList.add(constraintArray[i+1].toString());
                }
                addConstraintPairs(jfxPanel, cList);
                return;
            }
            case "display": {
                // Mode "natoms" takes an integer and goes to the int overload of setDisplay; every
                // other mode takes a Tcl boolean such as 1, true or yes.
                String mode = argv[3].toString();
                if (mode.equals("natoms")) {
                    int nAtoms = TclInteger.get(interp, argv[4]);
                    setDisplay(jfxPanel, mode, nAtoms);
                } else {
                    boolean state = TclBoolean.get(interp, argv[4]);
                    setDisplay(jfxPanel, mode, state);
                }
                break;
            }
            case "delete":
                break;
            default:
                throw new TclException(interp, "invalid cmd " + cmd);
        }
        // Only display and delete reach this point; the arguments after the subcommand are
        // collected as strings.
        String[] options = new String[argv.length-3];
        for (int i=0;i<options.length;i++) {
            options[i] = argv[3+i].toString();
        }

        deleteItems(jfxPanel, cmd, options);
        return;

    }
    /**
     * Runs execOnThread from GetValueOnEventThread, then turns a non-null error into a
     * TclException on the given interpreter.
     */
    class Export extends GetValueOnEventThread {
        String error = null;
        void exec(final Interp interp) throws TclException {
            execOnThread();
            if (error != null) {
                throw new TclException(interp, error);
            }
        }
        public void run() {
        }

    }
    /**
     * Schedules creation of the JavaFX Scene in the JFXPanel on the JavaFX thread
     */
    private static void initAndShowGUI(final JFXPanel fxPanel) {
        Platform.runLater(() -> {
            initFX(fxPanel);
            return;
        });
    }

    private static void createItems(final JFXPanel fxPanel, final String cmd, final String[] options) {
        String molName = Molecule.defaultMol;
        Molecule.get(molName);
    }

    /**
     * Returns the first SSViewer among the scene root's direct children, or null if there is none.
     * It dereferences fxPanel.getScene(), so it works only after initFX has set a scene, and it is
     * called only from tasks posted with runLater.
     */
    private static SSViewer getSSViewer(final JFXPanel fxPanel) {
        ObservableList<Node> nodes = fxPanel.getScene().getRoot().getChildrenUnmodifiable();
        SSViewer ssViewer = null;
        for (final Node node : nodes) {
            if (node instanceof SSViewer) {
                ssViewer = (SSViewer)node;
                break;
            }
        }
        return ssViewer;
    }
    private static void setupSequence(final JFXPanel fxPanel, final SSLayout ssLayout,
                                      final List<List<String>> sequences) {
        // The sequences list built in cmdProc2 is handed to the JavaFX thread as is; the calling
        // side keeps no other reference to it.
        Platform.runLater(new Runnable() {
            @Override public void run() {
                SSViewer ssViewer = getSSViewer(fxPanel);
                ssViewer.loadCoordinates(ssLayout, sequences);
            }
        });
    }

    private static void addBasePairs(final JFXPanel fxPanel,
            final int[] basePairs) {

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                SSViewer ssViewer = getSSViewer(fxPanel);
                ssViewer.setBasePairs(basePairs);
            }
        });

    }
    private static void addConstraintPairs(final JFXPanel fxPanel,
            final ArrayList<String> constraintPairs) {

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                SSViewer ssViewer = getSSViewer(fxPanel);
                ssViewer.setConstraintPairs(constraintPairs);
            }
        });
    }

    /**
     * The redraw uses whatever layout, pairs and display settings were posted before this task.
     */
    private static void refresh(final JFXPanel fxPanel) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                SSViewer ssViewer = getSSViewer(fxPanel);
                ssViewer.drawSS();
            }
        });
    }
    private static void deleteItems(final JFXPanel fxPanel, final String cmd, final String[] options) {
        Platform.runLater(new Runnable() {
            @Override public void run() {
                SSViewer ssViewer = getSSViewer(fxPanel);
            }
        });
    }

    /**
     * Two overloads share the mode string: this boolean one serves on/off modes, and the int one
     * below serves "natoms".
     */
    private static void setDisplay(final JFXPanel fxPanel, final String mode, final boolean state) {
        Platform.runLater(new Runnable() {
            @Override public void run() {
                SSViewer ssViewer = getSSViewer(fxPanel);
                ssViewer.setDisplay(mode, state);
            }
        });
    }

    private static void setDisplay(final JFXPanel fxPanel, final String mode, final int value) {
        Platform.runLater(new Runnable() {
            @Override public void run() {
                SSViewer ssViewer = getSSViewer(fxPanel);
                ssViewer.setDisplay(mode, value);
            }
        });
    }

    private static void initFX(final JFXPanel fxPanel) {
        // This method is invoked on the JavaFX thread
        final Scene scene = createScene();
        fxPanel.setScene(scene);
    }

    private static Scene createScene() {
        Group root = new Group();
        // Builds a 500 by 500 scene with a depth buffer and balanced antialiasing. The SSViewer
        // receives the scene and becomes the root group's only child, which is the node
        // getSSViewer later finds.
        Scene scene = new Scene(root, 500, 500, true,SceneAntialiasing.BALANCED);
        SSViewer ssViewer = new SSViewer(scene);
        root.getChildren().add(ssViewer);
        return (scene);
    }
}
