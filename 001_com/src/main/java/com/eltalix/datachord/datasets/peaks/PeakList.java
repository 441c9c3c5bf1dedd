/*
 * Keeps named, multi-dimensional peak lists in a static registry and provides the operations that
 * Tcl commands call on them: finding peaks by "list.id" specifiers, editing, linking and coupling,
 * searching regions, matching two lists, fitting against a dataset, and writing text, XML or STAR
 * output. Every change to a list goes through peakListUpdated, which sets the changed flag and
 * notifies the list's own listeners and then the global ones. Peaks are held in list order, and an
 * id index is built only when first needed and dropped whenever ids or membership change
 * wholesale. Command-style methods hand their results back through interp.setResult, not through
 * return values.
 */
package com.eltalix.datachord.datasets.peaks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import tcl.lang.channel.Channel;
import com.eltalix.datachord.datasets.Dataset;

import tcl.lang.Interp;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclIO;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;
import tcl.lang.Util;

/**
 * A named list of peaks with nDim dimensions. Lists are kept in a static registry by name.
 * Changes mark the list changed and fire a PeakEvent to its listeners and the global listeners.
 */
public class PeakList {
    /**
     * Registry of every live list keyed by name, in insertion order, so iterator, matchPeaks and
     * the changed-flag sweeps visit lists in creation order.
     */
    static final LinkedHashMap<String, PeakList> peakListTable = new LinkedHashMap<String, PeakList>();
    /**
     * Listeners told about every list's changes, after that list's own listeners.
     */
    static final ArrayList<PeakListener> globalListeners = new ArrayList<PeakListener>();
    public static PeakList clusterOrigin = null;

    public int nDim;
    /**
     * Number of leading dimensions that findPeaks resolves through the template find label and
     * tolerance instead of the dimension itself.
     */
    public int fDim = 0;
    public String fileName = "";
    public double scale = 1.0;
    /**
     * Id most recently handed out; addPeak pre-increments it, so the first peak of a fresh list
     * gets id 0.
     */
    public int idLast = -1;
    String name;
    final SpectralDim[] spectralDims;
    final ArrayList<Peak> peaks = new ArrayList<Peak>();
    /**
     * Lazy id-to-peak index; null means it must be rebuilt from peaks on the next getPeakByID.
     */
    HashMap<Integer, Peak> indexMap = null;
    final ArrayList<PeakListener> listeners = new ArrayList<PeakListener>();
    /**
     * Set by every change and cleared only by clearChanged or clearAllChanged, which lets callers
     * tell whether the list needs saving.
     */
    boolean changed = false;
    String sampleLabel = "";
    String sampleConditionLabel = "";

    /** Creates the list and registers it under name, replacing any list of that name. */
    public PeakList(String name, int nDim) {
        // Registering in the constructor means that merely creating a list makes it visible by
        // name, and that a same-named predecessor is displaced.
        this.name = name;
        this.nDim = nDim;
        spectralDims = new SpectralDim[nDim];
        for (int i = 0; i < nDim; i++) {
            spectralDims[i] = new SpectralDim(i);
        }
        // The displaced list gets clear, so its peak dims are removed, but it sends no change
        // event, and its valid() becomes false from then on.
        PeakList old = peakListTable.put(name, this);
        if (old != null) {
            old.clear();
        }
    }

    public static PeakList get(String name) {
        return peakListTable.get(name);
    }

    public static Iterator iterator() {
        // Walks a snapshot of the registry, so lists can be created or removed while a caller is
        // iterating.
        return new ArrayList<PeakList>(peakListTable.values()).iterator();
    }

    /** Takes the list out of the registry and detaches its peaks from their resonances. */
    public static void remove(String name) {
        PeakList peakList = peakListTable.remove(name);
        if (peakList != null) {
            peakList.clear();
            // The event still fires after removal, so listeners see the list once more and can
            // test valid() to learn that it is gone.
            peakList.peakListUpdated();
        }
    }

    void clear() {
        // Each peak dim's remove runs before the peaks are dropped, so no peak dim of a cleared
        // list stays attached elsewhere.
        for (Peak peak : peaks) {
            for (PeakDim pDim : peak.peakDim) {
                pDim.remove();
            }
        }
        peaks.clear();
        // Dropping the index keeps getPeakByID from returning peaks that no longer belong to the
        // list.
        indexMap = null;
    }

    public String getName() {
        return name;
    }

    public void setName(String newName) {
        // Re-keys the registry entry without checking the new name, so a list that already held
        // newName is replaced in the registry without being cleared.
        peakListTable.remove(name);
        name = newName;
        peakListTable.put(newName, this);
        peakListUpdated();
    }

    public boolean valid() {
        // False once the list has been removed or another list has taken its name in the registry.
        return get(name) == this;
    }

    public SpectralDim getSpectralDim(int iDim) {
        return spectralDims[iDim];
    }

    /** The index of the dimension named dimName, -1 if there is none. */
    public int getListDim(String dimName) {
        // Returns the first dimension whose name matches, so duplicate names resolve to the lowest
        // index.
        for (int i = 0; i < nDim; i++) {
            if (spectralDims[i].getDimName().equals(dimName)) {
                return i;
            }
        }
        return -1;
    }

    public String getSampleLabel() { return sampleLabel; }
    public void setSampleLabel(String label) { sampleLabel = label; peakListUpdated(); }
    public String getSampleConditionLabel() { return sampleConditionLabel; }
    public void setSampleConditionLabel(String label) { sampleConditionLabel = label; peakListUpdated(); }

    // ---- change tracking ----

    public void registerListener(PeakListener listener) {
        // Duplicates are ignored, so a listener registered twice is still notified only once per
        // change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PeakListener listener) {
        listeners.remove(listener);
    }

    public static void registerGlobalListener(PeakListener listener) {
        if (!globalListeners.contains(listener)) {
            globalListeners.add(listener);
        }
    }

    /** Removes the Tcl listeners running cmd from the list named listName ("*": the global ones). */
    public static void unregisterTclListener(Interp interp, String listName, String cmd) throws TclException {
        // The name "*" selects the global listeners; any other name must be a registered list.
        PeakList peakList = listName.equals("*") ? null : get(listName);
        if (!listName.equals("*") && (peakList == null)) {
            throw new TclException(interp, "nv_peak listener: peakList \"" + listName + "\" doesn't exist");
        }
        (peakList == null ? globalListeners : peakList.listeners).removeIf(
                listener -> (listener instanceof PeakTclListener) && ((PeakTclListener) listener).cmd.equals(cmd));
    }

    /** Marks the list changed and tells its listeners and the global listeners. */
    void peakListUpdated() {
        changed = true;
        PeakEvent event = new PeakEvent(this);
        // Iterating a copy lets a listener register or remove listeners during notification
        // without breaking the loop.
        for (PeakListener listener : new ArrayList<PeakListener>(listeners)) {
            listener.peakListChanged(event);
        }
        for (PeakListener listener : new ArrayList<PeakListener>(globalListeners)) {
            listener.peakListChanged(event);
        }
    }

    public boolean isChanged() { return changed; }
    public void clearChanged() { changed = false; }

    public static boolean isAnyChanged() {
        // Stops at the first changed list found.
        for (PeakList peakList : peakListTable.values()) {
            if (peakList.changed) {
                return true;
            }
        }
        return false;
    }

    public static void clearAllChanged() {
        for (PeakList peakList : peakListTable.values()) {
            peakList.changed = false;
        }
    }

    // ---- peaks and index ----

    public int size() {
        return peaks.size();
    }

    /** The peak at index, null when out of range. */
    public Peak getPeak(int index) {
        // Indexes by position in the list, not by id; after compress or sorting, position and id
        // no longer agree.
        return (index >= 0) && (index < peaks.size()) ? peaks.get(index) : null;
    }

    public List<Peak> getPeaks() {
        // Returns the live internal list, so any change a caller makes bypasses the id index and
        // change events.
        return peaks;
    }

    /** Adds a new peak with the next id and returns the id. */
    public int addPeak() {
        // Creating the peak with this list and nDim gives it one peak dim per dimension before it
        // is appended.
        Peak peak = new Peak(this, nDim);
        addPeak(peak);
        return peak.getIdNum();
    }

