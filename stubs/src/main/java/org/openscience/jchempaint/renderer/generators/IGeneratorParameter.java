package org.openscience.jchempaint.renderer.generators;

/** Stand-in for JChemPaint's generator parameter (not served): a CDK 2.x generator parameter. */
public interface IGeneratorParameter<T> extends org.openscience.cdk.renderer.generators.IGeneratorParameter<T> {
}
