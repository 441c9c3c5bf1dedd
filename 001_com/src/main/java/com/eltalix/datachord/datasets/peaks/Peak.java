/*
 * Represents a single peak and serves its values to Tcl. Each setter stores its value and then
 * calls changed, which notifies the owning list; setIdNum also raises the list's idLast. getElem
 * parses a field name and sends peak-level fields to setPeakField and getPeakField, and dimension
 * fields to dimField, either for one dimension or as a list over all of them. Coupling edits go
 * through a peak dim's multiplet: startUpdateCouplings records the starting values and
 * updateCouplings rewrites a coupling and respaces the components. analyzePeakRegion measures the
 * dataset through a PeakFitter and stores the intensity and volume it finds.
 */
package com.eltalix.datachord.datasets.peaks;

import com.eltalix.datachord.datasets.Dataset;

import tcl.lang.Interp;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

import java.util.ArrayList;

/**
 * One peak of a peak list: an id, a status (-1 deleted, 0 live), a type, flags, a comment,
 * intensity and volumes, and one PeakDim per dimension. Peaks sort by list name and then id.
 */
public class Peak implements PeakOrMulti, Comparable<Peak> {
    /**
     * A type's code is 1 shifted left by its index here, so COMPOUND (1) is the code of
     * "compound".
     */
    public static final String[] TYPE_NAMES = {"compound", "minor", "solvent", "water", "artifact",
        "impurity", "chemshiftRef", "quantityRef", "comboRef"};
    public static final int COMPOUND = 1;

    public PeakList peakList;
    public PeakDim[] peakDim;
    int idNum;
    /**
     * isValid treats any status of 0 or more as live.
     */
    int status = 0;
    int type = COMPOUND;
    /**
     * Bit i holds flag i; Tcl reads and writes the first 16 bits as a string of 0s and 1s.
     */
    int flags = 0;
    String comment = "";
    String corner = "ne";
    double intensity = 0.0;
    double volume1 = 0.0;
    double volume2 = 0.0;

    /** Carries the state of a coupling update from "updatecouplings start" to later adjusts. */
    public static class CouplingUpdate {
        double origValue;
        int direction;
        int iCoupling;
    }

    /**
     * Each PeakDim is created with this peak and its dimension index.
     */
    public Peak(PeakList peakList, int nDim) {
        this.peakList = peakList;
        peakDim = new PeakDim[nDim];
        for (int i = 0; i < nDim; i++) {
            peakDim[i] = new PeakDim(this, i);
        }
    }

    /**
     * A peak with no list notifies nothing.
     */
    void changed() {
        if (peakList != null) {
            peakList.peakListUpdated();
        }
    }

    /** A copy of this peak's values added to target (this peak's list when null). */
    public Peak copy(PeakList target) {
        // Only values are copied; idNum is not, since copyTo leaves it untouched.
        if (target == null) {
            target = peakList;
        }
        Peak newPeak = new Peak(target, target.nDim);
        copyTo(newPeak);
        target.addPeak(newPeak);
        return newPeak;
    }

    void copyTo(Peak newPeak) {
        newPeak.status = status;
        newPeak.type = type;
        newPeak.flags = flags;
        newPeak.comment = comment;
        newPeak.corner = corner;
        newPeak.intensity = intensity;
        newPeak.volume1 = volume1;
        newPeak.volume2 = volume2;
        // When the lists have different dimension counts, only the dimensions both have are
        // copied.
        for (int i = 0; (i < peakDim.length) && (i < newPeak.peakDim.length); i++) {
            peakDim[i].copyTo(newPeak.peakDim[i]);
        }
    }

    public String getName() {
        return peakList.getName() + "." + idNum;
    }

    public int compareTo(Peak other) {
        int cmp = peakList.getName().compareTo(other.peakList.getName());
        return cmp != 0 ? cmp : Integer.compare(idNum, other.idNum);
    }

    public int getIdNum() {
        return idNum;
    }

    public void setIdNum(int idNum) {
        this.idNum = idNum;
        // Keeps the list's idLast at or above every id set through here.
        if ((peakList != null) && (idNum > peakList.idLast)) {
            peakList.idLast = idNum;
        }
        changed();
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
        changed();
    }

