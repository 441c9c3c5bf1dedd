/*
 * Moves molecules between the Chemistry Development Kit and the program's own Molecule, Atom and
 * Bond classes. Parsed SMILES text gets its aromatic bond orders resolved, a 2D layout and isotope
 * data before convertCDKMolecule copies its atoms and bonds into a new Molecule.
 * convertToCDKMolecule goes the other way so that the CDK canonical labeler and Morgan number tool
 * can run, with their results mapped back by atom position. readMolecule loads input through
 * ReaderFactory and JChemPaint, and copyWithMap clones a container while recording which original
 * atom each copy came from.
 */
package com.eltalix.datachord.chemistry;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.config.IsotopeFactory;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.graph.invariant.CanonicalLabeler;
import org.openscience.cdk.graph.invariant.MorganNumbersTools;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemModel;
import org.openscience.cdk.io.ISimpleChemObjectReader;
import org.openscience.cdk.io.RGroupQueryReader;
import org.openscience.cdk.io.ReaderFactory;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.smiles.DeduceBondSystemTool;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.jchempaint.AbstractJChemPaintPanel;
import org.openscience.jchempaint.application.JChemPaint;

import tcl.lang.Interp;
import tcl.lang.TclException;

public class CDKInterface {
    /**
     * Shared by every caller in the process; storing a molecule under an existing name replaces
     * the old one.
     */
    static final HashMap<String, IAtomContainer> molecules = new HashMap<String, IAtomContainer>();

    public static IAtomContainer getMolecule(String name) {
        return molecules.get(name);
    }

    public static boolean putMolecule(String name, IAtomContainer molecule) {
        // Returns true only when a non-null molecule was already stored under the name, meaning
        // this call replaced it.
        return molecules.put(name, molecule) != null;
    }

    public static void clearMolecules() {
        molecules.clear();
    }


    public static Molecule parseSmiles(Interp interp, String molName, String smilesString)
        throws TclException {
        SmilesParser smilesParser = new SmilesParser(DefaultChemObjectBuilder.getInstance());
        DeduceBondSystemTool deduceTool = new DeduceBondSystemTool();
        IAtomContainer molecule = null;
        try {
            molecule = smilesParser.parseSmiles(smilesString);
            // Aromatic bond orders are settled here, before the layout and the conversion read the
            // bonds.
            molecule = deduceTool.fixAromaticBondOrders(molecule);
        } catch (InvalidSmilesException isE) {
            throw new TclException(interp, isE.getMessage());
        } catch (CDKException cdkE) {
            throw new TclException(interp, cdkE.getMessage());
        }
        // convertCDKMolecule reads each atom's 2D point, so coordinates must be generated first.
        StructureDiagramGenerator sdg = new StructureDiagramGenerator();
        sdg.setMolecule(molecule);
        try {
            sdg.generateCoordinates();
        } catch (Exception e) {
            throw new TclException(interp, e.getMessage());
        }
        IAtomContainer lMolecule = sdg.getMolecule();
        IsotopeFactory iFactory = null;
        try {
            iFactory = org.openscience.cdk.config.Isotopes.getInstance();
        } catch (Exception e) {
            throw new TclException(interp, e.getMessage());
        }
        // Fills in atomic numbers and other isotope data, which convertCDKMolecule reads into
        // aNum.
        iFactory.configureAtoms(lMolecule);

        return CDKInterface.convertCDKMolecule(interp, lMolecule,molName);
    }

    public static Molecule convertCDKMolecule(Interp interp, IAtomContainer cdkMolecule,String molName)
            throws TclException {
        Molecule molecule = new Molecule(molName);
        // The whole molecule becomes a single compound numbered "1" with one structure, index 0,
        // which holds the coordinates.
        Compound compound = new Compound("1", molName);
        molecule.structures.add(0);
        compound.molecule = molecule;
        molecule.addEntity(compound, molName);
        int structureNumber = 0;
        boolean firstAtom = true;
        HashMap atomHash = new HashMap();
        int i = 0;
        for (IAtom cdkAtom : cdkMolecule.atoms()) {
            // Each name is the element symbol plus the atom's 1-based position, so a carbon that
            // is third in the list becomes "C3".
            String aName = cdkAtom.getSymbol() + (i + 1);
            Atom atom = new Atom(aName, molName);
            atom.aNum = cdkAtom.getAtomicNumber();
            atom.setPointValidity(structureNumber, true);
            // The layout is flat, so z is set to 0.
            Point3 pt = new Point3(cdkAtom.getPoint2d().x, cdkAtom.getPoint2d().y, 0.0);
            atom.setPoint(structureNumber, pt);
            compound.addAtom(atom);
            // Lets the bond loop find the new Atom for each CDK bond endpoint.
            atomHash.put(cdkAtom, atom);
            i++;
        }
        for (IBond bond : cdkMolecule.bonds()) {
            IAtom atom1 = bond.getAtom(0);
            IAtom atom2 = bond.getAtom(1);
            IBond.Order bondOrder = bond.getOrder();
            IBond.Stereo bondStereo = bond.getStereo();
            Atom atomStart = (Atom) atomHash.get(atom1);
            Atom atomEnd = (Atom) atomHash.get(atom2);
            // Any order other than DOUBLE or TRIPLE, including aromatic or unset, becomes 1, the
            // same mapping as fromCDKOrder.
            int order = 1;
            if (bondOrder == IBond.Order.DOUBLE) {
                order = 2;
            } else if (bondOrder == IBond.Order.TRIPLE) {
                order = 3;
            }
            Atom.addBond(atomStart, atomEnd, order, fromCDKStereo(bondStereo), false);
        }
        Molecule.makeAtomList();

        return molecule;
    }

