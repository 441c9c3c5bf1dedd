package org.openscience.jchempaint.renderer;

/** Stand-in for JChemPaint's renderer model (not served): CDK 2.x's RendererModel under the old name. */
public class RendererModel extends org.openscience.cdk.renderer.RendererModel {
}
