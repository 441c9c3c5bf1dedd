/*
 * Turns one structure's atom and bond positions into the AtomSphere and BondLine holders that
 * MolViewer.createItems draws. Each holder keeps the index of its atom or bond in the source list,
 * so the viewer can look up names later. Both builders ask each atom for its point in the given
 * structure. An atom with no point is skipped, and a bond needs points for both of its ends.
 */
package com.eltalix.datachord.mol3D;

import com.eltalix.datachord.chemistry.Atom;
import com.eltalix.datachord.chemistry.Bond;

import java.util.ArrayList;

import javafx.scene.paint.Color;

import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

/**
 * Reads the coordinates of one structure from atoms and bonds into the holders MolViewer draws.
 * Atoms and bonds without a point in the structure are left out.
 */
public class MolCoords {

    /** Element colors (CPK) by atomic number; others are pink. */
    static Color getColor(Atom atom) {
        // Picks the color by atomic number alone. For example, 7 gives blue, and 9 falls through
        // to the default pink.
        switch (atom.aNum) {
            case 1: return Color.WHITE;
            case 6: return Color.GRAY;
            case 7: return Color.BLUE;
            case 8: return Color.RED;
            case 15: return Color.ORANGE;
            case 16: return Color.YELLOW;
            default: return Color.PINK;
        }
    }

    static ArrayList<BondLine> createBondLines(ArrayList<Bond> bonds, int structure) {
        ArrayList<BondLine> bondLines = new ArrayList<>();
        for (int i = 0; i < bonds.size(); i++) {
            Bond bond = bonds.get(i);
            Vector3D pt1 = bond.begin.getPoint(structure);
            Vector3D pt2 = bond.end.getPoint(structure);
            // A bond with only one placed end is dropped, so bondLines can be shorter than bonds.
            if ((pt1 != null) && (pt2 != null)) {
                // The stored index is i, the position in bonds, not in bondLines, so
                // bonds.get(bondIndex) still finds the right bond after others were skipped.
                // color1 belongs to the begin atom and color2 to the end atom.
                bondLines.add(new BondLine(i, pt1, pt2, getColor(bond.begin), getColor(bond.end)));
            }
        }
        return bondLines;
    }

    static ArrayList<AtomSphere> createAtomList(ArrayList<Atom> atoms, int structure) {
        ArrayList<AtomSphere> spheres = new ArrayList<>();
        for (int i = 0; i < atoms.size(); i++) {
            Atom atom = atoms.get(i);
            Vector3D pt = atom.getPoint(structure);
            if (pt != null) {
                // The sphere carries the atom's index in atoms, not its position in spheres,
                // matching how createBondLines indexes bonds.
                spheres.add(new AtomSphere(i, pt, getColor(atom), atom.value));
            }
        }
        return spheres;
    }
}