    public boolean isValid() {
        return status >= 0;
    }

    public int getNDim() {
        return peakDim.length;
    }

    public PeakList getPeakList() {
        return peakList;
    }

    public PeakDim getPeakDim(int iDim) {
        return peakDim[iDim];
    }

    public double getIntensity() {
        return intensity;
    }

    public void setIntensity(double value) {
        intensity = value;
        changed();
    }

    public double getVolume1() {
        return volume1;
    }

    public void setVolume1(double value) {
        volume1 = value;
        changed();
    }

    public double getVolume2() {
        return volume2;
    }

    public void setVolume2(double value) {
        volume2 = value;
        changed();
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
        changed();
    }

    public String getCorner() {
        return corner;
    }

    public void setCorner(String corner) {
        this.corner = corner;
        changed();
    }

    public int getType() {
        return type;
    }

    public PeakDim getPeakDim(String dimName) {
        for (PeakDim pDim : peakDim) {
            if (pDim.getDimName().equals(dimName)) {
                return pDim;
            }
        }
        return null;
    }

    public boolean isLinked(int iDim) {
        return peakDim[iDim].isLinked();
    }

    public boolean getFlag(int index) {
        return (flags & (1 << index)) != 0;
    }

    public void setFlag(int index, boolean value) {
        // Index 3 sets or clears bit value 8.
        flags = value ? (flags | (1 << index)) : (flags & ~(1 << index));
        changed();
    }

