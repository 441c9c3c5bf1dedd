/*
 * Holds one atom's drawing data: its atom index, 3D position, colour and a float value.
 */
package com.eltalix.datachord.mol3D;

import javafx.scene.paint.Color;

import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

class AtomSphere {
    int atomIndex;
    Vector3D pt;
    Color color;
    float value;
    
    AtomSphere(int atomIndex, Vector3D pt, Color color, float value) {
        this.atomIndex = atomIndex;
        this.pt = pt;
        this.color = color;
        this.value = value;
    }
}
