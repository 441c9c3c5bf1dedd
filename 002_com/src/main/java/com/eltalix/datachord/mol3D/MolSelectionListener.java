/*
 * Receives selection descriptors with their mouse events; the default implementation only prints
 * the descriptor.
 */
package com.eltalix.datachord.mol3D;

import javafx.scene.input.MouseEvent;

public interface MolSelectionListener {

    default void processSelection(String nodeDescriptor, MouseEvent event) {
        System.out.println("nodedes " + nodeDescriptor);
    }
}
