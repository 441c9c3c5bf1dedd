/*
 * Carries one bond's index, endpoints and two colours as package-visible fields, all set once by
 * the constructor, for the 3D molecule drawing code.
 */
package com.eltalix.datachord.mol3D;

import javafx.scene.paint.Color;

import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

/**
 * Plain holder for a bond drawn as a line from pt1 to pt2: each half takes its atom's color.
 */
class BondLine {
    int bondIndex;
    Vector3D pt1;
    Vector3D pt2;
    Color color1;
    Color color2;

    BondLine(int bondIndex, Vector3D pt1, Vector3D pt2, Color color1, Color color2) {
        this.bondIndex = bondIndex;
        this.pt1 = pt1;
        this.pt2 = pt2;
        this.color1 = color1;
        this.color2 = color2;
    }
}
