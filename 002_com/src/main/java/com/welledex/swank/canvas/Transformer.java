/*
 * The transform is final and returned itself, so changes made through getTransform reach every
 * item naming this transformer at its next paint or hit test.
 */
package com.welledex.swank.canvas;

import java.awt.geom.AffineTransform;

/** A named, shared transform of a canvas: items using it are mapped through its (mutable) transform. */
public class Transformer {
    final AffineTransform transform = new AffineTransform();

    public AffineTransform getTransform() {
        return transform;
    }
}