    /** Appends peak to the list, giving it the next id. */
    public void addPeak(Peak peak) {
        peak.peakList = this;
        // Ids only grow between reNumber calls, so deleted ids are never reused; for example, with
        // idLast 4, the next peak gets 5 even if peak 4 was compressed away.
        peak.idNum = ++idLast;
        peaks.add(peak);
        // An index that already exists is kept current; one that was never built is left null and
        // will include the new peak when it is built.
        if (indexMap != null) {
            indexMap.put(peak.idNum, peak);
        }
        // Each single addition fires a full list event.
        peakListUpdated();
    }

    public void clearIndex() {
        indexMap = null;
    }

    Peak getPeakByID(int id) {
        // Rebuilt from the current peaks on demand; it is invalidated by clear, compress, reNumber
        // and clearIndex, so code that changes idNum elsewhere must call clearIndex.
        if (indexMap == null) {
            indexMap = new HashMap<Integer, Peak>();
            for (Peak peak : peaks) {
                indexMap.put(peak.idNum, peak);
            }
        }
        return indexMap.get(id);
    }

    public Peak getPeakByID(Interp interp, int id) throws TclException {
        // Same lookup, but a missing id becomes a Tcl error naming the peak as list.id.
        Peak peak = getPeakByID(id);
        if (peak == null) {
            throw new TclException(interp, "Couldn't find peak " + name + "." + id);
        }
        return peak;
    }

    /**
     * The peak named by spec "list.id" (a trailing ".dim" is ignored). A spec without a list
     * part is looked up in defaultList. Null if the list or the id is not found.
     */
    public static Peak getAPeak(Interp interp, String spec, PeakList defaultList) throws TclException {
        // Splitting on dots: "hsqc.12" gives list hsqc and id 12, "12" alone uses defaultList, and
        // "hsqc.12.H" still takes 12 from the second part.
        String[] parts = spec.split("\\.");
        PeakList peakList = parts.length == 1 ? defaultList : get(parts[0]);
        String sid = parts.length == 1 ? parts[0] : parts[1];
        // A list name that is not registered, or a missing default list, gives null rather than an
        // error.
        if (peakList == null) {
            return null;
        }
        try {
            return peakList.getPeakByID(Integer.parseInt(sid));
        } catch (NumberFormatException nfE) {
            // Only a non-numeric id part is an error; a numeric id that does not exist in the list
            // gives null.
            throw new TclException(interp, "Invalid peak specifier \"" + spec + "\"");
        }
    }

    /** The peak named by "list.id", or null. */
    public static Peak getAPeak(String spec) {
        try {
            // With a null interp and no default list, a bare id without a list part always gives
            // null.
            return getAPeak(null, spec, null);
        } catch (TclException tclE) {
            return null;
        }
    }

    /** Like getAPeak, but searches the peaks one by one so it does not rely on the id index. */
    public static Peak getAPeak2(String spec) {
        String[] parts = spec.split("\\.");
        PeakList peakList = get(parts[0]);
        // The digit pattern rejects non-numeric ids before parseInt, so malformed specifiers give
        // null instead of an exception.
        if ((peakList == null) || (parts.length < 2) || !parts[1].matches("-?[0-9]+")) {
            return null;
        }
        int id = Integer.parseInt(parts[1]);
        // A linear scan over the peaks, so the id index is neither built nor consulted.
        for (Peak peak : peakList.peaks) {
            if (peak.idNum == id) {
                return peak;
            }
        }
        return null;
    }

    /** The multiplet named "list.IDm", or null. */
    public static Multiplet getAMultiplet(Interp interp, String spec) throws TclException {
        // Only the trailing "m" marks a multiplet: "hsqc.5m" is stripped to "hsqc.5", and the
        // multiplet is read from that peak's dimension 0.
        if (!spec.endsWith("m")) {
            throw new TclException(interp, "Invalid multiplet specifier \"" + spec + "\"");
        }
        Peak peak = getAPeak(interp, spec.substring(0, spec.length() - 1), null);
        return peak == null ? null : peak.peakDim[0].getMultiplet();
    }

    /** The dimension index given as the third part of "list.id.dim" (a name or 1-based number). */
    public int getPeakDim(Interp interp, String spec) throws TclException {
        // Limiting the split to three parts keeps any further dots inside the dimension part.
        String[] parts = spec.split("\\.", 3);
        int iDim = -1;
        if (parts.length == 3) {
            iDim = getListDim(parts[2]);
            // A name takes precedence over a number: "list.3.2" gives dimension index 1 unless
            // some dimension is itself named "2".
            if ((iDim == -1) && parts[2].matches("[0-9]+")) {
                iDim = Integer.parseInt(parts[2]) - 1;
            }
        }
        // A spec with only two parts leaves iDim at -1, so "list.id" without a dimension is
        // rejected here.
        if ((iDim < 0) || (iDim >= nDim)) {
            throw new TclException(interp, "Invalid peak dimension specifier \"" + spec + "\"");
        }
        return iDim;
    }

    /** The peak dim named "list.id.dim", or null if the peak is not found. */
    public static PeakDim getPeakDimObject(Interp interp, String spec) throws TclException {
        Peak peak = getAPeak(interp, spec, null);
        if (peak == null) {
            return null;
        }
        // The dimension is resolved against the peak's own list, which may not be a list the
        // caller named.
        return peak.peakDim[peak.peakList.getPeakDim(interp, spec)];
    }

    /** Removes deleted peaks (negative status) and returns how many were removed. */
    public int compress() {
        int n = 0;
        for (Iterator<Peak> iter = peaks.iterator(); iter.hasNext(); ) {
            Peak peak = iter.next();
            // A negative status marks a peak as deleted; peaks with status 0 or above are kept.
            if (peak.status < 0) {
                for (PeakDim pDim : peak.peakDim) {
                    pDim.remove();
                }
                // Removing through the iterator is what allows deletion during the walk without a
                // ConcurrentModificationException.
                iter.remove();
                n++;
            }
        }
        // When nothing was removed the index and changed flag stay as they were and no event
        // fires.
        if (n > 0) {
            clearIndex();
            peakListUpdated();
        }
        return n;
    }

    /** Gives the peaks the ids 0..n-1 in list order. */
    public void reNumber() {
        for (int i = 0; i < peaks.size(); i++) {
            peaks.get(i).idNum = i;
        }
        // After this call ids equal positions, so the next added peak gets id peaks.size().
        idLast = peaks.size() - 1;
        clearIndex();
        peakListUpdated();
    }

    public void sortPeaks(int iDim, boolean ascending) {
        sortPeaks(peaks, iDim, ascending);
        peakListUpdated();
    }

    /** Sorts peaks by their shift in iDim. */
    public static void sortPeaks(List peaks, int iDim, boolean ascending) {
        // Compares on the current chemical shift of dimension iDim; equal shifts keep their
        // existing order because Collections.sort is stable.
        Comparator<Peak> cmp = Comparator.comparingDouble(p -> p.peakDim[iDim].getChemShiftValue());
        // The unchecked cast lets the static form sort any raw list of peaks, such as the region
        // results in couplePeaks.
        Collections.sort((List<Peak>) peaks, ascending ? cmp : cmp.reversed());
    }

    /**
     * Copies the peaks into a new list newName or, with merge, appends them to the existing list
     * newName. With keepAllLinks each copied dimension shares the resonances of its original.
     */
    public PeakList copy(String newName, boolean keepAllLinks, boolean merge) {
        // With merge, newName must already name a registered list; without it, a new list is
        // created and registered, displacing any list of that name.
        PeakList target = merge ? get(newName) : new PeakList(newName, nDim);
        if (!merge) {
            for (int i = 0; i < nDim; i++) {
                // Dimension settings and list attributes are copied only into a new list; a merge
                // target keeps its own.
                target.spectralDims[i] = spectralDims[i].copy(i);
            }
            target.fDim = fDim;
            target.fileName = fileName;
            target.scale = scale;
            target.sampleLabel = sampleLabel;
            target.sampleConditionLabel = sampleConditionLabel;
        }
        // The loop walks a snapshot of the peaks, so peaks added to this list while copying, when
        // the target is this list, are not visited again.
        for (Peak peak : new ArrayList<Peak>(peaks)) {
            Peak newPeak = peak.copy(target);
            if (keepAllLinks) {
                // Bounded by both dimension counts because a merge target may have fewer
                // dimensions than this list.
                for (int i = 0; (i < nDim) && (i < target.nDim); i++) {
                    newPeak.peakDim[i].setResonances(peak.peakDim[i].getResonances());
                }
            }
        }
        return target;
    }