    public static int fromCDKOrder(IBond.Order bondOrder) {
        int order = 1;
        if (bondOrder == IBond.Order.DOUBLE) {
            order = 2;
        } else if (bondOrder == IBond.Order.TRIPLE) {
            order = 3;
        }
        return order;
    }

    /**
     * Any order other than 2 or 3, such as 0 or 4, becomes SINGLE.
     */
    public static IBond.Order toCDKOrder(int order) {
        IBond.Order bondOrder = IBond.Order.SINGLE;
        if (order == 2) {
            bondOrder = IBond.Order.DOUBLE;
        } else if (order == 3) {
            bondOrder = IBond.Order.TRIPLE;
        }
        return bondOrder;
    }

    /**
     * Inverse of fromCDKStereo: codes 10, 11 and 12 map to UP, DOWN and UP_OR_DOWN, and every
     * other code maps to NONE, so only these three survive a round trip.
     */
    public static IBond.Stereo toCDKStereo(int dcStereo) {
        IBond.Stereo stereo = IBond.Stereo.NONE;
        if (dcStereo == 11) {
            stereo = IBond.Stereo.DOWN;
        } else if (dcStereo == 10) {
            stereo = IBond.Stereo.UP;
        } else if (dcStereo == 12) {
            stereo = IBond.Stereo.UP_OR_DOWN;
        }
        return stereo;
    }

    public static int fromCDKStereo(IBond.Stereo stereo) {
        int dcStereo = 0;
        if (stereo == IBond.Stereo.DOWN) {
            dcStereo = 11;
        } else if (stereo == IBond.Stereo.UP) {
            dcStereo = 10;
        } else if (stereo == IBond.Stereo.UP_OR_DOWN) {
            dcStereo = 12;
        }
        return dcStereo;
    }

    /**
     * Atoms are added in molecule.getAtoms() order, so CDK atom i is element i of that list, which
     * canonLabels, canonLabel and morganNumbers rely on. Coordinates come from structure 0, and z
     * is dropped for the 2D point.
     */
    public static org.openscience.cdk.Molecule convertToCDKMolecule(Molecule molecule) throws Exception {
        org.openscience.cdk.Molecule cdkMolecule = new org.openscience.cdk.Molecule();
        IsotopeFactory iFactory = org.openscience.cdk.config.Isotopes.getInstance();

        Vector atoms = molecule.getAtoms();
        int structureNumber = 0;
        HashMap atomHash = new HashMap();
        for (int i = 0; i < atoms.size(); i++) {
            Atom atom = (Atom) atoms.elementAt(i);
            String aType = Atom.getElementName(atom.aNum);
            org.openscience.cdk.Atom cdkAtom = new org.openscience.cdk.Atom(aType);
            Point3 pt = atom.getPoint(structureNumber);
            Point3d pt3d = new Point3d(pt.getX(), pt.getY(), pt.getZ());
            cdkAtom.setPoint3d(pt3d);
            Point2d pt2d = new Point2d(pt.getX(), pt.getY());
            cdkAtom.setPoint2d(pt2d);
            cdkMolecule.addAtom(cdkAtom);
            // Bonds are added by index, so each bond endpoint must be one of the listed atoms.
            atomHash.put(atom, i);
        }

        // Atoms are configured after they are all added and before any bonds are.
        iFactory.configureAtoms(cdkMolecule);

        Vector bonds = molecule.getMoleculeBonds();

        for (int i = 0; i < bonds.size(); i++) {
            Bond bond = (Bond) bonds.elementAt(i);
            Atom atom1 = bond.begin;
            Atom atom2 = bond.end;
            int order = bond.order;
            int stereo = bond.stereo;
            int iAtom = (Integer) atomHash.get(atom1);
            int jAtom = (Integer) atomHash.get(atom2);
            cdkMolecule.addBond(iAtom, jAtom, toCDKOrder(order), toCDKStereo(stereo));
        }
        return cdkMolecule;


    }

