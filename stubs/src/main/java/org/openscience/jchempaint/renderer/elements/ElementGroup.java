package org.openscience.jchempaint.renderer.elements;

/** Stand-in for JChemPaint's ElementGroup (not served): CDK 2.x's ElementGroup under the old name. */
public class ElementGroup extends org.openscience.cdk.renderer.elements.ElementGroup implements IRenderingElement {
}