    // ---- multiplets ----

    /** One entry per multiplet, taken from the dimension 0 of the live peaks. */
    public ArrayList<Multiplet> getMultiplets() {
        // The set removes duplicates when several peaks share one multiplet and keeps the order in
        // which each multiplet was first seen.
        LinkedHashSet<Multiplet> multiplets = new LinkedHashSet<Multiplet>();
        for (Peak peak : peaks) {
            if (peak.isValid()) {
                multiplets.add(peak.peakDim[0].getMultiplet());
            }
        }
        return new ArrayList<Multiplet>(multiplets);
    }

    public int countMultiplets() {
        return getMultiplets().size();
    }

    // ---- links and couplings ----

    /** Links two peak dims: they come to share one resonance. */
    public static void linkPeakDims(PeakDim peakDim1, PeakDim peakDim2) {
        // The resonance of peakDim1's first contribution absorbs each resonance of peakDim2, so
        // both dims end up referring to that one resonance.
        Resonance resonance = peakDim1.contribs.get(0).getResonance();
        for (Object res : peakDim2.getResonances()) {
            resonance.absorb((Resonance) res);
        }
        // Both dims are marked changed because each one's resonance membership has changed.
        peakDim1.changed();
        peakDim2.changed();
    }

    public static void linkPeaks(Peak peak1, int dim1, Peak peak2, int dim2) {
        linkPeakDims(peak1.peakDim[dim1], peak2.peakDim[dim2]);
    }

    public static void unLinkPeak(Peak peak) {
        for (PeakDim pDim : peak.peakDim) {
            // Unlinks every dimension of the peak, one after the other.
            pDim.unLink();
        }
    }

    public static void unLinkPeak(Peak peak, int iDim) {
        peak.peakDim[iDim].unLink();
    }

    /** Unlinks every peak of this list. */
    public void unLinkPeaks() {
        for (Peak peak : peaks) {
            unLinkPeak(peak);
        }
    }

    public static ArrayList<PeakDim> getLinkedPeakDims(Peak peak, int iDim) {
        return peak.peakDim[iDim].getLinkedPeakDims();
    }

    /** The peaks linked to peak through dimension iDim, peak itself included. */
    public static ArrayList getLinks(Peak peak, int iDim) {
        ArrayList<Peak> links = new ArrayList<Peak>();
        // Several linked dims can belong to the same peak, so the contains check keeps each peak
        // only once, in the order first seen.
        for (PeakDim pDim : peak.peakDim[iDim].getLinkedPeakDims()) {
            if (!links.contains(pDim.getPeak())) {
                links.add(pDim.getPeak());
            }
        }
        return links;
    }

    /** Couples two peak dims: they come to share one multiplet. */
    public static void couplePeakDims(PeakDim peakDim1, PeakDim peakDim2) {
        // The first dim's multiplet absorbs the second's, so the order of the arguments decides
        // which multiplet survives.
        peakDim1.getMultiplet().absorb(peakDim2.getMultiplet());
    }

    /** Reads "-wN min max" groups from argv[start..] up to the last word, the list name. */
    static double[][] parseRegion(Interp interp, TclObject[] argv, int start, PeakList[] listOut) throws TclException {
        // The list name comes last, so every option word lies between start and the final
        // argument.
        PeakList peakList = get(argv[argv.length - 1].toString());
        if (peakList == null) {
            throw new TclException(interp, "Couldn't find peakList " + argv[argv.length - 1]);
        }
        listOut[0] = peakList;
        // One row per dimension; a row left null means that dimension is not constrained.
        double[][] limits = new double[peakList.nDim][];
        for (int i = start; i < argv.length - 1; i++) {
            String arg = argv[i].toString();
            // A -wN group is taken only when two value words follow before the list name; for argv
            // {cmd, sub, -w1, 8.0, 7.0, hsqc} with start 2, the row for index 0 becomes {7.0,
            // 8.0}.
            if (arg.matches("-w[0-9]+") && (i + 2 < argv.length - 1)) {
                int iDim = Integer.parseInt(arg.substring(2)) - 1;
                if ((iDim < 0) || (iDim >= peakList.nDim)) {
                    throw new TclException(interp, "Invalid dimension \"" + arg + "\"");
                }
                double v1 = TclDouble.get(interp, argv[i + 1]);
                double v2 = TclDouble.get(interp, argv[i + 2]);
                // The limits are stored low then high, so min and max may be given in either
                // order.
                limits[iDim] = new double[]{Math.min(v1, v2), Math.max(v1, v2)};
                i += 2;
            } else if (!arg.startsWith("-")) {
                throw new TclException(interp, "Invalid argument \"" + arg + "\"");
            }
        }
        return limits;
    }

    static ArrayList<Peak> peaksInRegion(PeakList peakList, double[][] limits) {
        ArrayList<Peak> found = new ArrayList<Peak>();
        for (Peak peak : peakList.peaks) {
            boolean ok = peak.isValid();
            // The peak must lie inside every non-null row, limits included; dead peaks are never
            // tested.
            for (int i = 0; ok && (i < limits.length); i++) {
                double ppm = peak.peakDim[i].getChemShiftValue();
                ok = (limits[i] == null) || ((ppm >= limits[i][0]) && (ppm <= limits[i][1]));
            }
            if (ok) {
                found.add(peak);
            }
        }
        return found;
    }

    /**
     * maplink -wN min max ... list: for each dimension N given, links together the live peaks of
     * the list whose dimension N lies within min..max. The result is the linked peak names.
     */
    public static void mapLinkPeaks(Interp interp, TclObject[] argv) throws TclException {
        PeakList[] listOut = new PeakList[1];
        double[][] limits = parseRegion(interp, argv, 2, listOut);
        TclObject list = TclList.newInstance();
        // Each limited dimension is searched on its own, with the other rows left null, so a peak
        // only has to fall in that one range.
        for (int iDim = 0; iDim < limits.length; iDim++) {
            if (limits[iDim] == null) {
                continue;
            }
            double[][] dimLimits = new double[limits.length][];
            dimLimits[iDim] = limits[iDim];
            ArrayList<Peak> found = peaksInRegion(listOut[0], dimLimits);
            for (Peak peak : found) {
                // Every found peak is linked in that dimension to the first one found, so each
                // range collapses onto one resonance.
                linkPeaks(found.get(0), iDim, peak, iDim);
                // Names are appended once per dimension in which a peak was found, so a peak
                // matching two ranges appears twice in the result.
                TclList.append(interp, list, TclString.newInstance(peak.getName()));
            }
        }
        interp.setResult(list);
    }