    public static int[] canonLabels(Interp interp, Molecule molecule) throws TclException {
        org.openscience.cdk.Molecule cdkMolecule;
        try {
            cdkMolecule = convertToCDKMolecule(molecule);
        } catch (Exception e) {
            throw new TclException(interp, e.getMessage());
        }
        CanonicalLabeler labeler = new CanonicalLabeler();
        labeler.canonLabel(cdkMolecule);
        Vector atoms = molecule.getAtoms();
        // Indexed like molecule.getAtoms(), so labels[i] belongs to element i of that list.
        int[] labels = new int[atoms.size()];
        for (int i = 0; i < atoms.size(); i++) {
            // The labeler stores a Long under the key "CanonicalLabel", and it is narrowed to int
            // here.
            labels[i] = (int) ((long) ((Long) cdkMolecule.getAtom(i).getProperty("CanonicalLabel")));
        }
        return labels;
    }

    /**
     * Computes the same labels as canonLabels but stores each one in its Atom's canonValue instead
     * of returning them.
     */
    public static void canonLabel(Interp interp, Molecule molecule) throws TclException {
        org.openscience.cdk.Molecule cdkMolecule;
        try {
            cdkMolecule = convertToCDKMolecule(molecule);
        } catch (Exception e) {
            throw new TclException(interp, e.getMessage());
        }
        CanonicalLabeler labeler = new CanonicalLabeler();
        labeler.canonLabel(cdkMolecule);
        Vector atoms = molecule.getAtoms();
        for (int i = 0; i < atoms.size(); i++) {
            Atom atom = (Atom) atoms.elementAt(i);
            atom.canonValue = (int) ((long) ((Long) cdkMolecule.getAtom(i).getProperty("CanonicalLabel")));
        }
    }

    public static void morganNumbers(Interp interp, Molecule molecule) throws TclException {
        org.openscience.cdk.Molecule cdkMolecule;
        try {
            cdkMolecule = convertToCDKMolecule(molecule);
        } catch (Exception e) {
            throw new TclException(interp, e.getMessage());
        }
        MorganNumbersTools morganTool = new MorganNumbersTools();
        // names[i] belongs to CDK atom i, which is atom i of molecule.getAtoms(), and replaces
        // that atom's current name.
        String[] names = MorganNumbersTools.getMorganNumbersWithElementSymbol(cdkMolecule);
        Vector atoms = molecule.getAtoms();
        for (int i = 0; i < atoms.size(); i++) {
            Atom atom = (Atom) atoms.elementAt(i);
            atom.setName(names[i]);
        }
    }
    /**
     * ReaderFactory chooses the reader from the input's content. Any exception is swallowed, so
     * the result is null when reading fails and may not be cleaned up when only the cleanup fails.
     */
    public static IChemModel readMolecule(String input,AbstractJChemPaintPanel panel) {
        StringReader reader = new StringReader(input);
        IChemModel chemModel = null;
        try {
            ReaderFactory factory = new ReaderFactory();
            ISimpleChemObjectReader cor = factory.createReader(reader);
            chemModel = JChemPaint.getChemModelFromReader(cor,panel);
            boolean avoidOverlap = true;
            // R-group query input is cleaned up without overlap avoidance.
            if (cor instanceof RGroupQueryReader) {
                avoidOverlap = false;
            }

            JChemPaint.cleanUpChemModel(chemModel,avoidOverlap,panel);
        } catch (Exception e2) {

        }
        return chemModel;

    }
    /**
     * Clears atomMap, then gives each cloned atom the ID "a" plus its 1-based position and maps
     * that ID to the original atom, not the clone. For example, the first atom's copy gets "a1",
     * and atomMap.get("a1") returns the source atom.
     */
    public static IAtomContainer copyWithMap(IAtomContainer atomContainer,
                                      Map<String, IAtom> atomMap)
    {
        atomMap.clear();
        Map<IAtom, IAtom> localMap = new HashMap<IAtom, IAtom>();
        
        IAtomContainer mol = atomContainer.getBuilder().newInstance(IAtomContainer.class);
        int count = atomContainer.getAtomCount();
        for (int i = 0; i < count; ++i) {
            IAtom atom = atomContainer.getAtom(i);
            IAtom clonedAtom = null;
            try {
                clonedAtom = atom.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            clonedAtom.setID("a"+(i+1));
            mol.addAtom(clonedAtom);
            atomMap.put(clonedAtom.getID(), atom);
            // This map from each original atom to its clone lets the bond loop point cloned bonds
            // at the cloned atoms.
            localMap.put(atom, clonedAtom);
        }
        
        count = atomContainer.getBondCount();
        for (int i = 0; i < count; ++i) {
            IBond bond = atomContainer.getBond(i);
         
            IBond clone = null;
            try {
                clone = atomContainer.getBond(i).clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            assert clone != null;

            // point the cloned bond at the cloned atoms
            clone.setAtoms(new IAtom[] {localMap.get(bond.getAtom(0)),
                                        localMap.get(bond.getAtom(1))});
            mol.addBond(clone);
        }
        
        // Container-level properties and flags are carried over after all atoms and bonds are in
        // place.
        mol.setProperties(atomContainer.getProperties());
        mol.setFlags(atomContainer.getFlags());
        

        return mol;
    }
}
