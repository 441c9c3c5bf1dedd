package org.openscience.jchempaint.application;

import java.awt.geom.Rectangle2D;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IChemFile;
import org.openscience.cdk.interfaces.IChemModel;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.io.ISimpleChemObjectReader;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.tools.manipulator.ChemFileManipulator;
import org.openscience.cdk.tools.manipulator.ChemModelManipulator;
import org.openscience.jchempaint.AbstractJChemPaintPanel;

/**
 * Stand-in for JChemPaint's application class (not served): reading a chemical model and laying
 * it out, handed on to CDK 2.x readers and its structure diagram generator. The panel is unused.
 */
public class JChemPaint {
    /** Reads a ChemModel, else the first model of a ChemFile, else one molecule. */
    public static IChemModel getChemModelFromReader(ISimpleChemObjectReader cor, AbstractJChemPaintPanel panel)
            throws CDKException {
        IChemObjectBuilder builder = DefaultChemObjectBuilder.getInstance();
        if (cor.accepts(IChemModel.class)) {
            return cor.read(builder.newInstance(IChemModel.class));
        } else if (cor.accepts(IChemFile.class)) {
            return ChemFileManipulator.getAllChemModels(cor.read(builder.newInstance(IChemFile.class))).get(0);
        } else if (cor.accepts(IAtomContainer.class)) {
            IChemModel model = builder.newInstance(IChemModel.class);
            IAtomContainerSet set = builder.newInstance(IAtomContainerSet.class);
            set.addAtomContainer(cor.read(builder.newInstance(IAtomContainer.class)));
            model.setMoleculeSet(set);
            return model;
        }
        throw new CDKException("Unsupported format " + cor.getFormat().getFormatName());
    }

    /**
     * Gives 2-D coordinates to molecules read without them; with avoidOverlap, a molecule whose
     * box meets an earlier one is moved right of all earlier ones.
     */
    public static void cleanUpChemModel(IChemModel chemModel, boolean avoidOverlap, AbstractJChemPaintPanel panel)
            throws CDKException {
        Rectangle2D done = null;
        for (IAtomContainer ac : ChemModelManipulator.getAllAtomContainers(chemModel)) {
            if ((ac.getAtomCount() > 0) && !GeometryUtil.has2DCoordinates(ac)) {
                new StructureDiagramGenerator().generateCoordinates(ac);
            }
            if (!avoidOverlap || (ac.getAtomCount() == 0)) {
                continue;
            }
            double[] m = GeometryUtil.getMinMax(ac);
            Rectangle2D box = new Rectangle2D.Double(m[0], m[1], m[2] - m[0], m[3] - m[1]);
            if ((done != null) && done.intersects(m[0] - 1, m[1] - 1, m[2] - m[0] + 2, m[3] - m[1] + 2)) {
                double dx = done.getMaxX() + 1.5 - m[0];
                GeometryUtil.translate2D(ac, dx, 0.0);
                box.setRect(m[0] + dx, m[1], box.getWidth(), box.getHeight());
            }
            done = (done == null) ? box : done.createUnion(box);
        }
    }
}
