package org.openscience.jchempaint.renderer.elements;

/** Stand-in for JChemPaint's rendering element (not served): a CDK 2.x rendering element. */
public interface IRenderingElement extends org.openscience.cdk.renderer.elements.IRenderingElement {
}
