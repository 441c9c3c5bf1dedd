/*
 * Reads an ARIA restraint XML file with a StAX pull parser and turns each peak element into
 * distance restraints (Noe objects) attached to peaks that are already loaded. read() drives the
 * event loop. processStart copies the attributes of peak, reference_peak, contribution,
 * spin_system and atom elements into one reusable AriaPeak tree. On each closing peak tag,
 * processEnd resolves the two spin systems of every contribution to atom groups in the loaded
 * molecule and builds one Noe per contribution. Elements must be nested in that order, because
 * each start handler writes into the object created by the element that encloses it.
 */
package com.eltalix.datachord.chemistry.constraints;

import com.ctc.wstx.stax.WstxInputFactory;
import com.eltalix.datachord.chemistry.Compound;
import com.eltalix.datachord.chemistry.MolFilter;
import com.eltalix.datachord.chemistry.Molecule;
import com.eltalix.datachord.chemistry.Residue;
import com.eltalix.datachord.chemistry.SpatialSet;
import com.eltalix.datachord.chemistry.SpatialSetGroup;
import com.eltalix.datachord.chemistry.io.AtomParser;
import com.eltalix.datachord.datasets.peaks.Peak;
import com.eltalix.datachord.datasets.peaks.PeakList;

import java.io.File;
import java.util.ArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLStreamReader2;

import tcl.lang.Interp;
import tcl.lang.TclException;

public class ARIARestraintReader {

    final XMLStreamReader2 reader;
    /**
     * A single peak record is reused for every peak element. processStart clears only its
     * contribution list, so a peak that lacks an attribute keeps the previous peak's value for it.
     */
    final AriaPeak ariaPeak;
    /**
     * Next free slot (0 or 1) in the current contribution's spinSystems array; each contribution
     * element resets it.
     */
    int spinSystemNum = 0;
    /**
     * These hold the objects created by the most recent contribution, spin_system and atom start
     * tags, and later child tags append to them. A spin_system before any contribution, or an atom
     * before any spin_system, finds null here.
     */
    Contribution contribution = null;
    SpinSystem spinSystem = null;
    AriaAtom atom = null;
    final Interp interp;
    /**
     * True when convertMode starts with "-iup"; processEnd then maps each atom name from IUPAC to
     * XPLOR naming before the lookup.
     */
    final boolean convert;
    
    /**
     * Opens the file at once and registers a Noe set named setName before anything is read.
     * convertMode must be non-null, since startsWith is called on it.
     */
    public ARIARestraintReader(final Interp interp, String fileName, final String setName, final String convertMode) throws XMLStreamException {
        final WstxInputFactory xmlInputFactory = new WstxInputFactory();
        // don't process DTDs or resolve external entities
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        final File file = new File(fileName);
        reader = xmlInputFactory.createXMLStreamReader(file);
        ariaPeak = new AriaPeak();
        this.interp = interp;
        NoeSet.addSet(setName);
        if (convertMode.startsWith("-iup")) {
            convert = true;
        } else {
            convert = false;
        }
        
    }

    class AriaPeak {

        int id = 0;
        double weight = 0.0;
        double distance = 0.0;
        double lower_bound = 0.0;
        double upper_bound = 0.0;
        boolean active = false;
        boolean merged = false;
        RefPeak refPeak = new RefPeak();
        ArrayList<Contribution> contributions = new ArrayList<>();
    }

    /**
     * Identifies the existing peak, which processEnd looks up as spectrum + "." + number; for
     * example, spectrum "noesy" and number 17 give "noesy.17".
     */
    class RefPeak {

        String spectrum;
        int number;
    }

    /**
     * One assignment possibility of the peak, with one spin system for each end of the restraint.
     */
    class Contribution {
        SpinSystem[] spinSystems = new SpinSystem[2];
        double distance;
    }

    /**
     * Atoms on one side of a contribution; processEnd merges them into one SpatialSetGroup.
     */
    class SpinSystem {
        ArrayList<AriaAtom> atoms = new ArrayList<>();
        ArrayList<ChemicalShift> chemicalShifts = new ArrayList<>();
        String averaging_method;
        
    }
    
