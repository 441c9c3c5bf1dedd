/*
 * Builds and drives a JavaFX scene of molecules. Each createItems call adds one Group of spheres
 * and cylinders under items, identified by the group's id. Every group shares the items
 * transforms: rotateX and rotateY from mouse drags, and centerShift from resetCamera. The camera
 * only moves along z by cameraDistance. Click picks read the String userData set on each node and
 * pass it to the registered listeners. resetCamera recomputes centre and distance from the sphere
 * positions of all groups, so it must run after groups are added or removed.
 */
package com.eltalix.datachord.mol3D;

import com.eltalix.datachord.chemistry.Atom;
import com.eltalix.datachord.chemistry.Bond;
import com.eltalix.datachord.chemistry.Molecule;

import java.util.ArrayList;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.Sphere;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

/**
 * A 3D molecule view: atoms as spheres and bonds as thin two-colored lines (cylinders), one group
 * per created molecule, seen by a perspective camera. Dragging rotates, scrolling zooms, and a
 * click on an atom or bond reports its name to the selection listeners. Runs on the JavaFX thread.
 */
public class MolViewer extends Group {
    static final double ATOM_RADIUS = 0.3;
    static final double BOND_RADIUS = 0.08;
    /**
     * With a fixed eye at zero, the camera sits at its translate point looking down +z. Moving it
     * to -cameraDistance keeps the origin, where centerShift puts the molecule's centre, in view.
     */
    final PerspectiveCamera camera = new PerspectiveCamera(true);
    final Group items = new Group();
    final Rotate rotateX = new Rotate(0, Rotate.X_AXIS);
    final Rotate rotateY = new Rotate(0, Rotate.Y_AXIS);
    final Translate centerShift = new Translate();
    final ArrayList<MolSelectionListener> listeners = new ArrayList<>();
    double cameraDistance = 30.0;
    double mouseX, mouseY;

