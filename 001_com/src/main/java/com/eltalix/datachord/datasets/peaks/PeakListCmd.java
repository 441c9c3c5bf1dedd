/*
 * Runs a Tcl command whose first argument names one of many peak-list operations. These create,
 * query and edit peak lists, peaks, peak dimensions and multiplets, link and couple dimensions,
 * match lists against each other, search regions, write lists to channels and fit peaks against
 * datasets. cmdProc is the entry point: it calls cmdProc2, which maps the subcommand word to an
 * index through validCmds and handles it in one switch. Each case checks its argument count, looks
 * up lists, peaks or datasets by name through static PeakList and Dataset methods, does the work
 * and sets the interpreter result. The only state this class keeps between calls is the
 * coupling-update record written by "updatecouplings start" and read by later adjust calls.
 */
package com.eltalix.datachord.datasets.peaks;

import com.eltalix.datachord.datasets.Dataset;
import com.eltalix.datachord.utilities.NvUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclBoolean;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclIndex;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Apart from cUpdate the instance holds no state, so one instance can serve every invocation of
 * the command. Every failure reaches the interpreter as a TclException, either thrown directly by
 * a case or converted in cmdProc.
 */
public class PeakListCmd implements Command {
    /**
     * Each word's position in this array is the index that TclIndex.get returns, and the OPT_
     * constants below must equal those positions. For example "fit" is at position 32, which
     * matches OPT_FIT. A new subcommand therefore needs an array entry and a constant with the
     * same position, or the switch will dispatch to the wrong case.
     */
    private static final String[] validCmds = {"elem", "n",
            "getpeak", "addlist", "add", "match", "template",
            "delete", "undelete", "status",
            "link", "unlink", "zlink",
            "fold", "mknoelist", "lists", "name", "labels", "sw", "sf",
            "idtol", "pattern", "relation", "aliasing",
            "panel", "compress",
            "cluster",
            "dmatch", "compare",
            "swap",
            "pick",
            "couple",
            "fit", "analysis", "find", "dataset", "scale",
            "dim", "write", "idlast", "idnum", "ref",
            "writexml", "remove",
            "inrange", "closest", "nearest", "inbox", "delregion",
            "display", "show", "sort", "renumber",
            "precision",
            "undelregion",
            "score",
            "lfit",
            "maplink",
            "jfit",
            "updatecouplings",
            "changelistener",
            "multiplet",
            "melem",
            "pkcouple",
            "sample",
            "changed",
            "bjfit",
            "ndfit",
            "overlaps",
            "copy",
            "path",
            "merge",
            "symfilter"

    };

    /**
     * Positions in validCmds that the switch dispatches on. Some constant names differ from their
     * words: "inrange" is OPT_INREGION (44), "analysis" is OPT_ANALYZE (33) and "mknoelist" is
     * OPT_NOELIST (14). Pair them by number, not by spelling.
     */
    private static final int OPT_ELEM = 0;
    private static final int OPT_N = 1;
    private static final int OPT_GETPEAK = 2;
    private static final int OPT_ADDLIST = 3;
    private static final int OPT_ADD = 4;
    private static final int OPT_MATCH = 5;
    private static final int OPT_TEMPLATE = 6;
    private static final int OPT_DELETE = 7;
    private static final int OPT_UNDELETE = 8;
    private static final int OPT_STATUS = 9;
    private static final int OPT_LINK = 10;
    private static final int OPT_UNLINK = 11;
    private static final int OPT_ZLINK = 12;
    private static final int OPT_FOLD = 13;
    private static final int OPT_NOELIST = 14;
    private static final int OPT_LISTS = 15;
    private static final int OPT_NAME = 16;
    private static final int OPT_LABELS = 17;
    private static final int OPT_SW = 18;
    private static final int OPT_SF = 19;
    private static final int OPT_IDTOL = 20;
    private static final int OPT_PATTERN = 21;
    private static final int OPT_RELATION = 22;
    private static final int OPT_ALIASING = 23;
    private static final int OPT_PANEL = 24;
    private static final int OPT_COMPRESS = 25;
    private static final int OPT_CLUSTER = 26;
    private static final int OPT_DMATCH = 27;
    private static final int OPT_COMPARE = 28;
    private static final int OPT_SWAP = 29;
    private static final int OPT_PICK = 30;
    private static final int OPT_COUPLE = 31;

    private static final int OPT_FIT = 32;
    private static final int OPT_ANALYZE = 33;
    private static final int OPT_FIND = 34;
    private static final int OPT_DATASET = 35;
    private static final int OPT_SCALE = 36;
    private static final int OPT_DIM = 37;
    private static final int OPT_WRITE = 38;
    private static final int OPT_IDLAST = 39;
    private static final int OPT_IDNUM = 40;
    private static final int OPT_REF = 41;
    private static final int OPT_WRITEXML = 42;
    private static final int OPT_REMOVE = 43;
    private static final int OPT_INREGION = 44;
    private static final int OPT_CLOSEST = 45;
    private static final int OPT_NEAREST = 46;
    private static final int OPT_INBOX = 47;
    private static final int OPT_DELREGION = 48;
    private static final int OPT_DISPLAY = 49;
    private static final int OPT_SHOW = 50;
    private static final int OPT_SORT = 51;
    private static final int OPT_RENUMBER = 52;
    private static final int OPT_PRECISION = 53;
    private static final int OPT_UNDELREGION = 54;

    private static final int OPT_SCORE = 55;
    private static final int OPT_LFIT = 56;
    private static final int OPT_MAPLINK = 57;
    private static final int OPT_JFIT = 58;
    private static final int OPT_UPDATECOUPLINGS = 59;
    private static final int OPT_CHANGELISTENER = 60;
    private static final int OPT_MULTIPLET = 61;
    private static final int OPT_MELEM = 62;
    private static final int OPT_PKCOUPLE = 63;
    private static final int OPT_SAMPLE = 64;
    private static final int OPT_CHANGED = 65;
    private static final int OPT_BJFIT = 66;
    private static final int OPT_NDFIT = 67;
    private static final int OPT_OVERLAPS = 68;
    private static final int OPT_COPY = 69;
    private static final int OPT_PATH = 70;
    private static final int OPT_MERGE = 71;
    private static final int OPT_SYMFILTER = 72;


    /**
     * Fit-mode codes selected by the -amp, -lwamp, -maxdev and -rms flags in the jfit, bjfit and
     * ndfit cases and handed to the fitters. FIT_ALL is the default when no mode flag is given.
     * The numeric values do not follow the order in which the flags are tested.
     */
    public static final int FIT_ALL = 0;
    public static final int FIT_AMPLITUDES = 2;
    public static final int FIT_LW_AMPLITUDES = 1;
    public static final int FIT_MAX_DEV = 3;
    public static final int FIT_RMS = 4;

    /**
     * Holds the record returned by the most recent "updatecouplings start". Later adjust calls
     * read it no matter which peak they name, so it is shared by all peaks using this command
     * instance. It stays null until the first start call.
     */
    Peak.CouplingUpdate cUpdate = null;

    /**
     * Entry point required by the Tcl Command interface. It only calls cmdProc2 and turns
     * unexpected Java exceptions into Tcl errors, so the switch can use plain Integer.parseInt and
     * array access without its own try blocks.
     */
    public void cmdProc(Interp interp, TclObject argv[]) throws TclException {
        try {
            cmdProc2(interp, argv);
        } catch (TclException tclE) {
            throw tclE;
        } catch (Exception e) {
            // Any other exception is printed to standard error and re-raised as a Tcl error
            // prefixed with the command and subcommand words. For example, a non-numeric count
            // given to "add" surfaces as the command name, "add" and Java's "For input string"
            // message. argv[1] is safe to read here because cmdProc2 rejects fewer than two words
            // before anything else can throw.
            e.printStackTrace();
            throw new TclException(interp, argv[0] + " " + argv[1] + " " + e.getMessage());
        }
    }

    /**
     * Resolves the subcommand and runs exactly one case of the switch. Every case either sets or
     * resets the interpreter result or throws a TclException. Local variables such as list, start,
     * used, rows, theFile, iDim and peakString are declared in one case and reused by later cases,
     * because a switch body shares a single scope.
     */
    public void cmdProc2(Interp interp, TclObject argv[]) throws TclException {

        PeakList peakList;
        Peak peak;
        Multiplet multiplet;
        // At least a subcommand word is required; with argv shorter than 2, argv[1] would not
        // exist.
        if (argv.length < 2) {
            throw new TclNumArgsException(interp, 1, argv,
                    "option arg ?arg ...?");
        }
        peakList = null;
        peak = null;
        multiplet = null;

        // The final argument 0 means exact-match is not required, so any unique prefix such as
        // "ren" for "renumber" is accepted. An unknown or ambiguous word makes TclIndex.get throw
        // a TclException that lists the valid options.
        int opt = TclIndex.get(interp, argv[1], validCmds, "option", 0);
        switch (opt) {
            case OPT_ELEM:
                // Accepts four or five words. With four, the field named by argv[2] is read; with
                // five, argv[4] is supplied as the new value.
                if ((argv.length != 4) && (argv.length != 5)) {
                    throw new TclNumArgsException(interp, 2, argv, "" +
                            "fieldSpecifier peakSpecifier ? value ?");
                }
                // The peak specifier is resolved with a null third argument, and a missing peak
                // becomes a Tcl error here rather than inside getElem.
                peak = PeakList.getAPeak(interp, argv[3].toString(), null);
                if (peak == null)
                    throw new TclException(interp, "Couldn't find peak " +
                            argv[3].toString());
                // getElem receives the interpreter and is left to produce the result, so this case
                // never sets it directly. A null value argument selects the read form and argv[4]
                // selects the write form.
                if (argv.length == 4)
                    peak.getElem(interp, argv[2].toString(),
                            null);
                else
                    peak.getElem(interp, argv[2].toString(),
                            argv[4]);
                break;
            case OPT_N:
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "listName");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null)
                    throw new TclException(interp, "Peaklist " +
                            argv[2].toString() + " doesn't exist");