    /** The bit code of a type name, or -1 if the name is not a type. */
    public static int getType(String name) {
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i].equals(name)) {
                // For example, "minor" gives 2 and "water" gives 8.
                return 1 << i;
            }
        }
        return -1;
    }

    public String typeToString() {
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            if (type == (1 << i)) {
                return TYPE_NAMES[i];
            }
        }
        // A code that matches no single name is returned as its number.
        return String.valueOf(type);
    }

    /** Sets the type; flag flagLoc (if not negative) marks a peak that is not a compound peak. */
    public void setType(int type, int flagLoc) {
        this.type = type;
        if (flagLoc >= 0) {
            // The flag is set for any type other than COMPOUND and cleared for COMPOUND.
            setFlag(flagLoc, type != COMPOUND);
        }
        changed();
    }

    /** Whether the two peaks' regions (bounds, or widths when bounds are unset) overlap in iDim. */
    public boolean overlaps(Peak other, int iDim, double scale) {
        PeakDim pd1 = peakDim[iDim];
        PeakDim pd2 = other.peakDim[iDim];
        // A positive bounds value is used, otherwise the line width.
        double w1 = pd1.getBoundsValue() > 0 ? pd1.getBoundsValue() : pd1.getLineWidthValue();
        double w2 = pd2.getBoundsValue() > 0 ? pd2.getBoundsValue() : pd2.getLineWidthValue();
        // For example, shifts 1.00 and 1.02 with widths 0.02 and 0.04 at scale 1: the distance
        // 0.02 is within (0.02 + 0.04) / 2 = 0.03, so they overlap.
        return Math.abs(pd1.getChemShiftValue() - pd2.getChemShiftValue()) <= scale * (w1 + w2) / 2.0;
    }

    /** Folds the shift in iDim by one spectral width: dir "up" adds it, "down" subtracts it. */
    public void fold(Interp interp, int iDim, String dir) throws TclException {
        SpectralDim sDim = peakList.getSpectralDim(iDim);
        double width = sDim.getSw() / sDim.getSf();
        if (dir.equals("up")) {
            peakDim[iDim].setChemShiftValue((peakDim[iDim].getChemShiftValue() + width));
        } else if (dir.equals("down")) {
            peakDim[iDim].setChemShiftValue((peakDim[iDim].getChemShiftValue() - width));
        } else {
            throw new TclException(interp, "Invalid fold direction \"" + dir + "\", must be up or down");
        }
        // The result is the new shift in ppm.
        interp.setResult(peakDim[iDim].getChemShiftValue());
    }

    /**
     * Starts a coupling update of the multiplet in iDim: records the first coupling and whether
     * this peak is the downfield (+1) or upfield (-1) component.
     */
    public CouplingUpdate startUpdateCouplings(int iDim) {
        Multiplet multiplet = peakDim[iDim].getMultiplet();
        CouplingUpdate cUpdate = new CouplingUpdate();
        double[] couplings = multiplet.getCouplings();
        // With no couplings the starting value is 0.0.
        cUpdate.origValue = couplings.length > 0 ? couplings[0] : 0.0;
        cUpdate.iCoupling = 0;
        // A component exactly at the center counts as downfield.
        cUpdate.direction = peakDim[iDim].getChemShiftValue() >= multiplet.getCenter() ? 1 : -1;
        return cUpdate;
    }

    /**
     * Sets coupling iCoupling (Hz) of the multiplet in iDim and spreads the components
     * symmetrically about the multiplet's center by the new value.
     */
    public void updateCouplings(int iDim, int iCoupling, double value) {
        Multiplet multiplet = peakDim[iDim].getMultiplet();
        // Cloned so the multiplet's own array changes only through setCouplings, which also
        // notifies.
        double[] couplings = multiplet.getCouplings().clone();
        if (iCoupling >= couplings.length) {
            // Growing pads the skipped couplings with 0.0.
            double[] grown = new double[iCoupling + 1];
            System.arraycopy(couplings, 0, grown, 0, couplings.length);
            couplings = grown;
        }
        couplings[iCoupling] = value;
        multiplet.setCouplings(couplings);
        ArrayList<PeakDim> comps = new ArrayList<PeakDim>(multiplet.getPeakDims());
        // Sorting by shift keeps the components in their order while they are respaced.
        comps.sort((a, b) -> Double.compare(a.getChemShiftValue(), b.getChemShiftValue()));
        double center = multiplet.getCenter();
        // Every gap becomes the new value whatever the other couplings are. With three components,
        // center 2.0, 7 Hz and sf 500, the step is 0.014, giving 1.986, 2.0 and 2.014.
        double step = value / peakList.getSpectralDim(iDim).getSf();
        int n = comps.size();
        for (int i = 0; i < n; i++) {
            comps.get(i).setChemShiftValue((center + (i - (n - 1) / 2.0) * step));
        }
    }

    /**
     * Peak fields: id, intensity, volume, volume2, status, type, flag, comment, corner. Dimension
     * fields, written "dim.field" with dim a dimension name or 1-based number (or without dim for
     * a list over all dimensions): ppm, width, widthHz, bounds, hz, label, user, atom, resonances,
     * mult, coupling. A value sets the field; the result is the field's value.
     */
    public void getElem(Interp interp, String field, TclObject value) throws TclException {
        // The last dot splits the name, so a dimension name may itself contain dots.
        int dot = field.lastIndexOf('.');
        if (dot == -1) {
            switch (field) {
                case "id": case "intensity": case "volume": case "volume2": case "status":
                case "type": case "flag": case "comment": case "corner":
                    if (value != null) {
                        setPeakField(interp, field, value);
                    }
                    interp.setResult(getPeakField(field));
                    return;
                default:
                    // Any field without a dot that is not a peak field is read for every
                    // dimension; a value must then be a list with one item per dimension.
                    TclObject[] values = value == null ? null : TclList.getElements(interp, value);
                    if ((values != null) && (values.length != peakDim.length)) {
                        throw new TclException(interp, "Need " + peakDim.length + " values for field " + field);
                    }
                    TclObject list = TclList.newInstance();
                    for (int i = 0; i < peakDim.length; i++) {
                        TclList.append(interp, list, dimField(interp, i, field, values == null ? null : values[i]));
                    }
                    interp.setResult(list);
                    return;
            }
        }
        String dimSpec = field.substring(0, dot);
        // A dimension name is tried first and then a 1-based number, so "1.ppm" means dimension 0
        // unless a dimension is named "1".
        int iDim = peakList.getListDim(dimSpec);
        if ((iDim == -1) && dimSpec.matches("[0-9]+")) {
            iDim = Integer.parseInt(dimSpec) - 1;
        }
        if ((iDim < 0) || (iDim >= peakDim.length)) {
            throw new TclException(interp, "Invalid dimension in \"" + field + "\"");
        }
        interp.setResult(dimField(interp, iDim, field.substring(dot + 1), value));
    }

    void setPeakField(Interp interp, String field, TclObject value) throws TclException {
        switch (field) {
            // Changing the id also clears the list's index.
            case "id": setIdNum(TclInteger.get(interp, value)); peakList.clearIndex(); break;
            case "intensity": setIntensity(TclDouble.get(interp, value)); break;
            case "volume": setVolume1(TclDouble.get(interp, value)); break;
            case "volume2": setVolume2(TclDouble.get(interp, value)); break;
            case "status": setStatus(TclInteger.get(interp, value)); break;
            case "comment": setComment(value.toString()); break;
            case "corner": setCorner(value.toString()); break;
            case "type":
                int newType = getType(value.toString());
                if (newType == -1) {
                    throw new TclException(interp, "Invalid peak type \"" + value + "\"");
                }
                setType(newType, -1);
                break;
            case "flag":
                String sflag = value.toString();
                // Reads up to 16 characters: '1' sets a flag and any other character clears it;
                // flags past the string's length stay as they were.
                for (int i = 0; i < sflag.length() && i < 16; i++) {
                    setFlag(i, sflag.charAt(i) == '1');
                }
                break;
        }
    }

    TclObject getPeakField(String field) {
        switch (field) {
            case "id": return TclInteger.newInstance(idNum);
            case "intensity": return TclDouble.newInstance(intensity);
            case "volume": return TclDouble.newInstance(volume1);
            case "volume2": return TclDouble.newInstance(volume2);
            case "status": return TclInteger.newInstance(status);
            case "type": return TclString.newInstance(typeToString());
            case "comment": return TclString.newInstance(comment);
            case "corner": return TclString.newInstance(corner);
            // Only "flag" reaches this case from getElem; bit 0 is written first.
            default:
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 16; i++) {
                    sb.append(getFlag(i) ? '1' : '0');
                }
                return TclString.newInstance(sb.toString());
        }
    }

    TclObject dimField(Interp interp, int iDim, String field, TclObject value) throws TclException {
        PeakDim pDim = peakDim[iDim];
        // sf converts between ppm and Hz for the widthHz and hz fields.
        double sf = peakList.getSpectralDim(iDim).getSf();
        if (value != null) {
            switch (field) {
                case "ppm": pDim.setChemShiftValue(TclDouble.get(interp, value)); break;
                case "width": pDim.setLineWidthValue(TclDouble.get(interp, value)); break;
                case "widthHz": pDim.setLineWidthValue((TclDouble.get(interp, value) / sf)); break;
                case "hz": pDim.setChemShiftValue((TclDouble.get(interp, value) / sf)); break;
                case "bounds": pDim.setBoundsValue(TclDouble.get(interp, value)); break;
                case "label": pDim.setLabel(value.toString()); break;
                case "user": pDim.setUser(value.toString()); break;
                case "coupling": pDim.getMultiplet().getElem(interp, "couplings", value); break;
                case "resonances":
                    ArrayList<Resonance> resonances = new ArrayList<Resonance>();
                    // Every id is looked up before anything is set, so an unknown id leaves the
                    // current resonances as they were.
                    for (TclObject item : TclList.getElements(interp, value)) {
                        Resonance resonance = Resonance.get(TclInteger.get(interp, item));
                        if (resonance == null) {
                            throw new TclException(interp, "Couldn't find resonance " + item);
                        }
                        resonances.add(resonance);
                    }
                    pDim.setResonances(resonances);
                    break;
                // These fields are computed from other data and can only be read.
                case "atom": case "mult":
                    throw new TclException(interp, "Peak field \"" + field + "\" can't be set");
                default:
                    throw new TclException(interp, "Invalid peak field \"" + field + "\"");
            }
        }
        switch (field) {
            case "ppm": return TclDouble.newInstance(pDim.getChemShiftValue());
            case "width": return TclDouble.newInstance(pDim.getLineWidthValue());
            case "widthHz": return TclDouble.newInstance(pDim.getLineWidthValue() * sf);
            case "hz": return TclDouble.newInstance(pDim.getChemShiftValue() * sf);
            case "bounds": return TclDouble.newInstance(pDim.getBoundsValue());
            case "label": return TclString.newInstance(pDim.getLabel());
            case "user": return TclString.newInstance(pDim.getUser());
            case "atom": return TclString.newInstance(pDim.getAtomLabel());
            case "resonances": return TclString.newInstance(pDim.getResonanceIDs());
            case "mult": return TclString.newInstance(pDim.getMultiplet().getMultiplicity());
            case "coupling": return TclString.newInstance(pDim.getMultiplet().getCouplingsAsSimpleString());
            default:
                throw new TclException(interp, "Invalid peak field \"" + field + "\"");
        }
    }

    /**
     * Measures the dataset over the peak's region (its bounds, or four widths, per dimension)
     * in the given planes of the dataset dimensions the list does not use: the value of largest
     * magnitude becomes the intensity and the sum the volume. The result is {intensity volume
     * centroid1 ...}, the centroids in ppm weighted by the absolute values.
     */
    public void analyzePeakRegion(Interp interp, Dataset dataset, int[] planes) throws TclException {
        PeakFitter fitter = new PeakFitter(dataset, false, PeakListCmd.FIT_RMS);
        fitter.setPeaks(java.util.Collections.singletonList(this));
        try {
            // Reads the whole of dataset dimension 0 with the rows that planeRows gives for the
            // planes; a fitter failure becomes a Tcl error.
            fitter.readRegion(0, dataset.getSize(0) - 1, fitter.planeRows(planes));
        } catch (PeakFitException pfE) {
            throw new TclException(interp, pfE.getMessage());
        }
        double max = 0.0;
        double sum = 0.0;
        double wsum = 0.0;
        double[] centroid = new double[peakDim.length];
        for (int p = 0; p < fitter.values.length; p++) {
            double v = fitter.values[p];
            // Keeps the sign of the largest magnitude: values 3 and -5 give -5.
            max = Math.abs(v) > Math.abs(max) ? v : max;
            sum += v;
            wsum += Math.abs(v);
            for (int i = 0; i < peakDim.length; i++) {
                centroid[i] += Math.abs(v) * fitter.points[p][i];
            }
        }
        setIntensity(max);
        setVolume1(sum);
        TclObject list = TclList.newInstance();
        TclList.append(interp, list, TclDouble.newInstance(max));
        TclList.append(interp, list, TclDouble.newInstance(sum));
        for (int i = 0; i < peakDim.length; i++) {
            // Without any weight, the centroid falls back to the peak's current shift, converted
            // to a point.
            double pt = wsum > 0 ? centroid[i] / wsum : fitter.ppmToPt(fitter.dataDims[i], peakDim[i].getChemShiftValue());
            TclList.append(interp, list, TclDouble.newInstance(dataset.pointToPPM(fitter.dataDims[i], pt)));
        }
        interp.setResult(list);
    }

    /**
     * Sets the result to the peak as a list: name, intensity, volume, volume2, status, type,
     * comment, then per dimension {dimName label ppm width bounds user}.
     */
    public void toMyString(Interp interp) throws TclException {
        TclObject list = TclList.newInstance();
        TclList.append(interp, list, TclString.newInstance(getName()));
        // These fields go in this order, after the name and before the dimension lists.
        for (String field : new String[]{"intensity", "volume", "volume2", "status", "type", "comment"}) {
            TclList.append(interp, list, getPeakField(field));
        }
        for (PeakDim pDim : peakDim) {
            TclObject dList = TclList.newInstance();
            TclList.append(interp, dList, TclString.newInstance(pDim.getDimName()));
            TclList.append(interp, dList, TclString.newInstance(pDim.getLabel()));
            TclList.append(interp, dList, TclDouble.newInstance(pDim.getChemShiftValue()));
            TclList.append(interp, dList, TclDouble.newInstance(pDim.getLineWidthValue()));
            TclList.append(interp, dList, TclDouble.newInstance(pDim.getBoundsValue()));
            TclList.append(interp, dList, TclString.newInstance(pDim.getUser()));
            TclList.append(interp, list, dList);
        }
        interp.setResult(list);
    }
}