    static class AriaAtom {

        String segID;
        int residue;
        String name;
    }
    
    class ChemicalShift {
        Double value;
        Double error;
    }
    
    /**
     * Pulls events until the stream ends and dispatches only element starts and ends; text and all
     * other events are skipped.
     */
    public void read() throws XMLStreamException, TclException {
        while (reader.hasNext()) {
            int nextEvent = reader.next();
            switch (nextEvent) {
                case XMLStreamConstants.START_ELEMENT:
                    processStart();
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    processEnd();
                    break;
            }
        }
        // These static Noe updates run once, after every peak has been converted, so they see all
        // Noes added from this file.
        Noe.updateDistances(true);
        Noe.updatePPMErrors(interp);
        Noe.updateNPossible(null);
        Noe.updateGenTypes(interp);
    }
    /**
     * Acts only on a closing peak tag. A spectrum.number that names no loaded peak aborts the read
     * with a TclException, and Noes built from earlier peaks remain.
     */
    public void processEnd() throws XMLStreamException, TclException {
        String elementName = reader.getLocalName();
        if (elementName.equalsIgnoreCase("peak")) {
            String peakName = ariaPeak.refPeak.spectrum + "." + ariaPeak.refPeak.number;
            Peak peak = PeakList.getAPeak(peakName);
            if (peak == null) {
                throw new TclException(interp, "Can't find peak \"" + peakName + "\"");
            }
            for (Contribution contrib:ariaPeak.contributions) {
                // Slots 0 and 1 hold the atom groups of the two spin systems. The first atom of a
                // spin system creates its group, and later atoms are added to it.
                SpatialSetGroup[] spGroup = new SpatialSetGroup[2];
                for (int i=0;i<2;i++) {
                    int j = 0;
                    for (AriaAtom atom1: contrib.spinSystems[i].atoms) {
                        String aName = atom1.name;
                        // In convert mode the residue's C atom is looked up only to get the
                        // residue name that iupacToXPLOR needs. If that atom isn't found, or its
                        // entity isn't a Residue, the name stays as read.
                        if (convert) {
                            String filter = atom1.residue + ".C";
                            String segID = atom1.segID.trim();
                            if (!segID.equals("")) {
                                filter = segID + ":" + filter;
                            }
                            MolFilter molFilter = new MolFilter(filter);
                            SpatialSet spSet = Molecule.getSpatialSet(interp, molFilter);
                            if (spSet != null) {
                                Compound compound = (Compound) spSet.atom.getEntity();
                                if (compound instanceof Residue) {
                                    String resName = ((Residue) compound).name;
                                    aName = AtomParser.iupacToXPLOR(resName, aName);
                                }
                            }
                          
                        }
                        // The filter is residue.atom, prefixed with "segid:" when the trimmed
                        // segid is non-empty; residue 12, atom HA and segid "A " give "A:12.HA",
                        // and a blank segid gives "12.HA".
                        String filter = atom1.residue + "." + aName;
                        String segID = atom1.segID.trim();
                        if (!segID.equals("")) {
                            filter = segID + ":" + filter;
                        }                     
                        MolFilter molFilter = new MolFilter(filter);
                        SpatialSet spSet = Molecule.getSpatialSet(interp, molFilter);
                        // Every atom must resolve to a spatial set, and a single unknown atom
                        // aborts the whole read.
                        if (spSet == null) {
                            throw new TclException(interp,"no sp "+filter);
                        }
                        if (j == 0) {
                            spGroup[i] = new SpatialSetGroup(spSet);
                        } else {
                            spGroup[i].add(spSet);
                        }
                        j++;
                    }
                }
                // All Noes of one peak share the bounds and target distance taken from the peak
                // element, not any value from the contribution.
                Noe noe = new Noe(peak, spGroup[0], spGroup[1], 1.0);
                noe.lower = ariaPeak.lower_bound;
                noe.upper = ariaPeak.upper_bound;
                noe.target = ariaPeak.distance;
                noe.setGenType(Constraint.GenTypes.AUTOMATIC);
                // This is a static call, so it changes a setting of the Noe class rather than of
                // this restraint.
                Noe.setCalibratable(false);
                if (peak != null) {
                    noe.volume = peak.getVolume1();
                    noe.intensity = peak.getIntensity();
                    // The Noe is registered by appending it to the list that Noe keeps for this
                    // peak.
                    ArrayList noeList = Noe.getPeakList(peak);
                    noeList.add(noe);
                }
            }
        }
    }
    /**
     * Copies attributes of the starting element into the current objects. Each attribute is
     * optional and is read only when getAttributeIndex finds it, since -1 means absent. Element
     * names are matched case-insensitively.
     */
    public void processStart() throws XMLStreamException {
        String elementName = reader.getLocalName();
        if (elementName.equalsIgnoreCase("peak")) {
            // processEnd has already turned the previous peak's contributions into Noes, so they
            // can be dropped here.
            ariaPeak.contributions.clear();
            int index = reader.getAttributeIndex(null, "lower_bound");
            if (index != -1) {
                ariaPeak.lower_bound = reader.getAttributeAsDouble(index);
            }
            index = reader.getAttributeIndex(null, "upper_bound");
            if (index != -1) {
                ariaPeak.upper_bound = reader.getAttributeAsDouble(index);
            }
            index = reader.getAttributeIndex(null, "distance");
            if (index != -1) {
                ariaPeak.distance = reader.getAttributeAsDouble(index);
            }
            index = reader.getAttributeIndex(null, "weight");
            if (index != -1) {
                ariaPeak.weight = reader.getAttributeAsDouble(index);
            }
            index = reader.getAttributeIndex(null, "weight");
            if (index != -1) {
                ariaPeak.weight = reader.getAttributeAsDouble(index);
            }
            index = reader.getAttributeIndex(null, "active");
            if (index != -1) {
                ariaPeak.active = reader.getAttributeAsBoolean(index);
            }
            index = reader.getAttributeIndex(null, "merged");
            if (index != -1) {
                ariaPeak.merged = reader.getAttributeAsBoolean(index);
            }
        } else if (elementName.equalsIgnoreCase("reference_peak")) {
            int index = reader.getAttributeIndex(null, "spectrum");
            if (index != -1) {
                ariaPeak.refPeak.spectrum = reader.getAttributeValue(index);
            }
            index = reader.getAttributeIndex(null, "number");
            if (index != -1) {
                ariaPeak.refPeak.number = reader.getAttributeAsInt(index);
            }
            
        } else if (elementName.equalsIgnoreCase("contribution")) {
            // The contribution is appended now and is filled by the spin_system and atom tags that
            // follow it.
            contribution = new Contribution();
            spinSystemNum = 0;
            ariaPeak.contributions.add(contribution);
            int index = reader.getAttributeIndex(null, "average_distance");
            if (index != -1) {
                contribution.distance = reader.getAttributeAsDouble(index);
            }
        } else if (elementName.equalsIgnoreCase("spin_system")) {
            spinSystem = new SpinSystem();
            // Stores into slot 0 and then slot 1; a third spin_system in one contribution would
            // run past this two-slot array.
            contribution.spinSystems[spinSystemNum++]=spinSystem;
            int index = reader.getAttributeIndex(null, "averaging_method");
            if (index != -1) {
                spinSystem.averaging_method = reader.getAttributeValue(index);
            }
        } else if (elementName.equalsIgnoreCase("atom")) {
            // The atom joins the spin_system opened most recently.
            atom = new AriaAtom();
            spinSystem.atoms.add(atom);
            int index = reader.getAttributeIndex(null, "name");
            if (index != -1) {
                atom.name = reader.getAttributeValue(index);
            }
            index = reader.getAttributeIndex(null, "residue");
            if (index != -1) {
                atom.residue = reader.getAttributeAsInt(index);
            }
            index = reader.getAttributeIndex(null, "segid");
            if (index != -1) {
                atom.segID = reader.getAttributeValue(index);
            }
        }

    }
}