    /**
     * couple [-ignore|-inphase|-anti] -wN min max ... list: couples the live peaks in the region
     * into one multiplet of dimension 0. -inphase takes only peaks whose intensity has the sign of
     * the strongest, -anti needs both signs, -ignore (the default) takes all. Two peaks give a
     * doublet whose coupling (Hz) is their spacing. The result is the multiplet name.
     */
    public static void couplePeaks(Interp interp, TclObject[] argv) throws TclException {
        PeakList[] listOut = new PeakList[1];
        double[][] limits = parseRegion(interp, argv, 2, listOut);
        PeakList peakList = listOut[0];
        String mode = "-ignore";
        // When several mode flags are given, the last one wins.
        for (int i = 2; i < argv.length - 1; i++) {
            String arg = argv[i].toString();
            if (arg.equals("-inphase") || arg.equals("-anti") || arg.equals("-ignore")) {
                mode = arg;
            }
        }
        ArrayList<Peak> found = peaksInRegion(peakList, limits);
        if (found.size() < 2) {
            throw new TclException(interp, "Need at least two peaks in region to couple");
        }
        // Sorting by descending dimension 0 shift makes found.get(0), and hence the root, the peak
        // with the highest shift.
        sortPeaks(found, 0, false);
        if (mode.equals("-inphase")) {
            // The strongest peak is chosen by absolute intensity, so a large negative peak makes
            // negative the sign to keep.
            Peak strongest = Collections.max(found, Comparator.comparingDouble(p -> Math.abs(p.getIntensity())));
            double sign = Math.signum(strongest.getIntensity());
            // A zero intensity has signum 0, so zero-intensity peaks are dropped unless the
            // strongest peak is itself zero.
            found.removeIf(p -> Math.signum(p.getIntensity()) != sign);
        } else if (mode.equals("-anti")) {
            boolean pos = found.stream().anyMatch(p -> p.getIntensity() > 0);
            boolean neg = found.stream().anyMatch(p -> p.getIntensity() < 0);
            if (!pos || !neg) {
                throw new TclException(interp, "Antiphase coupling needs peaks of both signs");
            }
        }
        // Checked again because the in-phase filter can leave fewer than two peaks.
        if (found.size() < 2) {
            throw new TclException(interp, "Need at least two in-phase peaks in region to couple");
        }
        PeakDim root = found.get(0).peakDim[0];
        for (Peak peak : found) {
            // Couples every peak, the root included, into the root's multiplet.
            couplePeakDims(root, peak.peakDim[0]);
        }
        if (found.size() == 2) {
            double delta = Math.abs(found.get(0).peakDim[0].getChemShiftValue() - found.get(1).peakDim[0].getChemShiftValue());
            // The spacing in ppm times the spectrometer frequency of dimension 0 gives Hz: peaks
            // at 8.10 and 8.09 ppm with sf 600 give 0.01 × 600 = 6 Hz.
            root.getMultiplet().setCouplings(new double[]{delta * peakList.getSpectralDim(0).getSf()});
        }
        interp.setResult(root.getMultiplet().getName());
    }

    /**
     * cluster list1 ?list2 ...?: links the peaks of the given lists whose dimensions with the same
     * name agree within the larger of the two idTols in every shared dimension. The result is the
     * number of linked peak pairs.
     */
    public static void clusterPeaks(Interp interp, TclObject[] argv, int start) throws TclException {
        ArrayList<PeakList> lists = new ArrayList<PeakList>();
        for (int i = start; i < argv.length; i++) {
            PeakList peakList = get(argv[i].toString());
            if (peakList == null) {
                throw new TclException(interp, "Couldn't find peakList " + argv[i]);
            }
            lists.add(peakList);
        }
        ArrayList<Peak> all = new ArrayList<Peak>();
        // Live peaks from all the named lists are pooled, so pairs within one list are compared as
        // well as pairs across lists.
        for (PeakList peakList : lists) {
            for (Peak peak : peakList.peaks) {
                if (peak.isValid()) {
                    all.add(peak);
                }
            }
        }
        int nPairs = 0;
        for (int i = 0; i < all.size(); i++) {
            Peak p1 = all.get(i);
            for (int j = i + 1; j < all.size(); j++) {
                Peak p2 = all.get(j);
                ArrayList<int[]> shared = new ArrayList<int[]>();
                boolean ok = true;
                for (int d1 = 0; ok && (d1 < p1.peakList.nDim); d1++) {
                    // Dimensions are paired by name, so a dimension that has no same-named partner
                    // in the other list does not count.
                    int d2 = p2.peakList.getListDim(p1.peakList.getSpectralDim(d1).getDimName());
                    if (d2 >= 0) {
                        // For example, idTols of 0.02 and 0.05 give a tolerance of 0.05 for that
                        // dimension.
                        double tol = Math.max(p1.peakList.getSpectralDim(d1).getIdTol(), p2.peakList.getSpectralDim(d2).getIdTol());
                        ok = Math.abs(p1.peakDim[d1].getChemShiftValue() - p2.peakDim[d2].getChemShiftValue()) <= tol;
                        // The pair is recorded even when the check fails, but ok turning false
                        // stops the loop and prevents any linking.
                        shared.add(new int[]{d1, d2});
                    }
                }
                // Peaks whose lists share no dimension name are neither linked nor counted.
                if (ok && !shared.isEmpty()) {
                    for (int[] dims : shared) {
                        // Each shared dimension is linked separately, so one agreeing pair can
                        // merge several resonances.
                        linkPeaks(p1, dims[0], p2, dims[1]);
                    }
                    nPairs++;
                }
            }
        }
        interp.setResult(nPairs);
    }

    // ---- search ----

    /**
     * Live peaks within tolerance of ppm in the first ppm.length dimensions: those named by the
     * template's find labels and tolerances when a template is set, otherwise dimension i with
     * its idTol. Sorted nearest first.
     */
    public Vector findPeaks(Interp interp, double[] ppm) throws TclException {
        int[] dims = new int[ppm.length];
        double[] tols = new double[ppm.length];
        // ppm.length must not exceed nDim, because each entry selects a spectral dimension by
        // position.
        for (int i = 0; i < ppm.length; i++) {
            dims[i] = i;
            tols[i] = spectralDims[i].getIdTol();
            if (i < fDim) {
                // Template dimensions search the dimension named by the find label, and a label
                // naming no dimension is reported as an error.
                dims[i] = getListDim(spectralDims[i].getFindLabel());
                if (dims[i] == -1) {
                    throw new TclException(interp, "Template label \"" + spectralDims[i].getFindLabel() + "\" is not a dimension of " + name);
                }
                tols[i] = spectralDims[i].getTol();
            }
        }
        HashMap<Peak, Double> dist = new HashMap<Peak, Double>();
        Vector<Peak> found = new Vector<Peak>();
        for (Peak peak : peaks) {
            double sum = 0.0;
            boolean ok = peak.isValid();
            for (int i = 0; ok && (i < ppm.length); i++) {
                double delta = Math.abs(peak.peakDim[dims[i]].getChemShiftValue() - ppm[i]);
                ok = delta <= tols[i];
                // Each difference is scaled by its tolerance before squaring: tol 0.1 and delta
                // 0.05 add 0.25, so a peak at the tolerance edge in every dimension scores the
                // dimension count.
                sum += (delta / tols[i]) * (delta / tols[i]);
            }
            if (ok) {
                found.add(peak);
                dist.put(peak, sum);
            }
        }
        // Sorting by the scaled squared distance puts the closest peak first.
        found.sort(Comparator.comparingDouble(dist::get));
        return found;
    }

    public Vector locatePeaks(double[][] limits, int[] dim) {
        return locatePeaks(limits, dim, null);
    }

    /**
     * Peaks (of any status) whose shift in dim[i] lies within limits[i] for every limit row, sorted
     * by distance from the region's center (each dimension scaled by its half range). A row with
     * equal low and high limits is widened by the dimension's idTol. Where maxLimits[i] is given,
     * shifts outside it are first folded into it by its width.
     */
    public Vector locatePeaks(double[][] limits, int[] dim, double[][] maxLimits) {
        int n = Math.min(limits.length, dim.length);
        double[][] lims = new double[n][2];
        for (int i = 0; i < n; i++) {
            lims[i][0] = Math.min(limits[i][0], limits[i][1]);
            lims[i][1] = Math.max(limits[i][0], limits[i][1]);
            // A zero-width row becomes ± the dimension's idTol; for example, 4.5..4.5 with idTol
            // 0.05 searches 4.45..4.55.
            if (lims[i][0] == lims[i][1]) {
                lims[i][0] -= spectralDims[dim[i]].getIdTol();
                lims[i][1] += spectralDims[dim[i]].getIdTol();
            }
        }
        HashMap<Peak, Double> dist = new HashMap<Peak, Double>();
        Vector<Peak> found = new Vector<Peak>();
        for (Peak peak : peaks) {
            boolean ok = true;
            double sum = 0.0;
            for (int i = 0; ok && (i < n); i++) {
                double ppm = peak.peakDim[dim[i]].getChemShiftValue();
                if ((maxLimits != null) && (i < maxLimits.length) && (maxLimits[i] != null)) {
                    double lo = Math.min(maxLimits[i][0], maxLimits[i][1]);
                    double width = Math.abs(maxLimits[i][1] - maxLimits[i][0]);
                    // Folding only applies to shifts outside the window: with lo 0 and width 10,
                    // ppm 12 becomes 2 and ppm -3 becomes 7, the extra + width keeping Java's %
                    // result non-negative.
                    if ((width > 0) && ((ppm < lo) || (ppm > lo + width))) {
                        ppm = lo + ((ppm - lo) % width + width) % width;
                    }
                }
                ok = (ppm >= lims[i][0]) && (ppm <= lims[i][1]);
                double half = (lims[i][1] - lims[i][0]) / 2.0;
                // The distance is measured from the row's center in half-widths: with limits 4..6,
                // half is 1 and ppm 5.5 adds 0.25.
                double delta = (ppm - (lims[i][0] + half)) / half;
                sum += delta * delta;
            }
            if (ok) {
                found.add(peak);
                dist.put(peak, sum);
            }
        }
        found.sort(Comparator.comparingDouble(dist::get));
        return found;
    }