    public MolViewer(Scene scene) {
        // The near and far clip bound the depth that is drawn. The zoom limit of 1.0 in the scroll
        // handler stays well outside the near clip.
        camera.setNearClip(0.1);
        camera.setFarClip(10000.0);
        scene.setCamera(camera);
        scene.setFill(Color.BLACK);
        // JavaFX applies a node's transform list so that the last entry acts on points first. Here
        // centerShift moves the chosen centre to the origin before both rotations, which makes
        // that centre the rotation pivot.
        items.getTransforms().addAll(rotateX, rotateY, centerShift);
        getChildren().add(items);
        resetCamera();
        // The press position is where the first drag step measures from.
        scene.setOnMousePressed(e -> {
            mouseX = e.getSceneX();
            mouseY = e.getSceneY();
        });
        scene.setOnMouseDragged(e -> {
            // Each pixel of drag turns the view 0.5 degrees. A 40-pixel move to the right adds 20
            // degrees about y. The stored position is then updated, so each drag event adds only
            // its own step.
            rotateY.setAngle(rotateY.getAngle() + (e.getSceneX() - mouseX) * 0.5);
            rotateX.setAngle(rotateX.getAngle() - (e.getSceneY() - mouseY) * 0.5);
            mouseX = e.getSceneX();
            mouseY = e.getSceneY();
        });
        scene.addEventHandler(ScrollEvent.SCROLL, e -> {
            // Each scroll event scales the distance by 0.9 (zoom in) or 1.1 (zoom out), with a
            // floor of 1.0. For example, 30 becomes 27 or 33.
            cameraDistance = Math.max(1.0, cameraDistance * (e.getDeltaY() > 0 ? 0.9 : 1.1));
            camera.setTranslateZ(-cameraDistance);
        });
        // The handler sits on items, so only clicks on drawn atoms or bonds arrive.
        // isStillSincePress drops the release that ends a rotation drag.
        items.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.isStillSincePress()) {
                Node node = e.getPickResult().getIntersectedNode();
                // Only nodes that createItems labelled carry String userData. Listeners are called
                // in the order they were added.
                if ((node != null) && (node.getUserData() instanceof String)) {
                    for (MolSelectionListener listener : listeners) {
                        listener.processSelection((String) node.getUserData(), e);
                    }
                }
            }
        });
    }

    /**
     * Adds a group for the molecule named by "-molname" (else the default one), replacing an
     * earlier group of that name, and fits the camera to all items.
     */
    public void createItems(String cmd, String[] options, ArrayList<Bond> bonds, ArrayList<BondLine> bondLines,
            ArrayList<Atom> atoms, ArrayList<AtomSphere> atomSpheres) {
        String molName = getMolName(options);
        // The earlier group with the same id is removed first, so calling createItems again for a
        // molecule replaces it rather than duplicating it.
        removeGroup(molName);
        Group group = new Group();
        group.setId(molName);
        for (AtomSphere atomSphere : atomSpheres) {
            Sphere sphere = new Sphere(ATOM_RADIUS);
            sphere.setMaterial(new PhongMaterial(atomSphere.color));
            sphere.setTranslateX(atomSphere.pt.getX());
            sphere.setTranslateY(atomSphere.pt.getY());
            sphere.setTranslateZ(atomSphere.pt.getZ());
            // atomIndex points into the atoms list given here, so it must be the same list
            // createAtomList was built from.
            sphere.setUserData(atoms.get(atomSphere.atomIndex).getFullName());
            group.getChildren().add(sphere);
        }
        for (BondLine bondLine : bondLines) {
            // bondIndex likewise points into the bonds list that createBondLines was given.
            Bond bond = bonds.get(bondLine.bondIndex);
            String name = bond.begin.getFullName() + " " + bond.end.getFullName();
            // Each bond is split at its midpoint into two cylinders, each colored like its nearer
            // atom. Both halves carry the same "begin end" name, so a click on either half reports
            // the whole bond.
            Vector3D mid = bondLine.pt1.add(bondLine.pt2).scalarMultiply(0.5);
            group.getChildren().add(makeLine(bondLine.pt1, mid, bondLine.color1, name));
            group.getChildren().add(makeLine(mid, bondLine.pt2, bondLine.color2, name));
        }
        items.getChildren().add(group);
        // This refits the view to every group and also clears any rotation the user made.
        resetCamera();
    }

    /** A thin cylinder from pt1 to pt2 (a cylinder's axis is y, centered at the origin). */
    static Cylinder makeLine(Vector3D pt1, Vector3D pt2, Color color, String name) {
        // The cylinder's height is the length of diff, and its own axis is turned from +y onto
        // diff.
        Vector3D diff = pt2.subtract(pt1);
        Vector3D mid = pt1.add(pt2).scalarMultiply(0.5);
        Cylinder cylinder = new Cylinder(BOND_RADIUS, diff.getNorm());
        cylinder.setMaterial(new PhongMaterial(color));
        Point3D yAxis = new Point3D(0, 1, 0);
        Point3D dir = new Point3D(diff.getX(), diff.getY(), diff.getZ());
        // The cross product of y with the direction gives the rotation axis, and the angle between
        // them gives the turn.
        Point3D axis = yAxis.crossProduct(dir);
        double angle = yAxis.angle(dir);
        // The translate is listed before the rotate, so the rotation acts first about the
        // cylinder's own centre, and only then is the cylinder moved to the midpoint.
        cylinder.getTransforms().add(new Translate(mid.getX(), mid.getY(), mid.getZ()));
        // When the direction is parallel to y the cross product vanishes. A downward bond is then
        // flipped 180 degrees, and an upward one needs no turn. A zero-length bond also lands here
        // with no rotation and zero height.
        if (axis.magnitude() > 1.0e-9) {
            cylinder.getTransforms().add(new Rotate(angle, axis));
        } else if (dir.getY() < 0) {
            cylinder.getTransforms().add(new Rotate(180.0, Rotate.X_AXIS));
        }
        cylinder.setUserData(name);
        return cylinder;
    }

    /** Removes the group named by "-molname", or all groups when no name is given. */
    public void deleteItems(String cmd, String[] options) {
        // An empty option array clears every group. Non-empty options without -molname remove only
        // the default molecule's group.
        if (options.length == 0) {
            items.getChildren().clear();
        } else {
            removeGroup(getMolName(options));
        }
    }

    static String getMolName(String[] options) {
        String molName = Molecule.defaultMol;
        // Options are read as name/value pairs, and the last -molname wins. A trailing unpaired
        // option is ignored.
        for (int i = 0; i + 1 < options.length; i += 2) {
            if (options[i].equals("-molname")) {
                molName = options[i + 1];
            }
        }
        return molName;
    }

    void removeGroup(String molName) {
        // Groups match by id. A null name removes nothing.
        items.getChildren().removeIf(node -> (molName != null) && molName.equals(node.getId()));
    }

    /** Makes x, y, z the point the view rotates about and looks at. */
    public void center(double x, double y, double z) {
        // The negative translate carries the given point to the origin, where the rotations pivot
        // and the camera looks.
        centerShift.setX(-x);
        centerShift.setY(-y);
        centerShift.setZ(-z);
    }

    /**
     * Undoes rotation and zoom, centers the view on the items and sets the camera distance so
     * that they fit the view.
     */
    public void resetCamera() {
        rotateX.setAngle(0.0);
        rotateY.setAngle(0.0);
        // The box covers sphere centres only. Bond cylinders lie between atoms and cannot widen
        // it.
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (Node group : items.getChildren()) {
            // Every child of items is a Group, because createItems adds nothing else.
            for (Node node : ((Group) group).getChildren()) {
                if (node instanceof Sphere) {
                    double[] xyz = {node.getTranslateX(), node.getTranslateY(), node.getTranslateZ()};
                    for (int i = 0; i < 3; i++) {
                        min[i] = Math.min(min[i], xyz[i]);
                        max[i] = Math.max(max[i], xyz[i]);
                    }
                }
            }
        }
        // min still above max means no sphere was found, so the view falls back to the origin and
        // the starting distance.
        if (min[0] > max[0]) {
            center(0.0, 0.0, 0.0);
            cameraDistance = 30.0;
        } else {
            center((min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2);
            double size = Math.max(max[0] - min[0], Math.max(max[1] - min[1], max[2] - min[2]));
            // The camera's vertical field of view is 30 degrees: the items fill about two thirds.
            cameraDistance = (size / 2 + 2 * ATOM_RADIUS) / Math.tan(Math.toRadians(15.0)) * 1.5 + size / 2;
        }
        camera.setTranslateZ(-cameraDistance);
    }

    public void addSelectionListener(MolSelectionListener listener) {
        listeners.add(listener);
    }
}