                // The result is the list's size as reported by PeakList.size().
                interp.setResult(peakList.size());
                break;
            case OPT_GETPEAK:
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName.peakNum");
                }
                peak = PeakList.getAPeak(interp, argv[2].toString(), null);
                if (peak == null) throw new TclException(interp,
                        "Couldn't find peak " + argv[2].toString());
                // toMyString is given the interpreter and produces the result for the peak named
                // in the listName.peakNum specifier.
                peak.toMyString(interp);
                break;
            case OPT_ADDLIST:
                if (argv.length < 4) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName label1 ? label2 ...?");
                } else {
                    // The list's dimension count is taken from how many labels follow the list
                    // name. For example, "addlist hsqc H N" gives nDim 2, with dimension 0
                    // labelled H and dimension 1 labelled N. No check is made here for an existing
                    // list of the same name.
                    int nDim = (argv.length - 3);
                    peakList = new PeakList(argv[2].toString(), nDim);
                    // Labels are written only when the label count equals the new list's nDim;
                    // each label i goes to spectral dimension i - 3.
                    if (argv.length == (3 + peakList.nDim)) {
                        for (int i = 3; i < argv.length; i++) {
                            peakList.getSpectralDim(i - 3).setDimName(argv[i].toString());
                        }
                    }
                }
                break;
            case OPT_ADD:
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName");
                } else {
                    // The list must already exist. With no count argument, one peak is added and
                    // its id becomes the result.
                    peakList = PeakList.get(argv[2].toString());
                    if (peakList == null)
                        throw new TclException(interp, "Peaklist " +
                                argv[2].toString() + " doesn't exist");
                    if (argv.length == 3) {
                        interp.setResult(peakList.addPeak());
                    } else {
                        // With a count argument, that many peaks are added and only the last id is
                        // returned. A count of 0 or less adds nothing and returns 0. A non-integer
                        // count throws NumberFormatException, which cmdProc reports as a Tcl
                        // error.
                        int no_peak = Integer.parseInt(argv[3].toString());
                        int peakid = 0;
                        for (int j = 0; j < no_peak; j++) {
                            peakid = peakList.addPeak();
                        }
                        interp.setResult(peakid);

                    }
                }
                break;
            case OPT_MATCH:
                if (argv.length < 4) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName match1 ?match2 match3...?");
                }
                Vector peaks;
                // used is sized to the whole argv so NvUtil.getOpt can mark which words it
                // consumed as flags. Both getOpt calls scan from index 2.
                boolean[] used = new boolean[argv.length];
                int start = 2;
                boolean useRegExp = false;
                boolean useOrder = false;
                useOrder = NvUtil.getOpt(interp, argv, start, used, "-order");
                useRegExp = NvUtil.getOpt(interp, argv, start, used, "-regexp");
                // Each flag found moves start past one word. The match arguments are therefore
                // expected after any -order and -regexp flags, for example "match -regexp hsqc
                // H.*" starts matching at index 3.
                if (useOrder) start++;
                if (useRegExp) start++;
                // matchPeaks receives the full argv and the adjusted start and returns a Vector
                // whose elements are cast to String. Each element becomes one item of the Tcl
                // result list.
                peaks = PeakList.matchPeaks(start, argv, useRegExp, useOrder);
                TclObject list = TclList.newInstance();
                for (int i = 0; i < peaks.size(); i++) {
                    TclList.append(interp, list, TclString.newInstance((String) peaks.elementAt(i)));
                }
                interp.setResult(list);
                break;
            case OPT_TEMPLATE:
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName ? pattern ...?");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null)
                    throw new TclException(interp, "Couldn't find peakList " +
                            argv[2].toString());
                // Templates come in label/tolerance pairs, one pair per dimension, so at most 3 +
                // 2 * nDim words are allowed. A 2-dimensional list accepts up to 7.
                if (argv.length > (3 + peakList.nDim * 2)) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName ? pattern ...?");
                }
                // Supplying any pairs first resets fDim and then counts one per pair. For example,
                // "template hsqc H 0.05 N 0.2" visits i = 3 and 5, setting dimension (3-3)/2 = 0
                // to H with tolerance 0.05 and dimension (5-3)/2 = 1 to N with tolerance 0.2,
                // leaving fDim 2.
                if (argv.length > 3) {
                    peakList.fDim = 0;
                    for (int i = 3; i < argv.length; i += 2) {
                        peakList.fDim++;
                        peakList.getSpectralDim((i - 3) / 2).setFindLabel(argv[i].toString());
                        peakList.getSpectralDim((i - 3) / 2).setTol(TclDouble.get(interp, argv[i + 1]));
                    }
                }
                // The result is a flat list of find-label and tolerance pairs for the first fDim
                // dimensions only. It reflects pairs set by an earlier call when none are given
                // now.
                list = TclList.newInstance();
                for (int i = 0; i < peakList.fDim; i++) {
                    TclList.append(interp, list, TclString.newInstance(peakList.getSpectralDim(i).getFindLabel()));
                    TclList.append(interp, list, TclDouble.newInstance(peakList.getSpectralDim(i).getTol()));
                }
                interp.setResult(list);
                break;
            case OPT_DELETE:
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "peakSpecifier");
                }
                String peakString = argv[2].toString();
                // A specifier without a dot is taken as a whole list name, and that list is
                // removed entirely. A dotted specifier names a single peak.
                if (peakString.indexOf('.') == -1) {
                    peakList = PeakList.get(peakString);
                    if (peakList == null) {
                        throw new TclException(interp, "Couldn't find peaklist " + peakString);
                    }
                    PeakList.remove(peakString);
                } else {
                    peak = PeakList.getAPeak(interp, peakString, null);
                    if (peak == null) throw new TclException(interp,
                            "Couldn't find peak " + peakString);
                    // A single peak is not removed. Its status is set to -1, which undelete sets
                    // back to 0, and which the closest, nearest and inbox searches below skip
                    // because they require status >= 0.
                    peak.setStatus(-1);
                }
                break;
            case OPT_UNDELETE:
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "peakSpecifier");
                }
                peak = PeakList.getAPeak(interp, argv[2].toString(), null);
                if (peak == null)
                    throw new TclException(interp, "Couldn't find peak " +
                            argv[2].toString());
                // Undelete sets status 0, the value delete's -1 is reversed to, whatever the
                // peak's status was before.
                peak.setStatus(0);
                break;
            case OPT_STATUS:
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "peakNum ? statusVal ?");
                }
                peak = PeakList.getAPeak(interp, argv[2].toString(), null);
                if (peak == null)
                    throw new TclException(interp, "Couldn't find peak " +
                            argv[2].toString());
                // A fourth word sets the status first; it is narrowed to short, so values outside
                // the short range wrap. The result is always the status read back afterwards.
                if (argv.length == 4)
                    peak.setStatus((short) TclInteger.get(interp, argv[3]));
                interp.setResult(peak.getStatus());
                break;

            case OPT_LINK:
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "peakSpecifier1 ? peakSpecifier2 ...?");
                }
                // The first specifier names a peak dimension that every later specifier is linked
                // to one by one. With a single specifier nothing changes and the command only
                // reports existing links.
                PeakDim peakDim = PeakList.getPeakDimObject(interp, argv[2].toString());
                if (peakDim == null) throw new TclException(interp, "Couldn't find peak dim " + argv[2].toString());
                if (argv.length > 3) {
                    for (int j = 3; j < argv.length; j++) {
                        PeakDim peakDim2 = PeakList.getPeakDimObject(interp, argv[j].toString());
                        if (peakDim2 == null)
                            throw new TclException(interp, "Couldn't find peak dim " + argv[j].toString());
                        PeakList.linkPeakDims(peakDim, peakDim2);
                    }
                }
                // The result lists the names of all dimensions linked to the first one, as
                // returned by getLinkedPeakDims after any new links were made.
                ArrayList<PeakDim> peakDims = peakDim.getLinkedPeakDims();
                PeakDim linkPeakDim = null;
                list = TclList.newInstance();
                for (int iPeakDim = 0; iPeakDim < peakDims.size(); iPeakDim++) {
                    linkPeakDim = peakDims.get(iPeakDim);
                    TclList.append(interp, list, TclString.newInstance(linkPeakDim.getName()));
                }
                interp.setResult(list);
                break;
            case OPT_UNLINK:
                if ((argv.length < 3) || (argv.length > 3)) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "peakSpecifier");
                } else {
                    peak = PeakList.getAPeak(interp, argv[2].toString(), null);
                    if (peak == null) throw new TclException(interp,
                            "Couldn't find peak " + argv[2].toString());
                    peakString = argv[2].toString();
                    // indexOf equals lastIndexOf when the specifier has zero or one dot. For
                    // example "hsqc.12" unlinks every dimension of the peak, while "hsqc.12.H" has
                    // two dots, so only the dimension that getPeakDim resolves from the same
                    // string is unlinked.
                    if (peakString.indexOf('.') == peakString.lastIndexOf('.')) {
                        PeakList.unLinkPeak(peak);
                    } else {
                        int iDim0 = peak.peakList.getPeakDim(interp, peakString);
                        PeakList.unLinkPeak(peak, iDim0);
                    }
                    interp.resetResult();
                }
                break;

            case OPT_ZLINK:
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "listName");
                }
                // An unknown list name is ignored without error, and the result is left untouched.
                peakList = PeakList.get(argv[2].toString());
                if (peakList != null) {
                    peakList.unLinkPeaks();
                }
                break;
            case OPT_FOLD:
                if (argv.length != 4) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "peakSpecifier foldDir");
                }
                peak = PeakList.getAPeak(interp, argv[2].toString(), null);
                if (peak == null)
                    throw new TclException(interp, "Couldn't find peak " +
                            argv[2].toString());
                // The dimension index is derived from the same specifier used to find the peak, so
                // argv[2] must name a peak dimension. argv[3] is passed to fold as the direction.
                int iDim = peak.peakList.getPeakDim(interp, argv[2].toString());
                peak.fold(interp, iDim, argv[3].toString());
                break;
            case OPT_NOELIST:
            case OPT_COMPARE:
            case OPT_SWAP:
            case OPT_PICK:
                // These four subcommands are recognised words but always fail with an error.
                throw new TclException(interp, "Not implemented in NvJ");
            case OPT_LISTS:
                // PeakList.iterator() walks the registered lists; the result is their names in the
                // iterator's order.
                Iterator iter = PeakList.iterator();
                list = TclList.newInstance();
                while(iter.hasNext()) {
                    TclList.append(interp, list, TclString.newInstance((((PeakList)iter.next()).getName())));
                }
                interp.setResult(list);
                break;
            case OPT_NAME:
                if (argv.length != 4) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "oldName newName");
                }
                // The old list is fetched before the new name is checked, but the null test comes
                // later.
                peakList = PeakList.get(argv[2].toString());
                // An empty new name makes the command do nothing and return without error, even
                // when the old list does not exist.
                if (argv[3].toString().equals("")) {
                    break;
                } else {
                    PeakList peakListNew = PeakList.get(argv[3].toString());
                    if (peakList == null)
                        throw new TclException(interp, "nv_peak name: peakList \"" +
                                argv[2].toString() + "\" doesn't exist");
                    // Renaming onto a name that is already in use is refused, so two lists never
                    // share a name through this command.
                    if (peakListNew != null)
                        throw new TclException(interp, "nv_peak name: new peakList already exists");
                    peakList.setName(argv[3].toString());
                    interp.setResult(argv[3].toString());
                }
                break;
            case OPT_LABELS:
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName ? label ...?");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null)
                    throw new TclException(interp, "Peaklist " +
                            argv[2].toString() + " doesn't exist");
                // Unlike sw, sf and the other per-dimension cases, labels rejects any count other
                // than none or exactly one label per dimension with a usage error.
                if ((argv.length != 3) && (argv.length != (3 + peakList.nDim))) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName [label1] [label2] ...");
                }
                if (peakList == null)
                    throw new TclException(interp, "Couldn't find peakList " +
                            argv[2].toString());
                if (argv.length == (3 + peakList.nDim)) {
                    for (int i = 3; i < argv.length; i++) {
                        peakList.getSpectralDim(i - 3).setDimName(argv[i].toString());
                    }
                }
                // The result is always the full set of dimension names after any update, one per
                // dimension in index order.
                list = TclList.newInstance();
                for (int i = 0; i < peakList.nDim; i++) {
                    TclList.append(interp, list, TclString.newInstance(peakList.getSpectralDim(i).getDimName()));
                }
                interp.setResult(list);

                break;
            case OPT_SW:
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName ? sw ...?");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null)
                    throw new TclException(interp, "Peaklist " +
                            argv[2].toString() + " doesn't exist");
                // The per-dimension cases from here on share one pattern. Exactly nDim values
                // after the list name overwrite every dimension, while any other count silently
                // changes nothing. The current values are then returned for all dimensions. For
                // example, on a 2-dimensional list "sw hsqc 8000 2000" sets both sweep widths, and
                // "sw hsqc 8000" only reports them.
                if (argv.length == (3 + peakList.nDim)) {
                    for (int i = 3; i < argv.length; i++) {
                        peakList.getSpectralDim(i - 3).setSw(TclDouble.get(interp, argv[i]));
                    }
                }
                list = TclList.newInstance();
                for (int i = 0; i < peakList.nDim; i++) {
                    TclList.append(interp, list, TclDouble.newInstance(peakList.getSpectralDim(i).getSw()));
                }
                interp.setResult(list);
                break;

            case OPT_SF:
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName ? sf ...?");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null)
                    throw new TclException(interp, "Peaklist " +
                            argv[2].toString() + " doesn't exist");
                // Same set-then-report pattern as sw, applied to each dimension's sf value.
                if (argv.length == (3 + peakList.nDim)) {
                    for (int i = 3; i < argv.length; i++) {
                        peakList.getSpectralDim(i - 3).setSf(TclDouble.get(interp, argv[i]));
                    }
                }
                list = TclList.newInstance();
                for (int i = 0; i < peakList.nDim; i++) {
                    TclList.append(interp, list, TclDouble.newInstance(peakList.getSpectralDim(i).getSf()));
                }
                interp.setResult(list);
                break;

            case OPT_IDTOL:
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName ? idTol ...?");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null)
                    throw new TclException(interp, "Peaklist " +
                            argv[2].toString() + " doesn't exist");
                // Same pattern, for the identification tolerance of each dimension.
                if (argv.length == (3 + peakList.nDim)) {
                    for (int i = 3; i < argv.length; i++) {
                        peakList.getSpectralDim(i - 3).setIdTol(TclDouble.get(interp, argv[i]));
                    }
                }
                list = TclList.newInstance();
                for (int i = 0; i < peakList.nDim; i++) {
                    TclList.append(interp, list, TclDouble.newInstance(peakList.getSpectralDim(i).getIdTol()));
                }
                interp.setResult(list);
                break;

            case OPT_PATTERN:
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName ? pattern ...?");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null)
                    throw new TclException(interp, "Peaklist " +
                            argv[2].toString() + " doesn't exist");
                // Same pattern; patterns are stored as the raw strings given, with no parsing
                // here.
                if (argv.length == (3 + peakList.nDim)) {
                    for (int i = 3; i < argv.length; i++) {
                        peakList.getSpectralDim(i - 3).setPattern(argv[i].toString());
                    }
                }
                list = TclList.newInstance();
                for (int i = 0; i < peakList.nDim; i++) {
                    TclList.append(interp, list, TclString.newInstance(peakList.getSpectralDim(i).getPattern()));
                }
                interp.setResult(list);
                break;

            case OPT_RELATION:
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName ? relation ...?");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null)
                    throw new TclException(interp, "Peaklist " +
                            argv[2].toString() + " doesn't exist");
                // Same pattern; relation strings are stored as given.
                if (argv.length == (3 + peakList.nDim)) {
                    for (int i = 3; i < argv.length; i++) {
                        peakList.getSpectralDim(i - 3).setRelation(argv[i].toString());
                    }
                }
                list = TclList.newInstance();
                for (int i = 0; i < peakList.nDim; i++) {
                    TclList.append(interp, list, TclString.newInstance(peakList.getSpectralDim(i).getRelation()));
                }
                interp.setResult(list);
                break;

            case OPT_ALIASING:
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName ? aliasing ...?");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null)
                    throw new TclException(interp, "Peaklist " +
                            argv[2].toString() + " doesn't exist");
                // Each aliasing specifier is either "n", which clears folding and sets the count
                // to 0, or exactly two characters: mode 'f' or 'a' followed by one digit. Anything
                // else raises an error, but dimensions before the bad one have already been
                // updated.
                if (argv.length == (3 + peakList.nDim)) {
                    for (int i = 3; i < argv.length; i++) {
                        String foldSpecifier = argv[i].toString();
                        boolean ok = false;
                        if (foldSpecifier.equals("n")) {
                            peakList.getSpectralDim(i - 3).setFoldMode('n');
                            peakList.getSpectralDim(i - 3).setFoldCount(0);
                            ok = true;
                        } else if (foldSpecifier.length() == 2) {
                            char foldMode = foldSpecifier.charAt(0);
                            char foldCountChar = foldSpecifier.charAt(1);
                            if (Character.isDigit(foldCountChar) && ((foldMode == 'f') || (foldMode == 'a'))) {
                                ok = true;
                                peakList.getSpectralDim(i - 3).setFoldMode(foldMode);
                                // Subtracting 48, the character code of '0', turns the digit
                                // character into its value. For example "f2" gives mode 'f' and
                                // count 2, and "a0" gives mode 'a' and count 0.
                                peakList.getSpectralDim(i - 3).setFoldCount(foldCountChar - 48);
                            }
                        }
                        if (!ok) {
                            throw new TclException(interp, "Fold specifier \"" + argv[i].toString() + "\" invalid");
                        }
                    }
                }
                list = TclList.newInstance();
                for (int i = 0; i < peakList.nDim; i++) {
                    char foldChar = peakList.getSpectralDim(i).getFoldMode();
                    int foldCount = peakList.getSpectralDim(i).getFoldCount();
                    String foldSpecifier;
                    // The output rebuilds the same text form: "n" alone for no folding, otherwise
                    // mode and count joined, so a stored 'a' with count 1 is reported as "a1".
                    if (foldChar == 'n') {
                        foldSpecifier = "n";
                    } else {
                        foldSpecifier = foldChar + "" + foldCount;
                    }
                    TclList.append(interp, list, TclString.newInstance(foldSpecifier));
                }
                interp.setResult(list);
                break;

            case OPT_PANEL:
                if ((argv.length != 2) && (argv.length != 3)) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "? peakSpecifier ?");
                }
                // With a specifier, the Tcl procedure NvPeakSetPeak is evaluated with it and the
                // result is then replaced by the specifier itself. Without one, NvPeakGetPeak is
                // evaluated and its result is left as this command's result. Both procedures must
                // be defined in the interpreter.
                if (argv.length == 3) {
                    peak = PeakList.getAPeak(interp, argv[2].toString(), null);
                    String peakSpecifier = argv[2].toString();
                    interp.eval("NvPeakSetPeak " +
                            peakSpecifier);
                    interp.setResult(argv[2].toString());
                } else
                    interp.eval("NvPeakGetPeak");
                break;

            case OPT_COMPRESS:
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null) {
                    throw new TclException(interp,
                            "nv_peak compress: peakList \"" +
                                    argv[2].toString() + "\" doesn't exist");
                }
                // compress returns a count, which becomes the result.
                int nRemoved = peakList.compress();
                interp.setResult(nRemoved);
                break;

            case OPT_CLUSTER:
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName1 ? listName2 ...?");
                }
                // All argument handling beyond the count check is done by clusterPeaks, starting
                // at index 2 where the list names begin.
                PeakList.clusterPeaks(interp, argv, 2);
                break;

            case OPT_DMATCH:
                if (argv.length < 4) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "\"peakList1 ?dim1 dim2...?\" \"peakList2 dim1 " +
                                    "dim2...\" ?-optimize? ?-matchMul matchMul? ?-listMatch?");
                }
                // Index 0 of each array describes the first list argument and index 1 the second.
                // Each entry is sized per list from the number of dimension terms given for that
                // list.
                PeakList[] peakLists = new PeakList[2];
                String[][] dimNames = new String[2][];
                double[][] offsets = new double[2][];
                double[][] tol = new double[2][];
                // dimension name, optional ~tolerance and optional signed offset
                String regexp = "((?:[A-Za-z0-9_]|-(?![0-9\\.]))+)?(~[0-9\\.]+)?([\\-+]?[0-9\\.]+)?";
                // Examples of accepted terms: "H~0.05+0.1" gives name H, tolerance 0.05 and offset
                // +0.1; "~0.2" gives only a tolerance; "-0.3" gives only an offset, because the
                // name group accepts a hyphen only when no digit or dot follows it.
                Pattern pattern = Pattern.compile(regexp);

                // Options are searched from index 4, after the two list arguments. matchMul
                // defaults to 3.0 and both boolean flags default to false.
                used = new boolean[argv.length];
                start = 4;
                double matchMul = 3.0;
                boolean optimizeMatch = false;
                boolean listMatch = false;
                matchMul = NvUtil.getOpt(interp, argv, start, used, "-matchMul", matchMul);
                optimizeMatch = NvUtil.getOpt(interp, argv, start, used, "-optimize");
                listMatch = NvUtil.getOpt(interp, argv, start, used, "-listMatch");
                int nPeakLists = 2;
                // With -listMatch only the first argument is parsed as a list description, because
                // argv[3] then holds raw positions instead of a second list.
                if (listMatch) nPeakLists = 1;
                for (int i = 0; i < nPeakLists; i++) {
                    TclObject[] listObjs = TclList.getElements(interp, argv[2 + i]);
                    // Each description must have a list name plus at least one dimension term, so
                    // a bare list name is rejected.
                    if (listObjs.length < 2) {
                        throw new TclException(interp, "Must specify peak list and at least one dimension name");

                    }
                    peakLists[i] = PeakList.get(listObjs[0].toString());
                    if (peakLists[i] == null)
                        throw new TclException(interp, "nv_peak dmatch: peakList \"" +
                                listObjs[0].toString() + "\" doesn't exist");
                    dimNames[i] = new String[listObjs.length - 1];
                    offsets[i] = new double[dimNames[i].length];
                    tol[i] = new double[dimNames[i].length];
                    for (int j = 0; j < dimNames[i].length; j++) {
                        // Every tolerance starts at 0.1 and every offset at 0.0, and a term
                        // overrides only the parts it actually contains.
                        tol[i][j] = 0.1;
                    }
                    for (int j = 1; j < listObjs.length; j++) {
                        Matcher matcher = pattern.matcher(listObjs[j].toString());
                        if (!matcher.matches()) {
                            throw new TclException(interp, "Invalid pattern \"" + listObjs[j].toString() + "\"");
                        }
                        String group = matcher.group(1);
                        if (group != null) {
                            dimNames[i][j - 1] = group;
                        } else {
                            dimNames[i][j - 1] = (peakLists[i].getSpectralDim(j - 1).getDimName());
                        }
                        group = matcher.group(2);
                        // The length tests skip the tilde alone or an empty group; substring(1)
                        // drops the tilde before parsing.
                        if ((group != null) && (group.length() > 1)) {
                            tol[i][j - 1] = Double.parseDouble(group.substring(1));
                        }
                        group = matcher.group(3);
                        if ((group != null) && (group.length() > 0)) {
                            offsets[i][j - 1] = Double.parseDouble(group);
                        }
                    }
                }

                if (!listMatch) {
                    // List-against-list matching uses both descriptions; the second list's
                    // dimension names, tolerances and offsets are in index 1 of each array.
                    peakLists[0].bpMatchPeaks(interp, dimNames, tol, offsets, peakLists[1], optimizeMatch, matchMul);
                } else {
                    // For position matching the second offsets are all zero and sized to the first
                    // list's term count. Positions form a flat list read nDim values at a time.
                    // For example, with 2 terms, "8.1 120 7.9 118 8.3 125" gives three rows:
                    // (8.1,120), (7.9,118) and (8.3,125).
                    int nDim = dimNames[0].length;
                    offsets[1] = new double[nDim];
                    TclObject[] positions = TclList.getElements(interp, argv[3]);
                    // At least four numbers are needed, and the count must divide evenly by the
                    // number of dimension terms, or rows would be incomplete.
                    if (positions.length < 4) {
                        throw new TclException(interp, "Need at least 4 elements in position list");
                    } else if ((positions.length % nDim) != 0) {
                        throw new TclException(interp, "Uneven number of elements in position list");

                    }
                    double[][] posValues = new double[positions.length / nDim][nDim];
                    int k = 0;
                    for (int j = 0; j < positions.length; j += nDim) {
                        for (int iDim2 = 0; iDim2 < nDim; iDim2++) {
                            posValues[k][iDim2] = TclDouble.get(interp, positions[j + iDim2]);
                        }
                        k++;
                    }
                    peakLists[0].bpMatchList(interp, dimNames, tol, offsets, posValues, optimizeMatch, matchMul);
                }
                break;

            case OPT_COUPLE:
                if (argv.length < 6) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "[-ignore|-inphase|-anti] -wDim min max ... peakList");
                }
                // couplePeaks receives the whole argv and parses the mode flag, the -wDim windows
                // and the list name itself. The count check only ensures enough words exist.
                PeakList.couplePeaks(interp, argv);
                break;

            case OPT_FIT:
            case OPT_SCORE:
            case OPT_LFIT:
                if (argv.length < 4) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "dataset ?-range r1 r2? peak1 ? peak2 peak3 ...?");
                }
                Dataset theFile;
                theFile = Dataset.getFile(argv[2].toString());
                if (theFile == null) {
                    throw new TclException(interp, argv[0] + " " + argv[1] + ": Can't find dataset " + argv[2]);
                }
                // rows holds one 0-based row index per dataset dimension and starts at 0 for all.
                // The -rN options below change individual entries.
                int[] rows = new int[theFile.nDim];
                for (int j = 0; j < rows.length; j++) {
                    rows[j] = 0;
                }
                // The default fit range is every point of dataset dimension 0, from 0 to size - 1.
                int i1 = 0;
                int i2 = theFile.getSize(0) - 1;
                start = 3;
                // Options are scanned until the first word that does not start with "-", and start
                // is left pointing at it as the first peak specifier. Unrecognised dash words are
                // skipped without error.
                for (int j = start; j < argv.length; j++) {
                    // "-range" is tested before the general "-r" prefix because it also starts
                    // with "-r". The j + 3 check needs both range values plus at least one peak
                    // after them. The ppm values are turned into points of dimension 0 in the
                    // order given, without sorting.
                    if (argv[j].toString().equals("-range")) {
                        if ((j + 3) >= argv.length) {
                            throw new TclNumArgsException(interp, 2, argv,
                                    "dataset ?-range r1 r2? peak1 ? peak2 peak3 ...?");
                        }
                        double r1 = TclDouble.get(interp, argv[j + 1]);
                        double r2 = TclDouble.get(interp, argv[j + 2]);
                        i1 = theFile.ppmToPoint(0, r1);
                        i2 = theFile.ppmToPoint(0, r2);
                        j += 2;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-r")) {
                        if ((j + 2) >= argv.length) {
                            throw new TclNumArgsException(interp, 2, argv,
                                    "dataset ?-range r1 r2? peak1 ? peak2 peak3 ...?");
                        }
                        int dim = Integer.parseInt(argv[j].toString().substring(2));
                        dim--;
                        int row = TclInteger.get(interp, argv[j + 1]);
                        row--;
                        rows[dim] = row;
                        j++;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-")) {
                        start = j + 1;
                    } else {
                        start = j;
                        break;
                    }
                }
                // fit, score and lfit differ only in these two flags: score passes fitPeaks false,
                // lfit passes lfit true, and fit passes fitPeaks true with lfit false.
                boolean lfit = (opt == OPT_LFIT);
                boolean fitPeaks = (opt != OPT_SCORE);
                PeakList.fit(interp, theFile, argv, start, i1, i2, rows, fitPeaks, lfit);
                break;

            case OPT_ANALYZE:
                if (argv.length < 4) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "datasetName -p1 plane1 -p2 plane2 peakSpecifiers ...");
                }
                theFile = Dataset.getFile(argv[2].toString());
                if (theFile == null) throw new TclException(interp,
                        argv[0] + " " + argv[1] +
                                ": Can't find dataset " + argv[2]);
                // The last word is always the peak specifier. Plane options sit between the
                // dataset name and it.
                peak = PeakList.getAPeak(interp, argv[argv.length - 1].toString(), null);
                if (peak == null) throw new TclException(interp,
                        "Couldn't find peak "+argv[argv.length-1].toString());
                // Planes are needed only for dataset dimensions beyond the peak list's dimensions,
                // and a negative difference is treated as 0. For example, a 3-dimensional dataset
                // with a 2-dimensional list needs one plane.
                int missingPlanes = theFile.nDim-peak.peakList.nDim;
                missingPlanes = (missingPlanes < 0 ? 0 : missingPlanes);
                int [] planes = new int[missingPlanes];
                if (missingPlanes > 0) {
                    String sdim;
                    // Only single-digit "-pN value" pairs are read, and other words are skipped.
                    // For example "-p1 12" sets planes[0] = 11, converting from 1-based. When no
                    // planes are missing the options are not read at all, and each unset plane
                    // stays 0.
                    for (int i = 3; i < (argv.length-1); i++) {
                        if (argv[i].toString().startsWith("-p")) {
                            sdim = argv[i].toString().substring(2);
                            if (sdim == null || sdim.length() != 1 || !Character.isDigit(sdim.charAt(0))) {
                                throw new TclException(interp, "Invalid argument \""+argv[i].toString()+"\"");
                            }
                            int iDim0 = Integer.parseInt(sdim)-1;
                            // i + 2 must still fall inside argv, so the plane value is followed by
                            // the final peak specifier.
                            if (i+2 >= argv.length) {
                                throw new TclException(interp, "insufficient arguments for plane");
                            }
                            if (iDim0 >= missingPlanes) {
                                throw new TclException(interp, "invalid plane argument");
                            } else {
                                i++;
                                planes[iDim0] = TclInteger.get(interp,argv[i])-1;
                            }
                       }
                    }
                }
                // analyzePeakRegion gets the dataset and the 0-based planes array, one entry per
                // missing dimension.
                peak.analyzePeakRegion(interp,theFile,planes);
                break;

            case OPT_FIND:
                if (argv.length < 4) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName ppm1 ? ppm2 ?");
                }
                String listName = argv[2].toString();
                peakList = PeakList.get(listName);
                if (peakList == null) throw new TclException(interp,
                        "Couldn't find peakList " + listName);
                // Between one and nDim ppm values are accepted, so a search may use only the
                // leading dimensions. The array length equals the number given.
                if (argv.length > (peakList.nDim + 3)) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "peakList ppm1 [ppm2] ...");
                }
                double[] findPPM = new double[argv.length - 3];
                for (int i = 3; i < argv.length; i++) {
                    findPPM[i - 3] = TclDouble.get(interp, argv[i]);
                }
                // findPeaks returns a Vector of Peak objects, and their names form the result.
                peaks = peakList.findPeaks(interp, findPPM);
                list = TclList.newInstance();
                for (int i = 0; i < peaks.size(); i++) {
                    peak = (Peak) peaks.elementAt(i);
                    TclList.append(interp, list, TclString.newInstance(peak.getName()));
                }
                interp.setResult(list);
                break;
            case OPT_DATASET:
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName ? datasetName ?");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null) throw new TclException(interp, "Couldn't find peaklist " +
                        argv[2].toString());
                // Naming a dataset stores the name even if no such dataset is loaded. Only when
                // one is found are sf, sw and size copied, for the dimensions both have; a
                // 3-dimensional list linked to a 2-dimensional dataset gets dimensions 0 and 1.
                // The result is the stored name in either case.
                if (argv.length == 4) {
                    peakList.fileName = argv[3].toString();
                    Dataset dataset = Dataset.getFile(peakList.fileName);
                    if (dataset != null) {
                        SpectralDim sDim;
                        for (iDim = 0; (iDim < peakList.nDim && iDim < dataset.nDim); iDim++) {
                            sDim = peakList.getSpectralDim(iDim);
                            sDim.setSf(dataset.getSf(iDim));
                            sDim.setSw(dataset.getSw(iDim));
                            sDim.setSize(dataset.getSize(iDim));
                        }
                    }
                }
                interp.setResult(peakList.fileName);
                break;

            case OPT_SCALE:
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv, "listName ? scale ?");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null) throw new TclException(interp, "Couldn't find peaklist " + argv[2].toString());
                // A fourth word replaces the list's scale; the result is always the current scale
                // afterwards.
                if (argv.length == 4) {
                    double scale = TclDouble.get(interp, argv[3]);
                    peakList.scale = scale;
                }
                interp.setResult(peakList.scale);
                break;

            case OPT_DIM:
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName ? dim ...?");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null)
                    throw new TclException(interp, "Peaklist " +
                            argv[2].toString() + " doesn't exist");
                // Same set-then-report pattern as sw, storing for each list dimension the integer
                // dataset dimension it corresponds to.
                if (argv.length == (3 + peakList.nDim)) {
                    for (int i = 3; i < argv.length; i++) {
                        peakList.getSpectralDim(i - 3).setDataDim(TclInteger.get(interp, argv[i]));
                    }
                }
                list = TclList.newInstance();
                for (int i = 0; i < peakList.nDim; i++) {
                    TclList.append(interp, list, TclInteger.newInstance(peakList.getSpectralDim(i).getDataDim()));
                }
                interp.setResult(list);
                break;

            case OPT_WRITE:
                if ((argv.length != 4) && (argv.length != 5)) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "? -xml | -star ? listName  channel ");
                }
                peakList = null;
                String chanName = null;
                int mode = 0;
                // With five words the third is a format flag: "-xml" selects XML, and "-star" or
                // any other word leaves mode 0, the writePeaks output. With four words no flag is
                // present, so the list name and channel shift one position left.
                if (argv.length == 5) {
                    if (argv[2].toString().equals("-xml")) mode = 1;
                    else if (argv[2].toString().equals("-star")) mode = 0;
                    peakList = PeakList.get(argv[3].toString());
                    chanName = argv[4].toString();
                } else {
                    peakList = PeakList.get(argv[2].toString());
                    chanName = argv[3].toString();
                }
                if (peakList == null)
                    throw new TclException(interp, "nv_peak write: peakList doesn't exist");
                if (mode == 0) {
                    peakList.writePeaks(interp, chanName);
                } else {
                    peakList.writePeaksToXML(interp, chanName);
                }

                break;
            case OPT_IDLAST:
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "listName");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null)
                    throw new TclException(interp, "Couldn't find peaklist " +
                            argv[2].toString());
                // idLast is read from the list as stored; this case never changes it.
                interp.setResult(peakList.idLast);
                break;
            case OPT_IDNUM:
                if ((argv.length < 3) || (argv.length > 4)) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName.peakNum ? idnum ?");
                }
                // Unlike most cases this uses getAPeak2, which takes only the specifier string and
                // no interpreter.
                peak = PeakList.getAPeak2(argv[2].toString());
                if (peak == null)
                    throw new TclException(interp, "Couldn't find peak " +
                            argv[2].toString());
                // After a new id number is assigned, the list's index is cleared. The result is
                // the id read back from the peak.
                if (argv.length == 4) {
                    int idNum = TclInteger.get(interp, argv[3]);
                    peak.setIdNum(idNum);
                    peak.peakList.clearIndex();
                }
                interp.setResult(peak.getIdNum());
                break;
            case OPT_REF:
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName ? ref ...?");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null)
                    throw new TclException(interp, "Peaklist " +
                            argv[2].toString() + " doesn't exist");
                if (argv.length == (3 + peakList.nDim)) {
                    for (int i = 3; i < argv.length; i++) {
                        // Same set-then-report pattern as sw, for the reference value of each
                        // dimension.
                        peakList.getSpectralDim(i - 3).setRef(TclDouble.get(interp, argv[i]));
                    }
                }
                list = TclList.newInstance();
                for (int i = 0; i < peakList.nDim; i++) {
                    TclList.append(interp, list, TclDouble.newInstance(peakList.getSpectralDim(i).getRef()));
                }
                interp.setResult(list);
                break;
            case OPT_WRITEXML:
                if (argv.length != 4) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName  channel ");
                }
                peakList = PeakList.get(argv[2].toString());
                // A missing list is silently ignored here, unlike "write", which raises an error.
                if (peakList != null)
                    peakList.writePeaksToXML(interp, argv[3].toString());
                break;
            case OPT_REMOVE:
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null) throw new TclException(interp,
                        "nv_peak remove: peakList \"" + argv[2].toString() +
                                "\" doesn't exist");
                // Removing a whole list by name, the same call delete uses for an undotted
                // specifier.
                PeakList.remove(argv[2].toString());
                break;
            case OPT_INREGION:
                if (argv.length != 5) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName \"ppm1b ?ppm2b?\"  \"ppm1e ?ppm2e...?\"");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null)
                    throw new TclException(interp, "Couldn't find peakList " +
                            argv[2].toString());
                int nDims = peakList.nDim;
                TclObject[] startValues = TclList.getElements(interp, argv[3]);
                TclObject[] endValues = TclList.getElements(interp, argv[4]);
                // Both the start and end lists must have one value per list dimension; shorter or
                // longer lists are rejected before any parsing.
                if (endValues.length != nDims)
                    throw new TclException(interp, "regions length must equal " +
                            nDims);
                if (startValues.length != nDims)
                    throw new TclException(interp, "regions length must equal " +
                            nDims);
                double[][] limits = new double[nDims][2];
                for (int iDim2 = 0; iDim2 < nDims; iDim2++) {
                    limits[iDim2][0] = TclDouble.get(interp, startValues[iDim2]);
                    limits[iDim2][1] = TclDouble.get(interp, endValues[iDim2]);
                }
                // Dimension i of the limits is searched in list dimension i, an identity mapping.
                int [] dim = new int[nDims];
                for (int i = 0; i < nDims; i++) {
                    dim[i] = i;
                }
                peaks = peakList.locatePeaks(limits, dim);
                list = TclList.newInstance();
                for (int i = 0; i < peaks.size(); i++) {
                    peak = (Peak) peaks.elementAt(i);
                    // This case reports id numbers as integers, not peak names as the closest,
                    // nearest and inbox searches do, and it includes peaks of any status.
                    TclList.append(interp, list, TclInteger.newInstance(peak.getIdNum()));

                }
                interp.setResult(list);
                break;
            case OPT_CLOSEST:
            case OPT_NEAREST:
            case OPT_INBOX:
            case OPT_DELREGION:
            case OPT_UNDELREGION:
                // These five subcommands share one search: find peaks inside limits and then
                // either report their names or change their status. cl stays null unless the
                // display helper class can be loaded.
                Class cl = null;
                ArrayList<PeakList> searchLists = new ArrayList<PeakList>();
                // Outside 2 to 8 words the else branch at the end raises a usage error.
                if (argv.length >= 2 && argv.length <= 8) {
                    if (argv.length > 2) {
                        // With a list name only that list is searched. An unknown name leaves
                        // peakList null and fails the check below.
                        peakList = PeakList.get(argv[2].toString());
                        searchLists.add(peakList);
                    } else {
                        // without a list name, use the active peak lists of the spectrum display, if available
                        try {
                            // Without a list name, the lists come from the display helper's
                            // getActivePeakLists, called by reflection on a new instance. If the
                            // class, the method, instantiation or the call fails, the exception is
                            // ignored, searchLists stays empty, and the command ends with
                            // "Couldn't find a peakList".
                            cl = Class.forName("com.eltalix.datachord.spectra.SpectrumTools");
                        } catch (ClassNotFoundException cnfE) {
                            peakList = null;
                        }
                        if (cl != null) {
                            Method method = null;
                            Class[] classArgs = new Class[0];
                            try {
                                method = cl.getMethod("getActivePeakLists", classArgs);
                            } catch (NoSuchMethodException nsme) {
                            }
                            if (method != null) {
                                try {
                                    Object[] objects = null;
                                    searchLists = (ArrayList<PeakList>) method.invoke(cl.newInstance(), objects);
                                } catch (InstantiationException | IllegalAccessException | InvocationTargetException ee) {
                                }
                            }
                            // The first active list supplies nDim for the dimension array below,
                            // but every active list is searched later.
                            if (searchLists.size() > 0) {
                                peakList = searchLists.get(0);
                            }
                        }
                    }
                    if (peakList == null)
                        throw new TclException(interp, "Couldn't find a peakList");

                    limits = null;
                    double[][] maxLimits = null;
                    // dim is sized from the first searched list and, for explicit limits, filled
                    // with 0, 1, 2 and so on.
                    dim = new int[peakList.nDim];
                    // With no limit arguments, meaning only an optional list name, the limits come
                    // from the display. closest and nearest ask for them in box mode by passing
                    // true, and the other three pass false.
                    if (argv.length < 4) {
                        boolean boxMode = false;
                        if ((opt == OPT_CLOSEST) || (opt == OPT_NEAREST)) {
                            boxMode = true;
                        }
                        if (cl == null) {
                            try {
                                cl = Class.forName("com.eltalix.datachord.spectra.SpectrumTools");
                            } catch (ClassNotFoundException cnfE) {
                            }
                        }
                        // Without the display helper class there is no way to get limits, so
                        // explicit limits are demanded.
                        if (cl == null) throw new TclNumArgsException(interp, 3, argv, "limits:X limits:Y");
                        Method methodLim = null;
                        Method methodDim = null;
                        try {
                            Class[] classArgs = new Class[2];
                            classArgs[0] = Interp.class;
                            classArgs[1] = Boolean.class;
                            // The two reflective lookups sit in one try block; if either method is
                            // missing, both references are not set, and limits stay null.
                            methodLim = cl.getMethod("getCurrentLimits", classArgs);
                            Class[] classArgsDim = new Class[0];
                            methodDim = cl.getMethod("getCurrentDims", classArgsDim);
                        } catch (NoSuchMethodException nsme) {
                        }
                        if (methodLim != null && methodDim != null) {
                            try {
                                Object[] objects = new Object[2];
                                objects[0] = interp;
                                objects[1] = boxMode;
                                // each row holds the current limits followed by the maximum limits
                                double[][] climits = (double[][]) methodLim.invoke(cl.newInstance(), objects);
                                // For example, a row {8.5, 7.5, 10.0, 6.0} gives current limits
                                // 8.5 to 7.5 and maximum limits 10.0 to 6.0. Each row must have at
                                // least four values.
                                limits = new double[climits.length][2];
                                maxLimits = new double[climits.length][2];
                                for (int iLim = 0; iLim < climits.length; iLim++) {
                                    limits[iLim][0] = climits[iLim][0];
                                    limits[iLim][1] = climits[iLim][1];
                                    maxLimits[iLim][0] = climits[iLim][2];
                                    maxLimits[iLim][1] = climits[iLim][3];
                                }
                                Object[] dimObjects = null;
                                // The display also supplies which list dimension each limit row
                                // applies to. Any reflective failure is ignored and leaves limits
                                // null or dim in its earlier state.
                                dim = (int[]) methodDim.invoke(cl.newInstance(), dimObjects);
                            } catch (InstantiationException ie) {
                            } catch (IllegalAccessException iae) {
                            } catch (InvocationTargetException ite) {
                            }
                        }
                    } else {
                        // Each limit argument is a Tcl list of one or two numbers for one
                        // dimension. For example "{8.0 8.5}" gives a range and "{8.2}" gives 8.2
                        // to 8.2. maxLimits stays null in this branch.
                        int limDim = argv.length - 3;
                        if (limDim > peakList.nDim) limDim = peakList.nDim;
                        limits = new double[limDim][2];
                        for (int i = 0; i < (argv.length - 3); i++) {
                            // An empty list leaves the starting values 1.0e6 and -1.0e6, a range
                            // whose start lies above its end.
                            limits[i][0] = 1.0e6;
                            limits[i][1] = -1.0e6;
                            dim[i] = i;
                            TclObject[] limArgs = TclList.getElements(interp, argv[3 + i]);
                            if (limArgs.length > 0) {
                                limits[i][0] = TclDouble.get(interp, limArgs[0]);
                                limits[i][1] = limits[i][0];
                                if (limArgs.length == 2) {
                                    limits[i][1] = TclDouble.get(interp, limArgs[1]);
                                }
                            }
                        }
                    }
                    // Reached when the display path could not supply limits.
                    if (limits == null) {
                        throw new TclException(interp, "limits:X limits:Y");
                    }

                    list = TclList.newInstance();
                    for (int iPeakList = 0; iPeakList < searchLists.size(); iPeakList++) {
                        peakList = searchLists.get(iPeakList);
                        // Each searched list uses the same limits, dimension mapping and optional
                        // maximum limits.
                        peaks = peakList.locatePeaks(limits, dim, maxLimits);
                        int nPeaks = 0;
                        // delregion and undelregion set status -1 or 0 on every peak found and
                        // leave the result as an empty list.
                        if (opt == OPT_DELREGION) {
                            for (int i = 0; i < peaks.size(); i++) {
                                ((Peak) peaks.elementAt(i)).setStatus(-1);
                            }
                        } else if (opt == OPT_UNDELREGION) {
                            for (int i = 0; i < peaks.size(); i++) {
                                ((Peak) peaks.elementAt(i)).setStatus(0);
                            }
                        } else {
                            // closest, nearest and inbox report names of peaks with status >= 0,
                            // so deleted peaks are skipped. closest stops at the first such peak
                            // of each list, giving at most one name per list searched.
                            nPeaks = peaks.size();
                            for (int i = 0; i < nPeaks; i++) {
                                peak = (Peak) peaks.elementAt(i);
                                if (peak.getStatus() >= 0) {
                                    TclList.append(interp, list, TclString.newInstance(peak.getName()));
                                    if (opt == OPT_CLOSEST) break;
                                }
                            }
                        }
                    }
                    interp.setResult(list);
                } else {
                    throw new TclNumArgsException(interp, 2, argv, "listName ppm1List ppm2List .. ");
                }
                break;

            case OPT_DISPLAY:
            case OPT_SHOW:
                // display and show are accepted and do nothing, leaving the result unchanged.
                break;

            case OPT_SORT:
                if ((argv.length < 3) || (argv.length > 5)) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null)
                    throw new TclException(interp, "Couldn't find peaklist " +
                            argv[2].toString());
                // Sorting defaults to dimension 0 with ascending false. An optional fourth word
                // gives the dimension and an optional fifth a Tcl boolean for ascending.
                iDim = 0;
                if (argv.length > 3) iDim = TclInteger.get(interp, argv[3]);
                boolean ascending = false;
                if (argv.length > 4) ascending = TclBoolean.get(interp, argv[4]);
                peakList.sortPeaks(iDim, ascending);
                break;
            case OPT_RENUMBER:
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "listName");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null)
                    throw new TclException(interp, "Couldn't find peaklist " +
                            argv[2].toString());
                // reNumber is applied to the whole list and nothing is returned.
                peakList.reNumber();
                break;

            case OPT_PRECISION:
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "listName ? precision ...?");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null)
                    throw new TclException(interp, "Peaklist " +
                            argv[2].toString() + " doesn't exist");
                // Same set-then-report pattern as sw, with integer precision values per dimension.
                if (argv.length == (3 + peakList.nDim)) {
                    for (int i = 3; i < argv.length; i++) {
                        peakList.getSpectralDim(i - 3).setPrecision(TclInteger.get(interp, argv[i]));
                    }
                }
                list = TclList.newInstance();
                for (int i = 0; i < peakList.nDim; i++) {
                    TclList.append(interp, list, TclInteger.newInstance(peakList.getSpectralDim(i).getPrecision()));
                }
                interp.setResult(list);
                break;

            case OPT_MAPLINK:
                if (argv.length < 4) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "-wn min max ?-wn min max...? peakList");
                }
                // mapLinkPeaks parses the -wn windows and the list name from the full argv itself.
                PeakList.mapLinkPeaks(interp, argv);
                break;

            case OPT_JFIT:
                if (argv.length < 4) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "dataset ?-range r1 r2? peak1 ? peak2 peak3 ...?");
                }
                theFile = Dataset.getFile(argv[2].toString());
                if (theFile == null) {
                    throw new TclException(interp, argv[0] + " " + argv[1] +
                            ": Can't find dataset " + argv[2]);
                }
                i1 = 0;
                i2 = theFile.getSize(0) - 1;
                start = 3;
                // jfit adds fit-mode flags to the option scan used by fit. The default mode is
                // FIT_ALL, the last flag given wins, and range and row handling are the same as
                // for fit.
                int fitMode = FIT_ALL;
                rows = new int[theFile.nDim];
                for (int j = 0; j < rows.length; j++) {
                    rows[j] = 0;
                }
                for (int j = start; j < argv.length; j++) {
                    // The order of tests matters: "-range" and "-rms" must be checked before the
                    // general "-r" prefix, since both start with "-r". Otherwise "-rms" would be
                    // parsed as a row option and fail on the number after "-r". Prefix matching
                    // also means "-amplitude" selects FIT_AMPLITUDES.
                    if (argv[j].toString().equals("-range")) {
                        if ((j + 3) >= argv.length) {
                            throw new TclNumArgsException(interp, 2, argv,
                                    "dataset ?-range r1 r2? peak1 ? peak2 peak3 ...?");
                        }
                        double r1 = TclDouble.get(interp, argv[j + 1]);
                        double r2 = TclDouble.get(interp, argv[j + 2]);
                        i1 = theFile.ppmToPoint(0, r1);
                        i2 = theFile.ppmToPoint(0, r2);
                        j += 2;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-amp")) {
                        fitMode = FIT_AMPLITUDES;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-lwamp")) {
                        fitMode = FIT_LW_AMPLITUDES;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-rms")) {
                        fitMode = FIT_RMS;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-r")) {
                        if ((j + 2) >= argv.length) {
                            throw new TclNumArgsException(interp, 2, argv,
                                    "dataset ?-range r1 r2? peak1 ? peak2 peak3 ...?");
                        }
                        // The digits after "-r" give the 1-based dimension; for example "-r3 2"
                        // stores row 1 in rows[2].
                        int rowDim = Integer.parseInt(argv[j].toString().substring(2));
                        rowDim--;
                        int row = TclInteger.get(interp, argv[j + 1]);
                        row--;
                        rows[rowDim] = row;
                        j++;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-maxdev")) {
                        fitMode = FIT_MAX_DEV;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-")) {
                        start = j + 1;
                    } else {
                        start = j;
                        break;
                    }
                }
                // The fitter is built with the dataset and chosen mode and must be set up from the
                // peak arguments at start before doJFit runs over points i1 to i2 with the chosen
                // rows.
                PeakFitter peakFitter = new PeakFitter(theFile, false, fitMode);
                peakFitter.setup(interp, argv, start);
                peakFitter.doJFit(interp, i1, i2, rows, true);
                break;
            case OPT_BJFIT:
                if (argv.length < 4) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "dataset ?-range r1 r2? peak1 ? peak2 peak3 ...?");
                }
                theFile = Dataset.getFile(argv[2].toString());
                if (theFile == null) {
                    throw new TclException(interp, argv[0] + " " + argv[1] +
                            ": Can't find dataset " + argv[2]);
                }
                i1 = 0;
                i2 = theFile.getSize(0) - 1;
                start = 3;
                // bjfit parses exactly the same options as jfit and differs only in handing the
                // results to PeakList.jfit instead of a PeakFitter.
                fitMode = FIT_ALL;
                rows = new int[theFile.nDim];
                for (int j = 0; j < rows.length; j++) {
                    rows[j] = 0;
                }
                for (int j = start; j < argv.length; j++) {
                    if (argv[j].toString().equals("-range")) {
                        if ((j + 3) >= argv.length) {
                            throw new TclNumArgsException(interp, 2, argv,
                                    "dataset ?-range r1 r2? peak1 ? peak2 peak3 ...?");
                        }
                        double r1 = TclDouble.get(interp, argv[j + 1]);
                        double r2 = TclDouble.get(interp, argv[j + 2]);
                        i1 = theFile.ppmToPoint(0, r1);
                        i2 = theFile.ppmToPoint(0, r2);
                        j += 2;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-amp")) {
                        fitMode = FIT_AMPLITUDES;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-lwamp")) {
                        fitMode = FIT_LW_AMPLITUDES;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-rms")) {
                        fitMode = FIT_RMS;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-r")) {
                        if ((j + 2) >= argv.length) {
                            throw new TclNumArgsException(interp, 2, argv,
                                    "dataset ?-range r1 r2? peak1 ? peak2 peak3 ...?");
                        }
                        int rowDim = Integer.parseInt(argv[j].toString().substring(2));
                        rowDim--;
                        int row = TclInteger.get(interp, argv[j + 1]);
                        row--;
                        rows[rowDim] = row;
                        j++;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-maxdev")) {
                        fitMode = FIT_MAX_DEV;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-")) {
                        start = j + 1;
                    } else {
                        start = j;
                        break;
                    }
                }
                // The two boolean arguments are passed as true and false, with the chosen fit mode
                // last.
                PeakList.jfit(interp, theFile, argv, start, i1, i2, rows, true, false, fitMode);
                break;
            case OPT_MULTIPLET:
                if (argv.length < 4) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "subCommand peakListName dimName args...");
                }
                String subCommand = argv[2].toString();
                // Multiplet subcommands: "n" counts the multiplets of a list, "root" names the
                // root peak dimension of one multiplet, and "dump" prints every multiplet's size
                // and peak dimension names to standard output. Any other word does nothing and
                // leaves the result unchanged.
                if (subCommand.equals("n")) {
                    peakList = PeakList.get(argv[3].toString());
                    int nM = peakList.countMultiplets();
                    interp.setResult(nM);
                } else if (subCommand.equals("root")) {
                    String mSpec = argv[3].toString();
                    // A multiplet specifier must end in 'm'; anything else is rejected before
                    // lookup. A specifier that is not found gives an empty result instead of an
                    // error.
                    if (mSpec.charAt(mSpec.length() - 1) != 'm') {
                        throw new TclException(interp, "Multiplier specifier \"" + mSpec + "\" not valid");
                    }
                    multiplet = PeakList.getAMultiplet(interp, mSpec);
                    if (multiplet != null) {
                        PeakDim rootPeakDim = multiplet.myPeakDim;
                        interp.setResult(rootPeakDim.getName());
                    } else {
                        interp.resetResult();
                    }
                } else if (subCommand.equals("dump")) {
                    peakList = PeakList.get(argv[3].toString());
                    ArrayList<Multiplet> multiplets = peakList.getMultiplets();
                    for (Multiplet m : multiplets) {
                        // dump prints to standard output, not to the interpreter, so the Tcl
                        // result is untouched.
                        System.out.println(m.peakDims.size());
                        Set<PeakDim> multipletPeakDims = m.getPeakDims();
                        for (PeakDim p : multipletPeakDims) {
                            System.out.println(p.getName());
                        }
                    }
                }
                break;
            case OPT_MELEM:
                if ((argv.length != 4) && (argv.length != 5)) {
                    throw new TclNumArgsException(interp, 2, argv, "" +
                            "fieldSpecifier multipletSpecifier ? value ?");
                }
                // Works like elem, but resolves a multiplet specifier and calls the multiplet's
                // getElem.
                multiplet = PeakList.getAMultiplet(interp, argv[3].toString());
                if (multiplet == null)
                    throw new TclException(interp, "Couldn't find peak " +
                            argv[3].toString());
                if (argv.length == 4)
                    multiplet.getElem(interp, argv[2].toString(), null);
                else
                    multiplet.getElem(interp, argv[2].toString(), argv[4]);
                break;
            case OPT_PKCOUPLE:
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "peakSpecifier1 ? peakSpecifier2 ...?");
                }
                // Mirrors link: the first dimension is coupled to each later one in turn, and the
                // result names every dimension now coupled to the first. It is read from a Set, so
                // the order is whatever that set gives.
                peakDim = PeakList.getPeakDimObject(interp, argv[2].toString());
                if (peakDim == null) throw new TclException(interp, "Couldn't find peak dim " + argv[2].toString());
                if (argv.length > 3) {
                    for (int j = 3; j < argv.length; j++) {
                        PeakDim peakDim2 = PeakList.getPeakDimObject(interp, argv[j].toString());
                        if (peakDim2 == null) throw new TclException(interp, "Couldn't find peak dim " + argv[j].toString());
                        PeakList.couplePeakDims(peakDim, peakDim2);
                    }
                }
                list = TclList.newInstance();
                Set<PeakDim> coupledPeakDims = peakDim.getCoupledPeakDims();
                for (PeakDim pDim : coupledPeakDims) {
                    TclList.append(interp, list, TclString.newInstance(pDim.getName()));
                }
                interp.setResult(list);
                break;
            case OPT_SAMPLE:
                if ((argv.length != 4) && (argv.length != 5)) {
                    throw new TclNumArgsException(interp, 2, argv, "condition|name listName");
                }
                peakList = PeakList.get(argv[3].toString());
                if (peakList == null) {
                    throw new TclException(interp,
                            "nv_peak sample: peakList \"" +
                                    argv[3].toString() + "\" doesn't exist");
                }
                // The selector is matched by prefix, so "conditions" or "named" also work. A fifth
                // word sets the label before it is reported, and an unknown selector just resets
                // the result.
                if (argv[2].toString().startsWith("condition")) {
                    if (argv.length == 5) {
                        peakList.setSampleConditionLabel(argv[4].toString());
                    }
                    interp.setResult(peakList.getSampleConditionLabel());
                } else if (argv[2].toString().startsWith("name")) {
                    if (argv.length == 5) {
                        peakList.setSampleLabel(argv[4].toString());
                    }
                    interp.setResult(peakList.getSampleLabel());
                } else {
                    interp.resetResult();
                }
                break;
            case OPT_CHANGED:
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 2, argv, "peakList ?clear?");
                }
                PeakList checkList;
                // "*" applies to all lists: an optional "clear" resets every changed flag, and the
                // result is whether any list is still marked changed. Otherwise the same is done
                // for one named list.
                if (argv[2].toString().equals("*")) {
                    if ((argv.length == 4) && (argv[3].toString().equals("clear"))) {
                        PeakList.clearAllChanged();
                    }
                    interp.setResult(PeakList.isAnyChanged());
                } else {
                    checkList = PeakList.get(argv[2].toString());
                    if (checkList == null) {
                        throw new TclException(interp,
                                "peakList " + argv[2].toString() + " doesn't exist");
                    }
                    if ((argv.length == 4) && (argv[3].toString().equals("clear"))) {
                        checkList.clearChanged();
                    }
                    interp.setResult(checkList.isChanged());
                }
                break;

            case OPT_NDFIT:
                if (argv.length < 4) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "dataset ?-range r1 r2? peak1 ? peak2 peak3 ...?");
                }
                theFile = Dataset.getFile(argv[2].toString());
                if (theFile == null) {
                    throw new TclException(interp, argv[0] + " " + argv[1] +
                            ": Can't find dataset " + argv[2]);
                }
                i1 = 0;
                i2 = theFile.getSize(0) - 1;
                start = 3;
                fitMode = FIT_ALL;
                // ndfit adds three settings to the jfit options. updatePeaks starts true and
                // "-list" turns it off; delays stays null unless "-de" gives a list; multiplier
                // defaults to 0.685 unless "-mul" gives one.
                boolean updatePeaks = true;
                double[] delays = null;
                rows = new int[theFile.nDim];
                for (int j = 0; j < rows.length; j++) {
                    rows[j] = 0;
                }
                double multiplier = 0.685;
                for (int j = start; j < argv.length; j++) {
                    if (argv[j].toString().equals("-range")) {
                        if ((j + 3) >= argv.length) {
                            throw new TclNumArgsException(interp, 2, argv,
                                    "dataset ?-range r1 r2? peak1 ? peak2 peak3 ...?");
                        }
                        double r1 = TclDouble.get(interp, argv[j + 1]);
                        double r2 = TclDouble.get(interp, argv[j + 2]);
                        i1 = theFile.ppmToPoint(0, r1);
                        i2 = theFile.ppmToPoint(0, r2);
                        j += 2;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-de")) {
                        if ((j + 2) >= argv.length) {
                            throw new TclNumArgsException(interp, 2, argv,
                                    "dataset ?-range r1 r2? peak1 ? peak2 peak3 ...?");
                        }
                        TclObject[] delayValues = TclList.getElements(interp, argv[j + 1]);
                        delays = new double[delayValues.length];
                        int iDelay = 0;
                        for (TclObject delayValue : delayValues) {
                            delays[iDelay++] = TclDouble.get(interp, delayValue);
                        }
                        j++;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-list")) {
                        updatePeaks = false;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-amp")) {
                        fitMode = FIT_AMPLITUDES;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-lwamp")) {
                        fitMode = FIT_LW_AMPLITUDES;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-rms")) {
                        fitMode = FIT_RMS;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-r")) {
                        if ((j + 2) >= argv.length) {
                            throw new TclNumArgsException(interp, 2, argv,
                                    "dataset ?-range r1 r2? peak1 ? peak2 peak3 ...?");
                        }
                        int rowDim = Integer.parseInt(argv[j].toString().substring(2));
                        rowDim--;
                        int row = TclInteger.get(interp, argv[j + 1]);
                        row--;
                        rows[rowDim] = row;
                        j++;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-mul")) {
                        // Unlike the other valued options, "-mul" only checks that its value
                        // exists, not that a peak follows.
                        if ((j + 1) >= argv.length) {
                            throw new TclNumArgsException(interp, 2, argv,
                                    "dataset ?-range r1 r2? peak1 ? peak2 peak3 ...?");
                        }
                        multiplier = TclDouble.get(interp, argv[j + 1]);
                        j++;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-maxdev")) {
                        fitMode = FIT_MAX_DEV;
                        start = j + 1;
                    } else if (argv[j].toString().startsWith("-")) {
                        start = j + 1;
                    } else {
                        start = j;
                        break;
                    }
                }
                // All parsed settings go to PeakList.peakFit together; the point range i1 and i2
                // is parsed here but not passed.
                PeakList.peakFit(interp, theFile, argv, start, rows, true, fitMode, updatePeaks, delays, multiplier);
                break;

            case OPT_OVERLAPS:
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "listName");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null) {
                    throw new TclException(interp, "Peaklist " +
                            argv[2].toString() + " doesn't exist");
                }
                list = TclList.newInstance();
                TclObject pList;
                // Each overlapping group becomes a nested Tcl list of peak names, so the result is
                // a list of lists, one per set returned by getOverlappingPeaks.
                Set<Set<Peak>> overlaps = peakList.getOverlappingPeaks();
                for (Set<Peak> peakSet : overlaps) {
                    pList = TclList.newInstance();
                    for (Peak p : peakSet) {
                        TclList.append(interp, pList, TclString.newInstance(p.getName()));
                    }
                    TclList.append(interp, list, pList);
                }
                interp.setResult(list);
                break;
            case OPT_COPY:
                if ((argv.length < 3) || (argv.length > 5)) {
                    throw new TclNumArgsException(interp, 2, argv, "peakSpecifier|peakList newName ?allLinks?");
                }
                peakString = argv[2].toString();
                // check for '.' which means peakSpecifier instead of peakList
                if (peakString.indexOf('.') == -1) {
                    // Copying a whole list needs a new name that is not yet used and takes an
                    // optional Tcl boolean for keeping all links, default false. The new name
                    // becomes the result.
                    if (argv.length < 4) {
                        throw new TclNumArgsException(interp, 2, argv, "peakList newName ?allLinks?");
                    }
                    boolean keepAllLinks = false;
                    peakList = PeakList.get(peakString);
                    if (peakList == null)
                        throw new TclException(interp, "Couldn't find peaklist " + peakString);
                    String newName = argv[3].toString();
                    if (argv.length == 5) {
                        keepAllLinks = TclBoolean.get(interp, argv[4]);
                    }
                    PeakList testPeakList = PeakList.get(newName);
                    if (testPeakList != null) {
                        throw new TclException(interp, "New name already exists " + newName);
                    }
                    // The third argument false marks this as a plain copy; merge calls the same
                    // method with true.
                    peakList.copy(newName, keepAllLinks, false);
                    interp.setResult(newName);
                } else {
                    // A dotted specifier copies one peak and takes no other arguments; the new
                    // peak's id number becomes the result.
                    if ((argv.length != 3)) {
                        throw new TclNumArgsException(interp, 2, argv, "peakSpecifier");
                    }
                    peak = PeakList.getAPeak(interp, peakString, null);
                    if (peak == null) throw new TclException(interp, "Couldn't find peak " + peakString);
                    Peak newPeak = peak.copy(peakList);
                    interp.setResult(newPeak.getIdNum());
                }
                break;
            case OPT_PATH:
                if ((argv.length < 7)) {
                    throw new TclNumArgsException(interp, 2, argv, "mode peakLists concentrations binderconcs weights ?startPeak radius?");
                }
                // Arguments are the mode, then four Tcl lists: list names, concentrations, binder
                // concentrations and weights. Each numeric list is parsed into an array of its own
                // length.
                String pathMode = argv[2].toString();
                ArrayList<String> peakListNames = new ArrayList<String>();
                TclObject[] peakListArgs = TclList.getElements(interp, argv[3]);
                TclObject[] concArgs = TclList.getElements(interp, argv[4]);
                TclObject[] bconcArgs = TclList.getElements(interp, argv[5]);
                TclObject[] weightArgs = TclList.getElements(interp, argv[6]);

                for (TclObject arg : peakListArgs) {
                    peakListNames.add(arg.toString());
                }
                double[] concentrations = new double[concArgs.length];
                int iArg = 0;
                for (TclObject arg : concArgs) {
                    concentrations[iArg++] = TclDouble.get(interp, arg);
                }
                double[] bconcentrations = new double[bconcArgs.length];
                iArg = 0;
                for (TclObject arg : bconcArgs) {
                    bconcentrations[iArg++] = TclDouble.get(interp, arg);
                }
                double[] weights = new double[weightArgs.length];
                iArg = 0;
                for (TclObject arg : weightArgs) {
                    weights[iArg++] = TclDouble.get(interp, arg);
                }

                // The PeakPath is built from all four arrays before the mode is checked, so both
                // modes use the same setup.
                PeakPath peakPath = new PeakPath(peakListNames, concentrations, bconcentrations, weights);
                if (pathMode.equals("filter")) {
                    // "filter" runs filterLists and leaves the result unchanged.
                    peakPath.filterLists();
                } else if (pathMode.equals("scan")) {
                    // "scan" reads a start peak name, radius, tolerance multiplier and middle list
                    // index from positions 7 to 10, and an optional last peak name at 11, which
                    // defaults to "". The best path found becomes a list of peak names.
                    String startPeakName = argv[7].toString();
                    double radius = TclDouble.get(interp, argv[8]);
                    double tolMul = TclDouble.get(interp, argv[9]);
                    int midListIndex = TclInteger.get(interp, argv[10]);
                    String lastPeakName = "";
                    if (argv.length == 12) {
                        lastPeakName = argv[11].toString();
                    }
                    ArrayList<Peak> bestPath = peakPath.scan(startPeakName, radius, tolMul, midListIndex, lastPeakName);
                    TclObject result = TclList.newInstance();
                    for (Peak bestPeak : bestPath) {
                        TclList.append(interp, result, TclString.newInstance(bestPeak.getName()));

                    }
                    interp.setResult(result);
                } else {
                    throw new TclException(interp, "Unknown mode \"" + pathMode + "\"");
                }
                break;
            case OPT_MERGE:
                // Exactly two list names are required, and unlike copy the target list must
                // already exist.
                if ((argv.length < 4) || (argv.length > 4)) {
                    throw new TclNumArgsException(interp, 2, argv, "fromList toList");
                }
                peakString = argv[2].toString();
                peakList = PeakList.get(peakString);
                if (peakList == null)
                    throw new TclException(interp, "Couldn't find peaklist " + peakString);
                String newName = argv[3].toString();
                PeakList testPeakList = PeakList.get(newName);
                if (testPeakList == null) {
                    throw new TclException(interp, "Couldn't find peaklist " + newName);
                }
                // Merging reuses copy with keepAllLinks false and the final flag true; the target
                // name becomes the result.
                peakList.copy(newName, false, true);
                interp.setResult(newName);
                break;
            case OPT_SYMFILTER:
                if (argv.length != 4) {
                    throw new TclNumArgsException(interp, 2, argv, "listName");
                }
                peakList = PeakList.get(argv[2].toString());
                if (peakList == null)
                    throw new TclException(interp, "Couldn't find peaklist " +
                            argv[2].toString());
                // argv[3] is the tolerance, and the symmetry check always compares list dimensions
                // 0 and 1.
                double tolerance = TclDouble.get(interp, argv[3]);
                peakList.checkForSymmetry(0, 1, tolerance);
                break;
            case OPT_UPDATECOUPLINGS:
                if (argv.length < 4 || argv.length > 5) {
                    throw new TclNumArgsException(interp, 2, argv, "start|adjust peakSpecifier");
                }
                peak = PeakList.getAPeak(interp, argv[3].toString(), null);
                if (peak == null)
                    throw new TclException(interp, "Couldn't find peak " + argv[3].toString());

                // "start" records the coupling state of the peak's dimension 0 in cUpdate. Any
                // other word adjusts and needs argv[4], the shift delta.
                if (argv[2].toString().equals("start")) {
                    cUpdate = peak.startUpdateCouplings(0);
                } else {
                    // Without an earlier start, cUpdate is null and the adjust does nothing.
                    if (cUpdate != null) {
                        double delta = TclDouble.get(interp, argv[4]);
                        double sf = peak.peakList.getSpectralDim(0).getSf();
                        // The new value moves from the recorded value by twice delta times
                        // dimension 0's sf, signed by the recorded direction. For example,
                        // origValue 7.0, delta 0.001, sf 600 and direction 1 give 7.0 - 0.001 *
                        // 600 * 1 * 2 = 5.8.
                        double value = cUpdate.origValue - delta * sf * cUpdate.direction * 2;
                        peak.updateCouplings(0,cUpdate.iCoupling,value);
                    }
                }
                break;
            case OPT_CHANGELISTENER:
                if (argv.length != 5) {
                    throw new TclNumArgsException(interp, 2, argv, "register|unregister listName procedure");
                }
                // Unregistering is handled entirely by PeakList and ends the case early. Any other
                // first word, not only "register", falls through to registration.
                if (argv[2].toString().equals("unregister")) {
                    PeakList.unregisterTclListener(interp, argv[3].toString(), argv[4].toString());
                    break;
                }
                // The listener wraps the interpreter and the procedure name given last. "*"
                // registers it for every list; otherwise the named list must exist.
                PeakTclListener peakTclListener = new PeakTclListener(interp, argv[4].toString());
                if (argv[3].toString().equals("*")) {
                    PeakList.registerGlobalListener(peakTclListener);
                } else {
                    peakList = PeakList.get(argv[3].toString());
                    if (peakList == null) {
                        throw new TclException(interp,
                                "nv_peak listener: peakList \"" +
                                        argv[3].toString() + "\" doesn't exist");
                    }
                    peakList.registerListener(peakTclListener);
                }
                break;
            default:
                // Reached only for an index that has no case above, since unknown words already
                // fail in TclIndex.get.
                throw new TclException(interp, "Invalid option \"" + argv[1].toString() + "\"");
        }
        return;
    }
}
