package org.openscience.jchempaint.renderer.generators;

import java.util.List;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.jchempaint.renderer.RendererModel;
import org.openscience.jchempaint.renderer.elements.IRenderingElement;

/**
 * Stand-in for JChemPaint's generator (not served): makes the CDK 2.x rendering elements that
 * draw a molecule, for a CDK 2.x renderer or draw visitor.
 */
public interface IGenerator {
    IRenderingElement generate(IAtomContainer ac, RendererModel model);

    List<IGeneratorParameter> getParameters();
}
