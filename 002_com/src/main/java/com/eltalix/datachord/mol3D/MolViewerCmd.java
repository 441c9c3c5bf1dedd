/*
 * Implements a Tcl command that drives a JavaFX molecule view embedded in a Swing JFXPanel widget.
 * Each call names the widget and a subcommand. Arguments are checked and parsed on the calling Tcl
 * thread, and the scene work is queued with Platform.runLater, so it runs on the JavaFX thread
 * after the command has returned. "init" builds the scene holding a MolViewer. The other
 * subcommands find that MolViewer among the scene root's children and forward to it, so init must
 * be queued before them. Molecule geometry for "create" is computed before queuing and handed over
 * ready-made.
 */
package com.eltalix.datachord.mol3D;

import com.eltalix.datachord.chemistry.Atom;
import com.eltalix.datachord.chemistry.Bond;
import com.eltalix.datachord.chemistry.Molecule;
import com.welledex.swank.GetValueOnEventThread;
import com.welledex.swank.Widgets;

import java.util.ArrayList;
import java.util.Properties;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.paint.Color;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;
import tcl.pkg.java.ReflectObject;

public class MolViewerCmd implements Command {
    Properties userProperties = new Properties();

    /**
     * Tcl errors pass through unchanged. Any other exception, including an
     * IllegalArgumentException from createItems, becomes a TclException prefixed with the command
     * word and the widget path.
     */
    @Override
    public void cmdProc(Interp interp, TclObject[] argv) throws TclException {
       
        try {
            cmdProc2(interp, argv);
        } catch (TclException tclE) {
            throw tclE;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TclException(interp, argv[0] + " " + argv[1] + " " + e.getMessage());
        }
    }

    /**
     * Expects argv as: command, widget path, subcommand, then the subcommand's arguments. The path
     * is resolved to a widget object and unwrapped, and only a JFXPanel is accepted.
     */
    public void cmdProc2(Interp interp, TclObject[] argv) throws TclException {
        if (argv.length < 3) {
            throw new TclNumArgsException(interp, 1, argv, "option widget arg ?arg ...?");
        }
        TclObject tObj = (TclObject) Widgets.getWidget(interp, argv[1].toString());
        if (tObj == null) {
            throw new TclException(interp, "bad window path name \"" + argv[1].toString() + "\"");
        }
        Object obj = ReflectObject.get(interp, tObj);
        if (obj instanceof JFXPanel) {
            JFXPanel jfxPanel = (JFXPanel) obj;
            String cmd = argv[2].toString();
            switch (cmd) {
                case "init":
                    initAndShowGUI(jfxPanel);
                    break;
                case "listener":
                    // "listener" takes exactly two more words and only the second, the script, is
                    // used, e.g. mol3dfx .v listener add onPick.
                    if (argv.length != 5) {
                        throw new TclNumArgsException(interp, 3, argv, "add script");
                    }
                    TclMolSelectionListener listener = new TclMolSelectionListener(interp, argv[4].toString());
                    // Registration is queued like the other actions because it touches the
                    // MolViewer living in the FX scene.
                    Platform.runLater(() -> {
                        addListener(jfxPanel, listener);
                    });
                    break;
                case "bg":
                    if (argv.length != 4) {
                        throw new TclNumArgsException(interp, 3, argv, "color");
                    }
                    try {
                        // The colour is parsed here rather than inside the lambda, so a bad colour
                        // name fails the Tcl command instead of throwing later on the JavaFX
                        // thread.
                        Color fillColor = Color.web(argv[3].toString());
                        Platform.runLater(() -> jfxPanel.getScene().setFill(fillColor));
                    } catch (IllegalArgumentException iaE) {
                        throw new TclException(interp, iaE.getMessage());
                    }
                    break;
                case "reset":
                    if (argv.length != 3) {
                        throw new TclNumArgsException(interp, 3, argv, "");
                    }
                    Platform.runLater(() -> resetCamera(jfxPanel));
                    break;
                case "center":
                    if (argv.length != 6) {
                        throw new TclNumArgsException(interp, 3, argv, "x y z");
                    }
                    // Coordinates are converted before queuing, so a non-numeric value raises a
                    // Tcl error immediately; the lambda only captures the three doubles.
                    double x = TclDouble.get(interp, argv[3]);
                    double y = TclDouble.get(interp, argv[4]);
                    double z = TclDouble.get(interp, argv[5]);
                    try {
                        Platform.runLater(() -> {
                            center(jfxPanel, x, y, z);
                        });
                    } catch (IllegalArgumentException iaE) {
                        throw new TclException(interp, iaE.getMessage());
                    }
                    break;
                case "create":
                    // Words after the subcommand must form option/value pairs, e.g. "-molname m1
                    // -structure 2" is 4 words; an odd count is rejected.
                    if ((argv.length - 3) % 2 != 0) {
                        throw new TclNumArgsException(interp, 2, argv, "number of args must be multiple of 2");
                    }
                    String[] options;
                    options = new String[argv.length - 3];
                    for (int i = 0; i < options.length; i++) {
                        options[i] = argv[3+i].toString();
                    }
                    createItems(jfxPanel,cmd, options);
                    break;
                case "delete":
                    // Delete forwards all remaining words without checking them; their meaning is
                    // left to MolViewer.deleteItems.
                    options = new String[argv.length - 3];
                    for (int i = 0; i < options.length; i++) {
                        options[i] = argv[3+i].toString();
                    }
                    deleteItems(jfxPanel,cmd, options);
                    break;
                default:
                    throw new TclException(interp, "invalid cmd " + cmd);
            }
        } else {
            throw new TclException(interp, "widget not fxframe");
        }
    }

