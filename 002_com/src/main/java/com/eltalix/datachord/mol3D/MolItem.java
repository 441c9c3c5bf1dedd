/*
 * Contract for items that name a picked scene node and point; selector node defaults to null.
 */
package com.eltalix.datachord.mol3D;

import javafx.geometry.Point3D;
import javafx.scene.Node;

public interface MolItem {
    String getNodeName(Node node, Point3D ptOnSphere);
    default Node getSelectorNode(Node node, Point3D ptOnSphere) {return null;};

}