    /**
     * match ?-order? ?-regexp? list pattern ...: names of the live peaks, in lists whose name
     * matches list (glob), whose labels match the patterns (glob, or regular expressions with
     * -regexp). With -order pattern i must match the label of dimension i; otherwise each pattern
     * must match the label of some dimension.
     */
    public static Vector matchPeaks(int start, TclObject[] argv, boolean regexp, boolean order) {
        Vector<String> names = new Vector<String>();
        String listPattern = argv[start].toString();
        // Every argument after the list pattern counts as a label pattern.
        int nPat = argv.length - start - 1;
        for (PeakList peakList : peakListTable.values()) {
            if (!Util.stringMatch(peakList.name, listPattern)) {
                continue;
            }
            for (Peak peak : peakList.peaks) {
                // With -order, a list with fewer dimensions than patterns can match no peak.
                boolean ok = peak.isValid() && (!order || (nPat <= peakList.nDim));
                for (int i = 0; ok && (i < nPat); i++) {
                    String pat = argv[start + 1 + i].toString();
                    ok = false;
                    // With order the range holds only dimension i; without it every dimension is
                    // tried, so one label may satisfy several patterns.
                    for (int d = order ? i : 0; d < (order ? i + 1 : peakList.nDim); d++) {
                        String label = peak.peakDim[d].getLabel();
                        // A regular expression only needs to occur somewhere in the label (find),
                        // while glob patterns must match the whole label.
                        if (regexp ? Pattern.compile(pat).matcher(label).find() : Util.stringMatch(label, pat)) {
                            ok = true;
                            break;
                        }
                    }
                }
                if (ok) {
                    names.add(peak.getName());
                }
            }
        }
        return names;
    }

    /** Groups of two or more live peaks that overlap (bounds or widths) in every dimension. */
    public Set<Set<Peak>> getOverlappingPeaks() {
        HashMap<Peak, Set<Peak>> groupOf = new HashMap<Peak, Set<Peak>>();
        for (int i = 0; i < peaks.size(); i++) {
            Peak p1 = peaks.get(i);
            // Dead p1 peaks end the inner loop at once, so they never join a group.
            for (int j = i + 1; p1.isValid() && (j < peaks.size()); j++) {
                Peak p2 = peaks.get(j);
                boolean ok = p2.isValid();
                for (int d = 0; ok && (d < nDim); d++) {
                    // Peaks must overlap in every dimension; one dimension apart is enough to
                    // reject the pair.
                    ok = p1.overlaps(p2, d, 1.0);
                }
                if (ok) {
                    Set<Peak> g1 = groupOf.get(p1);
                    Set<Peak> g2 = groupOf.get(p2);
                    // An existing group of either peak is reused, so overlap is chained: if p1
                    // overlaps p2 and p2 overlaps p3, all three share one group even when p1 and
                    // p3 do not overlap.
                    Set<Peak> group = g1 != null ? g1 : (g2 != null ? g2 : new LinkedHashSet<Peak>());
                    // When p1 and p2 already sit in different groups, the other group is merged
                    // into the chosen one.
                    for (Set<Peak> other : new Set[]{g1, g2}) {
                        if ((other != null) && (other != group)) {
                            group.addAll(other);
                        }
                    }
                    group.add(p1);
                    group.add(p2);
                    // Every member is pointed at the merged group, so no peak is left mapped to an
                    // absorbed set.
                    for (Peak p : group) {
                        groupOf.put(p, group);
                    }
                }
            }
        }
        Set<Set<Peak>> result = new LinkedHashSet<Set<Peak>>();
        // Groups are collected only after all merging is done, so the sets no longer change once
        // they sit in the result, and result order follows each group's first peak in the list.
        for (Peak p : peaks) {
            if (groupOf.containsKey(p) && !result.contains(groupOf.get(p))) {
                result.add(groupOf.get(p));
            }
        }
        return result;
    }