    class Export extends GetValueOnEventThread {

        String error = null;

        void exec(Interp interp) throws TclException {
            execOnThread();
            if (error != null) {
                throw new TclException(interp, error);
            }
        }

        public void run() {
        }
    }

    /**
     * Scene creation is queued, so the panel may have no scene yet when init returns; runnables
     * queued afterwards run after it, in submission order.
     */
    private static void initAndShowGUI(JFXPanel fxPanel) {
        Platform.runLater(() -> initFX(fxPanel));
    }

    /**
     * Parses -molname and -structure from the pairs, defaulting to Molecule.defaultMol and
     * structure 0. Other options are skipped here but still passed whole to MolViewer.createItems.
     * A non-integer structure becomes an IllegalArgumentException, which cmdProc reports as a Tcl
     * error.
     */
    private static void createItems(JFXPanel fxPanel, String cmd, String[] options) {
        String molName = Molecule.defaultMol;
        int iStructure = 0;
        if ((options.length % 2) != 0) {
            throw new IllegalArgumentException("args must be a multiple of two");
        }
        for (int i = 0; i < options.length; i += 2) {
            switch (options[i]) {
                case "-molname":
                    molName = options[i+1];
                    break;
                case "-structure":
                    try {
                        iStructure = Integer.parseInt(options[i+1]);
                    } catch (NumberFormatException nfE) {
                        throw new IllegalArgumentException(nfE.getMessage());
                    }
                    break;
            }
        }
        Molecule molecule = Molecule.get(molName);
        molecule.updateBondArray();
        molecule.updateAtomArray();
        ArrayList<Bond> bonds = molecule.getBondList();
        ArrayList<Atom> atoms = molecule.getAtomList();
        // Bond lines and atom spheres for the chosen structure are built on the calling thread;
        // only the finished lists cross to the JavaFX thread.
        ArrayList<BondLine> bondLines = MolCoords.createBondLines(bonds, iStructure);
        ArrayList<AtomSphere> atomSpheres = MolCoords.createAtomList(atoms, iStructure);

        Platform.runLater(new Runnable() {
            public void run() {
                // Only the first MolViewer among the root's children receives the items; if none
                // is present, nothing is drawn.
                ObservableList<Node> nodes = fxPanel.getScene().getRoot().getChildrenUnmodifiable();
                for (Node node : nodes) {
                    if (node instanceof MolViewer) {
                        MolViewer molViewer = (MolViewer) node;
                        molViewer.createItems(cmd, options, bonds, bondLines, atoms, atomSpheres);
                        break;
                    }
                }
            }
        });

    }

    private static void deleteItems(JFXPanel fxPanel, String cmd, String[] options) {
         Platform.runLater(new Runnable() {
            public void run() {
                ObservableList<Node> nodes = fxPanel.getScene().getRoot().getChildrenUnmodifiable();
                for (Node node : nodes) {
                    if (node instanceof MolViewer) {
                        MolViewer molViewer = (MolViewer) node;
                        molViewer.deleteItems(cmd, options);
                        break;
                    }
                }
            }
        });

    }

    private static void initFX(JFXPanel fxPanel) {
        // This method is invoked on the JavaFX thread
        Scene scene = createScene();
        fxPanel.setScene(scene);
    }

    /**
     * Builds a 500 by 500 scene with a depth buffer (the true argument) and balanced antialiasing.
     * The MolViewer is a direct child of the root Group, which is where every lookup in this class
     * searches.
     */
    private static Scene createScene() {
        Group root  =  new Group();
        Scene scene = new Scene(root, 500, 500, true, SceneAntialiasing.BALANCED);
        MolViewer molViewer = new MolViewer(scene);
        root.getChildren().add(molViewer);

        return (scene);
    }

    /**
     * Like resetCamera and addListener, this is called only from runLater because it reads the
     * live scene; each forwards to the first MolViewer found.
     */
    private void center(JFXPanel fxPanel, double x, double y, double z) {
        ObservableList<Node> nodes = fxPanel.getScene().getRoot().getChildrenUnmodifiable();
        for (Node node : nodes) {
            if (node instanceof MolViewer) {
                MolViewer molViewer = (MolViewer) node;
                molViewer.center(x, y, z);
                break;
            }
        }
    }
     private void resetCamera(JFXPanel fxPanel) {
        ObservableList<Node> nodes = fxPanel.getScene().getRoot().getChildrenUnmodifiable();
        for (Node node : nodes) {
            if (node instanceof MolViewer) {
                MolViewer molViewer = (MolViewer) node;
                molViewer.resetCamera();
                break;
            }
        }
    }

     private void addListener(JFXPanel fxPanel, MolSelectionListener listener) {
        ObservableList<Node> nodes = fxPanel.getScene().getRoot().getChildrenUnmodifiable();
        for (Node node : nodes) {
            if (node instanceof MolViewer) {
                MolViewer molViewer = (MolViewer) node;
                molViewer.addSelectionListener(listener);
                break;
            }
        }
    }

}