    /**
     * Marks deleted (status -1) every live peak that has no live partner at its mirror position
     * (dimensions dim1 and dim2 swapped) within tol.
     */
    public void checkForSymmetry(int dim1, int dim2, double tol) {
        ArrayList<Peak> noPartner = new ArrayList<Peak>();
        for (Peak p1 : peaks) {
            if (!p1.isValid()) {
                continue;
            }
            boolean found = false;
            for (Peak p2 : peaks) {
                // Requiring p2 != p1 means a peak on the diagonal still needs a second peak near
                // it to count as partnered.
                if (p2.isValid() && (p2 != p1)
                        && (Math.abs(p1.peakDim[dim1].getChemShiftValue() - p2.peakDim[dim2].getChemShiftValue()) <= tol)
                        && (Math.abs(p1.peakDim[dim2].getChemShiftValue() - p2.peakDim[dim1].getChemShiftValue()) <= tol)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                noPartner.add(p1);
            }
        }
        // Status changes are applied only after the scan, so every peak is judged against the list
        // as it stood before any deletions.
        for (Peak peak : noPartner) {
            peak.setStatus(-1);
        }
    }

    // ---- matching two lists ----

    int[] dimsByName(Interp interp, String[] names) throws TclException {
        int[] dims = new int[names.length];
        for (int j = 0; j < names.length; j++) {
            dims[j] = getListDim(names[j]);
            // An unknown name is a Tcl error, not -1, so the matching code can rely on valid
            // indices.
            if (dims[j] == -1) {
                throw new TclException(interp, "No dimension \"" + names[j] + "\" in peakList " + name);
            }
        }
        return dims;
    }

    /**
     * Pairs the live peaks of this list with those of other (bipartite matching, Hungarian
     * algorithm): the cost of a pair is the squared distance over the named dimensions, each
     * shift first moved by its offset and the difference divided by tol[0]. Pairs further apart
     * than matchMul are left unmatched. With optimize, the offsets of the first list are then
     * moved by the mean difference of the matched pairs and the matching repeated (up to 10
     * times). The result is a list of {peak1 peak2 distance}.
     */
    public void bpMatchPeaks(Interp interp, String[][] dimNames, double[][] tol, double[][] offsets, PeakList other,
            boolean optimize, double matchMul) throws TclException {
        int[] dims0 = dimsByName(interp, dimNames[0]);
        int[] dims1 = other.dimsByName(interp, dimNames[1]);
        // The two name lists must pair up position by position, since cost terms are summed per
        // index.
        if (dims0.length != dims1.length) {
            throw new TclException(interp, "Both lists need the same number of dimensions");
        }
        ArrayList<Peak> peaks1 = new ArrayList<Peak>();
        for (Peak peak : other.peaks) {
            if (peak.isValid()) {
                peaks1.add(peak);
            }
        }
        double[][] pos1 = new double[peaks1.size()][dims1.length];
        for (int k = 0; k < pos1.length; k++) {
            for (int j = 0; j < dims1.length; j++) {
                // The second list's offsets are applied once here; only the first list's offsets
                // are refined by optimize.
                pos1[k][j] = peaks1.get(k).peakDim[dims1[j]].getChemShiftValue() + offsets[1][j];
            }
        }
        ArrayList<String> names1 = new ArrayList<String>();
        for (Peak peak : peaks1) {
            names1.add(peak.getName());
        }
        // Only tol[0] reaches the matching, so a second tolerance row has no effect.
        matchToPositions(interp, dims0, tol[0], offsets[0], pos1, names1, optimize, matchMul);
    }

    /** Like bpMatchPeaks, against positions (rows of shifts); the result pairs peak names with row indices. */
    public void bpMatchList(Interp interp, String[][] dimNames, double[][] tol, double[][] offsets, double[][] positions,
            boolean optimize, double matchMul) throws TclException {
        int[] dims0 = dimsByName(interp, dimNames[0]);
        ArrayList<String> names1 = new ArrayList<String>();
        // Each position row must hold at least as many values as there are named dimensions, in
        // the same order.
        double[][] pos1 = new double[positions.length][dims0.length];
        for (int k = 0; k < positions.length; k++) {
            // Row indices serve as names, so each result pair reads peak name, row index,
            // distance.
            names1.add(String.valueOf(k));
            for (int j = 0; j < dims0.length; j++) {
                pos1[k][j] = positions[k][j] + offsets[1][j];
            }
        }
        matchToPositions(interp, dims0, tol[0], offsets[0], pos1, names1, optimize, matchMul);
    }

    void matchToPositions(Interp interp, int[] dims0, double[] tol, double[] offsets0, double[][] pos1,
            ArrayList<String> names1, boolean optimize, double matchMul) throws TclException {
        ArrayList<Peak> peaks0 = new ArrayList<Peak>();
        for (Peak peak : peaks) {
            if (peak.isValid()) {
                peaks0.add(peak);
            }
        }
        // A clone is taken, so the caller's offsets array stays untouched while optimize moves the
        // offsets.
        double[] off = offsets0.clone();
        double[] tols = new double[dims0.length];
        for (int j = 0; j < tols.length; j++) {
            // A tolerance of zero or less falls back to that dimension's idTol.
            tols[j] = tol[j] > 0 ? tol[j] : spectralDims[dims0[j]].getIdTol();
        }
        int[] match = new int[peaks0.size()];
        double[][] cost = new double[peaks0.size()][pos1.length];
        for (int iter = 0; iter < (optimize ? 10 : 1); iter++) {
            for (int i = 0; i < peaks0.size(); i++) {
                for (int k = 0; k < pos1.length; k++) {
                    double sum = 0.0;
                    for (int j = 0; j < dims0.length; j++) {
                        double delta = (peaks0.get(i).peakDim[dims0[j]].getChemShiftValue() + off[j] - pos1[k][j]) / tols[j];
                        sum += delta * delta;
                    }
                    cost[i][k] = sum;
                }
            }
            // Costs are squared scaled distances, so the distance limit matchMul is squared:
            // matchMul 2 rejects pairs whose cost exceeds 4.
            match = hungarian(cost, matchMul * matchMul);
            double[] mean = new double[dims0.length];
            int n = 0;
            for (int i = 0; i < match.length; i++) {
                if (match[i] >= 0) {
                    n++;
                    for (int j = 0; j < dims0.length; j++) {
                        // Sums target minus shifted source for the matched pairs; for example,
                        // differences 0.02 and 0.04 give a mean of 0.03, which is added to that
                        // offset.
                        mean[j] += pos1[match[i]][j] - (peaks0.get(i).peakDim[dims0[j]].getChemShiftValue() + off[j]);
                    }
                }
            }
            double shift = 0.0;
            for (int j = 0; (n > 0) && (j < dims0.length); j++) {
                off[j] += mean[j] / n;
                shift += Math.abs(mean[j] / n);
            }
            // Matching stops early once the total offset move falls below 1e-6 ppm; when nothing
            // is matched, shift stays 0 and the loop ends after one pass.
            if (shift < 1.0e-6) {
                break;
            }
        }
        TclObject list = TclList.newInstance();
        for (int i = 0; i < match.length; i++) {
            if (match[i] >= 0) {
                TclObject pair = TclList.newInstance();
                TclList.append(interp, pair, TclString.newInstance(peaks0.get(i).getName()));
                TclList.append(interp, pair, TclString.newInstance(names1.get(match[i])));
                // The distance reported is the root of the cost from the last matching, which was
                // computed before that iteration's offset update.
                TclList.append(interp, pair, TclDouble.newInstance(Math.sqrt(cost[i][match[i]])));
                TclList.append(interp, list, pair);
            }
        }
        interp.setResult(list);
    }

    /**
     * Minimum-cost assignment of rows to columns; costs above maxCost are not allowed. Returns
     * the column of each row, -1 for unmatched rows.
     */
    static int[] hungarian(double[][] cost, double maxCost) {
        int n = cost.length;
        // An empty cost matrix gives size 0, so no rows are processed and an empty match comes
        // back.
        int m = n == 0 ? 0 : cost[0].length;
        // The matrix is padded to a square of this size; entries outside the real rows or columns
        // cost big, so such dummy pairings absorb unmatched rows or columns.
        int size = Math.max(n, m);
        // Real costs are capped at big, which keeps infinite or huge costs from swamping the
        // potentials, and any capped pair exceeds maxCost so it is dropped at the end.
        double big = maxCost * 10.0 + 1.0;
        // u and v are row and column potentials, 1-based, with index 0 as a dummy column that
        // holds the row being placed.
        double[] u = new double[size + 1];
        double[] v = new double[size + 1];
        // p[j] is the row currently assigned to column j, 0 when none; way[j] records the previous
        // column on the augmenting path to j.
        int[] p = new int[size + 1];
        int[] way = new int[size + 1];
        for (int i = 1; i <= size; i++) {
            // Each row is placed in turn, starting from the dummy column 0, and previously placed
            // rows may be moved along an augmenting path.
            p[0] = i;
            int j0 = 0;
            double[] minv = new double[size + 1];
            java.util.Arrays.fill(minv, Double.MAX_VALUE);
            boolean[] usedCol = new boolean[size + 1];
            do {
                usedCol[j0] = true;
                int i0 = p[j0];
                int j1 = 0;
                double delta = Double.MAX_VALUE;
                for (int j = 1; j <= size; j++) {
                    if (!usedCol[j]) {
                        // Reduced cost of placing row i0 in column j under the current potentials;
                        // minv tracks the smallest reduced cost reaching each column.
                        double c = ((i0 <= n) && (j <= m)) ? Math.min(cost[i0 - 1][j - 1], big) : big;
                        double cur = c - u[i0] - v[j];
                        if (cur < minv[j]) {
                            minv[j] = cur;
                            way[j] = j0;
                        }
                        if (minv[j] < delta) {
                            delta = minv[j];
                            j1 = j;
                        }
                    }
                }
                // Shifting the potentials by delta keeps reduced costs non-negative on used
                // columns and brings at least one new column to zero.
                for (int j = 0; j <= size; j++) {
                    if (usedCol[j]) {
                        u[p[j]] += delta;
                        v[j] -= delta;
                    } else {
                        minv[j] -= delta;
                    }
                }
                j0 = j1;
            } while (p[j0] != 0);
            do {
                // Walks back along way, moving each row one column along the path, which frees
                // column 0 again for the next row.
                int j1 = way[j0];
                p[j0] = p[j1];
                j0 = j1;
            } while (j0 != 0);
        }
        int[] match = new int[n];
        java.util.Arrays.fill(match, -1);
        for (int j = 1; j <= m; j++) {
            // Only real rows paired with real columns at a cost within maxCost are reported;
            // pairings padded with dummies or above the limit stay -1.
            if ((p[j] > 0) && (p[j] <= n) && (cost[p[j] - 1][j - 1] <= maxCost)) {
                match[p[j] - 1] = j - 1;
            }
        }
        return match;
    }

    // ---- fitting against a dataset ----

    /**
     * Fits the peaks named in argv[start..] together (see PeakFitter): all parameters, or only
     * amplitudes for lfit. With fitPeaks false (score) nothing is fitted and the result is the
     * RMS deviation of the current peaks from the data.
     */
    public static void fit(Interp interp, Dataset dataset, TclObject[] argv, int start, int i1, int i2, int[] rows,
            boolean fitPeaks, boolean lfit) throws TclException {
        // Score mode (fitPeaks false) always uses FIT_RMS; otherwise lfit selects an
        // amplitude-only fit and anything else fits every parameter.
        int fitMode = !fitPeaks ? PeakListCmd.FIT_RMS : (lfit ? PeakListCmd.FIT_AMPLITUDES : PeakListCmd.FIT_ALL);
        PeakFitter fitter = new PeakFitter(dataset, false, fitMode);
        // setup must run before doJFit, since it collects the peaks named from argv[start] onward.
        fitter.setup(interp, argv, start);
        fitter.doJFit(interp, i1, i2, rows, fitPeaks);
    }

    /** Like fit, in the given fit mode, with each center kept within its peak's bounds. */
    public static void jfit(Interp interp, Dataset dataset, TclObject[] argv, int start, int i1, int i2, int[] rows,
            boolean fitPeaks, boolean lfit, int fitMode) throws TclException {
        // The true second argument is the only difference from fit, and lfit takes precedence over
        // the requested fitMode.
        PeakFitter fitter = new PeakFitter(dataset, true, lfit ? PeakListCmd.FIT_AMPLITUDES : fitMode);
        fitter.setup(interp, argv, start);
        fitter.doJFit(interp, i1, i2, rows, fitPeaks);
    }

    /**
     * Fits the peaks in argv[start..] over the whole dataset, in a region of multiplier times the
     * usual one. Without delays this is a fit in the fit mode. With delays, the first dataset
     * dimension the list does not use holds one plane per delay: the peaks are fitted in plane 0,
     * then only their amplitudes in each plane, and A*exp(-R*delay) is fitted to the amplitudes.
     * The result is then {name A R} per peak; the peaks keep the plane 0 fit when updatePeaks.
     */
    public static void peakFit(Interp interp, Dataset dataset, TclObject[] argv, int start, int[] rows, boolean fitPeaks,
            int fitMode, boolean updatePeaks, double[] delays, double multiplier) throws TclException {
        PeakFitter fitter = new PeakFitter(dataset, false, fitMode);
        fitter.setup(interp, argv, start);
        // The region multiplier is set after setup and before any fit, so it affects every fit
        // this call makes.
        fitter.regionMul = multiplier;
        // The fit spans every point of dataset dimension 0.
        int i2 = dataset.getSize(0) - 1;
        if (delays == null) {
            // Without delays, the peaks are changed only when both fitPeaks and updatePeaks are
            // true.
            fitter.doJFit(interp, 0, i2, rows, fitPeaks && updatePeaks);
            return;
        }
        int delayDim = -1;
        int[] planeRows = fitter.planeRows(null);
        PeakList peakList = fitter.peaks.get(0).peakList;
        // Selects the first dataset dimension that none of the list's spectral dims maps to by
        // dataDim, and takes it to hold the delay planes.
        for (int d = 0; (d < dataset.nDim) && (delayDim == -1); d++) {
            boolean used = false;
            for (int i = 0; i < peakList.nDim; i++) {
                used |= peakList.getSpectralDim(i).getDataDim() == d;
            }
            delayDim = used ? -1 : d;
        }
        if (delayDim == -1) {
            throw new TclException(interp, "Dataset has no dimension for the delays");
        }
        try {
            // The full fit is done once, on the planes given by planeRows before any delay index
            // is set.
            double[] pars0 = fitter.fit(0, i2, planeRows);
            if (updatePeaks) {
                fitter.updatePeaks(pars0);
            }
            int nPeak = fitter.peaks.size();
            // Each peak's block in the parameter array is stride values long, and the amplitude
            // read below is the first value of that block.
            int stride = 1 + 2 * fitter.nDim;
            double[][] amps = new double[nPeak][delays.length];
            PeakFitter ampFitter = new PeakFitter(dataset, false, PeakListCmd.FIT_AMPLITUDES);
            ampFitter.setPeaks(fitter.peaks);
            ampFitter.regionMul = multiplier;
            // The plane 0 result seeds every amplitude fit, so only amplitudes change from plane
            // to plane.
            ampFitter.startPars = pars0;
            // Delays beyond the dataset's size in the delay dimension are not fitted and keep
            // amplitude 0, so the regression below skips them.
            for (int j = 0; (j < delays.length) && (j < dataset.getSize(delayDim)); j++) {
                planeRows[delayDim] = j;
                double[] pars = ampFitter.fit(0, i2, planeRows);
                for (int k = 0; k < nPeak; k++) {
                    amps[k][j] = pars[k * stride];
                }
            }
            TclObject list = TclList.newInstance();
            for (int k = 0; k < nPeak; k++) {
                double sx = 0, sy = 0, sxx = 0, sxy = 0;
                int n = 0;
                for (int j = 0; j < delays.length; j++) {
                    // Only positive amplitudes can be logged, so planes with zero or negative
                    // amplitude are left out of the regression.
                    if (amps[k][j] > 0) {
                        double y = Math.log(amps[k][j]);
                        sx += delays[j];
                        sy += y;
                        sxx += delays[j] * delays[j];
                        sxy += delays[j] * y;
                        n++;
                    }
                }
                // Least-squares line through (delay, ln A): for amplitudes 100 at delay 0 and 50
                // at 0.693, the slope is -1, so R is 1 and A is 100. Fewer than two usable points
                // leave the slope at 0.
                double slope = n > 1 ? (n * sxy - sx * sy) / (n * sxx - sx * sx) : 0.0;
                // The intercept exp gives A; with one usable point A is that amplitude, and with
                // none A is 0.
                double amp = n > 0 ? Math.exp((sy - slope * sx) / n) : 0.0;
                TclObject pList = TclList.newInstance();
                TclList.append(interp, pList, TclString.newInstance(fitter.peaks.get(k).getName()));
                TclList.append(interp, pList, TclDouble.newInstance(amp));
                TclList.append(interp, pList, TclDouble.newInstance(-slope));
                TclList.append(interp, list, pList);
            }
            interp.setResult(list);
        } catch (PeakFitException pfE) {
            // Fit failures come back to Tcl as errors carrying the fitter's message.
            throw new TclException(interp, pfE.getMessage());
        }
    }

    // ---- output ----

    /** Writes text to the Tcl channel chanName. */
    static void writeToChannel(Interp interp, String chanName, String text) throws TclException {
        Channel chan = TclIO.getChannel(interp, chanName);
        if (chan == null) {
            throw new TclException(interp, "can not find channel named \"" + chanName + "\"");
        }
        try {
            chan.write(interp, text);
        } catch (java.io.IOException ioE) {
            // Write failures are turned into Tcl errors carrying the IO message.
            throw new TclException(interp, ioE.getMessage());
        }
    }

    static String quote(String s) {
        // Words made only of characters other than whitespace, braces, double quotes, backslash,
        // brackets, $ and ; are written bare, and others are braced: "H1" stays, "a b" becomes {a
        // b}, and an empty string becomes {}, which keeps the column count fixed.
        return s.matches("[^\\s{}\"\\\\\\[\\]$;]+") ? s : "{" + s + "}";
    }

    /**
     * Writes the list as text: a header line of list attributes, one line per dimension
     * attribute, a column header, then one line per peak with id, status, type, flags, intensity,
     * volumes, comment and per dimension label, ppm, width, bounds, coupling, multiplicity,
     * resonance ids, user and atom label.
     */
    public void writePeaks(Interp interp, String chanName) throws TclException {
        StringBuilder sb = new StringBuilder();
        sb.append("peaklist ").append(quote(name)).append(" nDim ").append(nDim).append(" size ").append(peaks.size())
                .append(" dataset ").append(quote(fileName)).append(" scale ").append(scale)
                .append(" sample ").append(quote(sampleLabel)).append(" condition ").append(quote(sampleConditionLabel)).append('\n');
        // One line per attribute, each followed by that attribute's value for every dimension in
        // dimension order.
        String[] attrs = {"label", "sw", "sf", "ref", "idtol", "pattern", "relation", "aliasing", "dataDim", "precision"};
        for (String attr : attrs) {
            sb.append(attr);
            for (SpectralDim s : spectralDims) {
                String v;
                switch (attr) {
                    case "label": v = s.getDimName(); break;
                    case "sw": v = String.valueOf(s.getSw()); break;
                    case "sf": v = String.valueOf(s.getSf()); break;
                    case "ref": v = String.valueOf(s.getRef()); break;
                    case "idtol": v = String.valueOf(s.getIdTol()); break;
                    case "pattern": v = s.getPattern(); break;
                    case "relation": v = s.getRelation(); break;
                    // Aliasing is written as "n" for mode n, otherwise as the mode character
                    // followed by the fold count.
                    case "aliasing": v = s.getFoldMode() == 'n' ? "n" : s.getFoldMode() + "" + s.getFoldCount(); break;
                    case "dataDim": v = String.valueOf(s.getDataDim()); break;
                    default: v = String.valueOf(s.getPrecision());
                }
                sb.append(' ').append(quote(v));
            }
            sb.append('\n');
        }
        sb.append("id status type flag intensity volume volume2 comment");
        for (SpectralDim s : spectralDims) {
            String d = s.getDimName();
            // Column names join the dimension name and a field letter, such as H.P, in the order
            // the peak lines then follow.
            for (String f : new String[]{"L", "P", "W", "B", "J", "M", "R", "U", "A"}) {
                sb.append(' ').append(d).append('.').append(f);
            }
        }
        sb.append('\n');
        // All peaks are written, deleted ones too, with their status, so a reader can tell them
        // apart.
        for (Peak peak : peaks) {
            sb.append(peak.idNum).append(' ').append(peak.status).append(' ').append(peak.typeToString()).append(' ')
                    .append(peak.getPeakField("flag")).append(' ').append(peak.intensity).append(' ')
                    .append(peak.volume1).append(' ').append(peak.volume2).append(' ').append(quote(peak.comment));
            for (PeakDim pDim : peak.peakDim) {
                int prec = pDim.getSpectralDimObj().getPrecision();
                // Shifts are written with each dimension's own precision in digits, for example 3
                // giving 8.123; the other numbers use Java's default formatting.
                sb.append(' ').append(quote(pDim.getLabel())).append(' ').append(String.format("%." + prec + "f", pDim.getChemShiftValue()))
                        .append(' ').append(pDim.getLineWidthValue()).append(' ').append(pDim.getBoundsValue())
                        .append(' ').append(quote(pDim.getMultiplet().getCouplingsAsSimpleString()))
                        .append(' ').append(pDim.getMultiplet().getMultiplicity())
                        .append(' ').append(quote(pDim.getResonanceIDs())).append(' ').append(quote(pDim.getUser()))
                        .append(' ').append(quote(pDim.getAtomLabel()));
            }
            sb.append('\n');
        }
        writeToChannel(interp, chanName, sb.toString());
    }

    static String xml(String s) {
        // The ampersand is replaced first so that the entities made by the later replacements are
        // not escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Writes the list as XML: a peaklist element holding dim elements and peak elements. */
    public void writePeaksToXML(Interp interp, String chanName) throws TclException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n");
        // Attributes are delimited with double quotes, which is why double quotes are escaped but
        // single quotes are not.
        sb.append("<peaklist name=\"").append(xml(name)).append("\" ndim=\"").append(nDim).append("\" size=\"").append(peaks.size())
                .append("\" dataset=\"").append(xml(fileName)).append("\" scale=\"").append(scale)
                .append("\" sample=\"").append(xml(sampleLabel)).append("\" condition=\"").append(xml(sampleConditionLabel)).append("\">\n");
        for (SpectralDim s : spectralDims) {
            sb.append(" <dim label=\"").append(xml(s.getDimName())).append("\" sw=\"").append(s.getSw()).append("\" sf=\"").append(s.getSf())
                    .append("\" ref=\"").append(s.getRef()).append("\" idtol=\"").append(s.getIdTol())
                    .append("\" pattern=\"").append(xml(s.getPattern())).append("\" relation=\"").append(xml(s.getRelation()))
                    .append("\" aliasing=\"").append(s.getFoldMode() == 'n' ? "n" : s.getFoldMode() + "" + s.getFoldCount())
                    .append("\" dataDim=\"").append(s.getDataDim()).append("\" precision=\"").append(s.getPrecision()).append("\"/>\n");
        }
        for (Peak peak : peaks) {
            sb.append(" <peak id=\"").append(peak.idNum).append("\" status=\"").append(peak.status).append("\" type=\"").append(peak.typeToString())
                    .append("\" flag=\"").append(peak.getPeakField("flag")).append("\" intensity=\"").append(peak.intensity)
                    .append("\" volume=\"").append(peak.volume1).append("\" volume2=\"").append(peak.volume2)
                    .append("\" comment=\"").append(xml(peak.comment)).append("\">\n");
            for (PeakDim pDim : peak.peakDim) {
                sb.append("  <peakdim dim=\"").append(xml(pDim.getDimName())).append("\" label=\"").append(xml(pDim.getLabel()))
                        .append("\" ppm=\"").append(pDim.getChemShiftValue()).append("\" width=\"").append(pDim.getLineWidthValue())
                        .append("\" bounds=\"").append(pDim.getBoundsValue()).append("\" couplings=\"").append(pDim.getMultiplet().getCouplingsAsSimpleString())
                        .append("\" mult=\"").append(pDim.getMultiplet().getMultiplicity()).append("\" resonances=\"").append(pDim.getResonanceIDs())
                        .append("\" user=\"").append(xml(pDim.getUser())).append("\" atom=\"").append(xml(pDim.getAtomLabel())).append("\"/>\n");
            }
            sb.append(" </peak>\n");
        }
        sb.append("</peaklist>\n");
        writeToChannel(interp, chanName, sb.toString());
    }

    /** Writes the list as a STAR3 spectral peak list save frame. */
    public void writePeaksSTAR3(Interp interp, String chanName) throws TclException {
        // Whitespace in the name becomes underscores, since the name must be a single token after
        // save_.
        String sfName = name.replaceAll("\\s", "_");
        StringBuilder sb = new StringBuilder("save_").append(sfName).append('\n');
        sb.append("_Spectral_peak_list.Sf_category spectral_peak_list\n_Spectral_peak_list.Name ").append(sfName)
                .append("\n_Spectral_peak_list.Number_of_spectral_dimensions ").append(nDim).append('\n')
                .append("_Spectral_peak_list.Sample_condition_list_label ").append(sampleConditionLabel.isEmpty() ? "." : sampleConditionLabel)
                .append("\n\nloop_\n_Spectral_dim.ID\n_Spectral_dim.Atom_type\n_Spectral_dim.Spectrometer_frequency\n_Spectral_dim.Sweep_width\n\n");
        for (int i = 0; i < nDim; i++) {
            sb.append(i + 1).append(' ').append(spectralDims[i].getDimName()).append(' ').append(spectralDims[i].getSf()).append(' ')
                    .append(spectralDims[i].getSw()).append('\n');
        }
        sb.append("stop_\n\nloop_\n_Peak.ID\n_Peak.Status\n_Peak.Intensity\n_Peak.Volume\n\n");
        // Deleted peaks are included in the STAR loops like the rest, carrying their status.
        for (Peak peak : peaks) {
            sb.append(peak.idNum).append(' ').append(peak.status).append(' ').append(peak.intensity).append(' ').append(peak.volume1).append('\n');
        }
        sb.append("stop_\n\nloop_\n_Peak_char.Peak_ID\n_Peak_char.Spectral_dim_ID\n_Peak_char.Chem_shift_val\n_Peak_char.Line_width_val\n_Peak_char.Bounds_val\n_Peak_char.Resonance_IDs\n\n");
        for (Peak peak : peaks) {
            for (int i = 0; i < nDim; i++) {
                PeakDim pDim = peak.peakDim[i];
                // Resonance ids are double-quoted, so a value containing spaces stays one STAR
                // field.
                sb.append(peak.idNum).append(' ').append(i + 1).append(' ').append(pDim.getChemShiftValue()).append(' ')
                        .append(pDim.getLineWidthValue()).append(' ').append(pDim.getBoundsValue()).append(" \"")
                        .append(pDim.getResonanceIDs()).append("\"\n");
            }
        }
        // stop_ closes the last loop and save_ closes the save frame opened at the top.
        sb.append("stop_\nsave_\n\n");
        writeToChannel(interp, chanName, sb.toString());
    }
}
