/*
 * Groups peaks from several peak lists around reference peaks and matches neighbouring groups
 * ("clusters") whose atom shifts agree, all driven from Tcl subcommands. A cluster's members are
 * the peaks linked to a reference peak along the reference dimension, and each member list
 * contributes one match dimension whose label (a residue part such as "i" or "i-1", a dot, then
 * comma-joined atom names with optional braced qualifiers) and chemical shift are compared.
 * PeakCluster.overlap pairs the "i" members of one cluster with the "i-1" members of another
 * within tolerance, groups the pairs into PeakMatcher2 objects, and tries atom assignments that
 * BioPPMScoreCmd scores. The sorted Overlap results then drive linking clusters, walking linked
 * chains into fragments, collecting per-residue shift sets and sliding a fragment along a polymer
 * sequence. Many reads of a label also fill a blank one from its list pattern and prune it, so
 * querying can rewrite peak labels.
 */
package com.eltalix.datachord.bionmr;

import cern.colt.GenericSorting;
import cern.colt.Swapper;
import cern.colt.function.IntComparator;

import com.eltalix.datachord.chemistry.BioPPMScoreCmd;
import com.eltalix.datachord.chemistry.Entity;
import com.eltalix.datachord.chemistry.Molecule;
import com.eltalix.datachord.chemistry.PPMScore;
import com.eltalix.datachord.chemistry.Polymer;
import com.eltalix.datachord.chemistry.Residue;
import com.eltalix.datachord.datasets.peaks.Peak;
import com.eltalix.datachord.datasets.peaks.PeakDim;
import com.eltalix.datachord.datasets.peaks.PeakDimContrib;
import com.eltalix.datachord.datasets.peaks.PeakList;
import com.eltalix.datachord.datasets.peaks.Resonance;
import com.eltalix.datachord.utilities.NvUtil;
import com.eltalix.datachord.utilities.Permutations;
import com.eltalix.datachord.utilities.PermuteExclusiveArrays;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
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
 * Tcl command over named peak cluster sets. The sets live in a static map shared by every
 * instance of this command; each set keeps its own per-list match dimensions.
 */
public class PeakClusterCmd implements Command {
    /**
     * TclIndex.get returns the position of the matched name in this array, so each OPT_ constant
     * below must equal the position of its name here; inserting a name in the middle shifts every
     * later constant.
     */
    private final static String[] validCmds = 
    {"new","get", "ppm","overlap","prune","last", "link", "unlink", "scoreres","scoreseq","fragment","fragshifts","limit","sdevmul"};
    /**
     * Values are array positions in validCmds, used as the switch labels in cmdProc2.
     */
    private final static int OPT_NEW=0;
    private final static int OPT_GET=1;
    private final static int OPT_PPM=2;
    private final static int OPT_OVERLAP=3;
    private final static int OPT_PRUNE=4;
    private final static int OPT_LAST=5;
    private final static int OPT_LINK=6;
    private final static int OPT_UNLINK=7;
    private final static int OPT_SCORERES=8;
    private final static int OPT_SCORESEQ=9;
    private final static int OPT_FRAGMENT=10;
    private final static int OPT_FRAGSHIFTS=11;
    private final static int OPT_LIMIT=12;
    private final static int OPT_SDEVMUL=13;


    /**
     * Matches one letter followed by one or more digits, e.g. "G12"; such entries select a residue
     * by number in a qualifier, while lone letters select by residue type.
     */
    static Pattern resPat = Pattern.compile("^[A-Za-z][0-9]+$");
    /**
     * Keys are the names given to the "new" subcommand and values are PeakCluster objects; putting
     * a name that already exists replaces the earlier set.
     */
    static HashMap clusterSets = new HashMap();    


    /**
     * Dimensions are scanned in order: the first label starting with "i-1.c" gives corner " w" and
     * the first starting with "i.c" gives " e", each ending the scan. Every dimension before that
     * sets "ne", so "ne" survives only when no dimension matches. Labels are lowercased first, so
     * "I-1.CA" counts. Example: labels "h" then "i-1.ca" set "ne" and then " w".
     */
    static void setLabelAnchor(Peak peak) {
        int nDim = peak.peakList.nDim;
        for (int iDim=0;iDim<nDim;iDim++) {
            String pattern = peak.peakDim[iDim].getUser().toLowerCase();
            if (pattern.startsWith("i-1.c")) {
                peak.setCorner(" w");
                break;
            } else if (pattern.startsWith("i.c")) {
                peak.setCorner(" e");
                break;
            } else {
                peak.setCorner("ne");
            }
        }
    }

    /**
     * Cuts at the first '{' and keeps what comes before it, e.g. "ca{$intensity>0}" becomes "ca";
     * text without a brace comes back unchanged.
     */
    static String trimQualifier(String pat) {
        int bracePos = pat.indexOf('{');
        if (bracePos != -1) {
            pat = pat.substring(0,bracePos);
        }
        return pat;
    }

    /**
     * Takes the text between the first '{' and the last '}', e.g. "i-1{G,A12}" gives "G,A12"; when
     * either brace is missing the result is empty.
     */
    static String getQualifier(String pat) {
        String qualifer="";
        int leftBracePos = pat.indexOf("{");
        int rightBracePos = pat.lastIndexOf("}");
        if (leftBracePos != -1  && rightBracePos != -1) {
            qualifer = pat.substring(leftBracePos+1,rightBracePos);
        }
        return qualifer;

    }

    /**
     * Turns a qualifier into residue selectors. A single entry with no commas and no digits is
     * read letter by letter, so "GA" gives "G" and "A". Otherwise only entries matching resPat are
     * kept, so "G12,A,S3" gives "G12" and "S3". A qualifier made only of commas splits to nothing
     * and gives an empty array.
     */
    public static String[] getQualifierResidues(String pat) {
        String[] resTypes = null;
        String[] qualPats = pat.split(",");
        if (qualPats.length ==0) {
            resTypes = new String[0];
        } else if (qualPats.length ==1)  {
            // if no commas use old style of just residue type letters
            boolean oldStyle = true;
            // Any digit means the single entry is a numbered selector such as "G12", not a run of
            // type letters.
            for (int i = 0; i < qualPats[0].length(); i++) {
                char sChar = qualPats[0].charAt(i);
                if (Character.isDigit(sChar)) {
                    oldStyle = false;
                }
            }
            if (oldStyle) {
                resTypes = new String[qualPats[0].length()];
                for (int i = 0; i < qualPats[0].length(); i++) {
                    char sChar = qualPats[0].charAt(i);
                    resTypes[i] = String.valueOf(sChar);
                }
            }
        }
        // Reached when the qualifier has commas or the single entry holds a digit.
        if (resTypes==null) {
            // Two passes, one counting and one filling, so the returned array has exactly as many
            // slots as there are selectors.
            int nPats=0;
            for (int i=0;i<qualPats.length;i++) {
                if (resPat.matcher(qualPats[i]).matches()) {
                    nPats++;
                }                
            }
            resTypes = new String[nPats];
            int j=0;
            for (int i=0;i<qualPats.length;i++) {
                if (resPat.matcher(qualPats[i]).matches()) {
                    resTypes[j++]=qualPats[i];
                }                
            }
        }
        return resTypes;
    }

    /**
     * Routes every subcommand through cmdProc2. TclExceptions pass through unchanged; any other
     * exception, such as a failed cast, has its stack trace printed and becomes a TclException
     * whose message starts with the command and option words.
     */
    public void cmdProc(Interp interp, TclObject argv[]) throws TclException {
        try {
            cmdProc2(interp,argv);
            return;            
        } catch (TclException tclE) {
            throw tclE;
        } catch (Exception e) {
            e.printStackTrace(); 
            throw new TclException(interp,argv[0]+" "+argv[1]+" "+e.getMessage());
        }
    }

    /**
     * Checks the option name, then runs one subcommand; each case checks its own argument count
     * and sets the interpreter result itself.
     */
    public void cmdProc2(Interp interp, TclObject argv[]) throws TclException {
        if (argv.length < 2) {
            throw new TclNumArgsException(interp,1,argv,
                                          "option arg ?arg ...?");
        }
        // An unknown option name raises a Tcl error here, before the switch.
        int opt = TclIndex.get(interp,argv[1],validCmds,"option",0);
        switch (opt) {
        // "new name refList refDim list dim ..." builds a set whose clusters are the peaks linked
        // to each reference peak along refDim, and records for each listed peak list which of its
        // dimensions is compared between clusters.
        case OPT_NEW:

            if ((argv.length < 7) && (((argv.length-4) %2) == 0)) {
                throw new TclNumArgsException(interp,2,argv,"name refList refDim peakList1 dim1 ...");
            }
            String name = argv[2].toString();
            // The constructor keeps nothing from the name; the map key below is where the name
            // lives.
            PeakCluster peakCluster = new PeakCluster(name);
            peakCluster.refListName = argv[3].toString();
            PeakList refList = PeakList.get(argv[3].toString());
            if (refList == null) {
                throw new TclException(interp, "peak list \""+argv[3].toString()+"\" doesn't exist");
            }

            peakCluster.refListDimName = argv[4].toString();
            // getListDim yields -1 for a name the list lacks, which the next check turns into a
            // Tcl error.
            peakCluster.refListDim = refList.getListDim(peakCluster.refListDimName );
            if (peakCluster.refListDim  == -1) {
                throw new TclException(interp,"Invalid peak dimension \""+peakCluster.refListDimName+"\"");
            }

            // clusterOrigin is static on PeakList, so it holds the reference list of whichever set
            // was created last.
            PeakList.clusterOrigin = PeakList.get(peakCluster.refListName);
            // Arguments from the sixth on are read as list name and dimension name pairs.
            for (int i=5;i<argv.length;i+=2) {
                PeakList peakList = PeakList.get(argv[i].toString());
                if (peakList == null) {
                    throw new TclException(interp, "peak list \""+argv[i].toString()+"\" doesn't exist");
                }
                String dimName = argv[i+1].toString();
                
                int pkDim = peakList.getListDim(dimName);
                if (pkDim == -1) {
                    throw new TclException(interp,"Invalid peak dimension \""+dimName+"\"");
                }
                // matchMap is what getMatchDim reads; the reference list gets a match dimension
                // only if it is also named as one of these pairs.
                peakCluster.addList(peakList);
                peakCluster.matchMap.put(peakList,pkDim);

            }
            // Registered only after every list and dimension has been checked, so a failed "new"
            // leaves any same-named set in place.
            clusterSets.put(name,peakCluster);    
            break;
        // "get name index" returns the names of the reference peak's valid members.
        case OPT_GET:
            if (argv.length != 4) {
                throw new TclNumArgsException(interp,2,argv,"name index");
            }
            name = argv[2].toString();
            peakCluster = getClusterSet(interp,name);
            int index = TclInteger.get(interp, argv[3]);
            peakCluster.get(interp,index);
            break;



        // "scoreres name iClust jClust" scores the atoms of the best overlap between two clusters
        // against residue types. Because overlap sorts scores from high to low, element 0 is the
        // top-scoring assignment.
        case OPT_SCORERES:
            if (argv.length != 5) {
                throw new TclNumArgsException(interp,2,argv,"name iClust jClust");
            }
            name = argv[2].toString();
            peakCluster = getClusterSet(interp,name);
            int iClust = TclInteger.get(interp,argv[3]);
            int jClust = TclInteger.get(interp,argv[4]);
            ArrayList overlaps = peakCluster.overlap(interp,iClust,jClust);
            if (overlaps != null)  {
                TclObject list = TclList.newInstance();
                Overlap overlap;
                    overlap = (Overlap) overlaps.get(0);
                    ArrayList resFitList = scoreMatches(interp, peakCluster, overlap.matches);
                    int n = resFitList.size();
                    // resFitList alternates a residue name and its Double score, hence the step of
                    // two.
                    for (int i=0; i<n; i+=2) {
                        TclList.append(interp, list,TclString.newInstance((String)resFitList.get(i)));
                        double score = (Double)resFitList.get(i+1);
                        // Rounds to three decimals: 0.12345 becomes 123.45, rounds to 123, then
                        // 0.123.
                        score = Math.round(score*1000)/1000.0;
                        TclList.append(interp, list,TclDouble.newInstance(score));
                    }
                interp.setResult(list);
            }
            break;
        case OPT_FRAGSHIFTS:
            getFragmentShifts(interp, argv);
            break;

        // "fragment name iClust" returns the ids of the linked chain through iClust, ordered from
        // first predecessor to last successor.
        case OPT_FRAGMENT:
            if (argv.length != 4) {
                throw new TclNumArgsException(interp,2,argv,"name iClust");
            }
            name = argv[2].toString();
            peakCluster = getClusterSet(interp,name);
            if (peakCluster == null) {
                throw new TclException(interp, "Cluster \""+name+"\" doesn't exist");
            }
            iClust = TclInteger.get(interp,argv[3]);
            peakCluster.extendFragment(interp,iClust);
            break;
        case OPT_SCORESEQ:
            fitToSequence(interp, argv);
            break;
            
        // "limit name ?value?" reads or sets scoreLimit, the threshold handed to BioPPMScoreCmd
        // when overlaps and fragments are scored; the result is the value after any change.
        case OPT_LIMIT:
            if ((argv.length != 3) && (argv.length != 4)) {
                throw new TclNumArgsException(interp,2,argv,"name ? limit ?");
            }
            name = argv[2].toString();
            peakCluster = getClusterSet(interp,name);
            if (peakCluster == null) {
                throw new TclException(interp, "Cluster \""+name+"\" doesn't exist");
            }
            if (argv.length == 4) {
                peakCluster.scoreLimit = TclDouble.get(interp,argv[3]);
            }
            interp.setResult(peakCluster.scoreLimit);
            break;
                    
        // "sdevmul name ?value?" reads or sets sdevMul, which only the sequence fit passes on to
        // residue scoring.
        case OPT_SDEVMUL:
            if ((argv.length != 3) && (argv.length != 4)) {
                throw new TclNumArgsException(interp,2,argv,"name ? sdevmul ?");
            }
            name = argv[2].toString();
            peakCluster = getClusterSet(interp,name);
            if (peakCluster == null) {
                throw new TclException(interp, "Cluster \""+name+"\" doesn't exist");
            }
            if (argv.length == 4) {
                peakCluster.sdevMul = TclDouble.get(interp,argv[3]);
            }
            interp.setResult(peakCluster.sdevMul);
            break;
                    
        // "overlap name ?iClust jClust ?max??" compares clusters. With only a name, every ordered
        // pair is compared for the label side effects and the result is left unset; a negative id
        // makes that side range over all reference peaks.
        case OPT_OVERLAP:
            if ((argv.length != 3) && (argv.length != 5) && (argv.length != 6)) {
                throw new TclNumArgsException(interp,2,argv,"name ? iClust jClust maxOverlaps?");
            }
            // At most ten overlaps are reported unless a sixth argument gives another limit.
            int maxOverlaps = 10;
            name = argv[2].toString();
            peakCluster = getClusterSet(interp,name);
            iClust = -1;
            jClust = -1;
            if (argv.length > 4) {
                iClust = TclInteger.get(interp,argv[3]);
                jClust = TclInteger.get(interp,argv[4]);
            }
            if (argv.length > 5) {
               maxOverlaps = TclInteger.get(interp,argv[5]);
            }
            overlaps = peakCluster.overlap(interp,iClust,jClust);
            if (overlaps != null)  {
                TclObject list = TclList.newInstance();
                Overlap overlap;
                // Reports min(size, maxOverlaps) entries from the front of the sorted list, so the
                // best ones are kept.
                int n = overlaps.size() < maxOverlaps ? overlaps.size() : maxOverlaps;
                for (int j=0;j<n;j++) {
                    overlap = (Overlap) overlaps.get(j);
                    TclObject list2 = TclList.newInstance();
                    TclObject list3 = TclList.newInstance();
                    // When one side ranged over all clusters, each entry starts with the id of the
                    // partner that varied; with both ids given no id is emitted.
                    if (jClust < 0) {
                        TclList.append(interp, list2,TclInteger.newInstance(overlap.jClust));
                    } else if (iClust < 0) {
                        TclList.append(interp, list2,TclInteger.newInstance(overlap.iClust));
                    }
                    TclList.append(interp, list2,TclDouble.newInstance(overlap.score));
                    TclList.append(interp, list2,TclInteger.newInstance(overlap.nMatches));
                    // matches alternates an atom name and its PeakMatcher2; each atom yields its
                    // name, mean shift, intra peak names and inter peak names.
                    for (int k=0;k<overlap.matches.size();k+=2) {
                        String atomName = (String) overlap.matches.get(k);
                        TclList.append(interp, list3,TclString.newInstance(atomName));
                        PeakMatcher2 matcher = (PeakMatcher2) overlap.matches.get(k+1);

                        TclList.append(interp, list3,TclDouble.newInstance(matcher.ppm));
                        TclList.append(interp, list3,TclString.newInstance(matcher.getIntraPeaksAsString()+" "));
                        TclList.append(interp, list3,TclString.newInstance(matcher.getInterPeaksAsString()));
                    }
                    TclList.append(interp, list2,list3);

                    TclList.append(interp, list,list2);
                }
                interp.setResult(list);
            }
            break;
        // "prune name ?iClust?" reworks the labels of one cluster's members, or with no id resets
        // every member label and prunes all clusters.
        case OPT_PRUNE:
            if (argv.length > 4) {
                throw new TclNumArgsException(interp,2,argv,"name ? iClust ?");
            }
            name = argv[2].toString();
            peakCluster = getClusterSet(interp,name);
            // With an id only that cluster is pruned, starting from its current labels rather than
            // resetting them.
            if    (argv.length == 4) {
                iClust = TclInteger.get(interp,argv[3]);
                Peak refPeak = peakCluster.getRefPeak(interp,iClust);
                peakCluster.pruneRedundantPeaks(interp,refPeak);
            } else {
                peakCluster.checkInterInIntra(interp);
            }
            break;
       // "last name" returns the reference list's idLast value.
       case OPT_LAST:
           if (argv.length != 3) {
                throw new TclNumArgsException(interp,2,argv,"name");
            }
            name = argv[2].toString();
            peakCluster = getClusterSet(interp,name);
            if (peakCluster == null) {
                throw new TclException(interp, "Cluster \""+name+"\" doesn't exist");
            }
            PeakList refList2 = PeakList.get(peakCluster.refListName);
            if (refList2 == null) {
                throw new TclException(interp, "Cluster's reference list \""+peakCluster.refListName+"\" doesn't exist");
            }
            interp.setResult(refList2.idLast);
             break;
       // "link name index ?index2?" links index to index2 when a second id is given; with one id
       // it returns two lists of linked ids, predecessors first and then successors.
       case OPT_LINK:
           if ((argv.length != 4) && (argv.length != 5)) {
                throw new TclNumArgsException(interp,2,argv,"name index ?index?");
            } 
           name = argv[2].toString();
           peakCluster = getClusterSet(interp,name);
           index = TclInteger.get(interp, argv[3]);
           int index2 = -1;
           if (argv.length == 5) {
               index2 = TclInteger.get(interp, argv[4]);
           }
           if (index2 >= 0) {
               peakCluster.setClusterLink(interp,index,index2);
           } else {
               peakCluster.getClusterLinks(interp,index);
           }
           break;
       // "unlink name i j" removes the resonance links joining the intra peaks of i to the members
       // of j.
       case OPT_UNLINK:
           if (argv.length != 5) {
                throw new TclNumArgsException(interp,2,argv,"name index ?index?");
            } 
           name = argv[2].toString();
           peakCluster = getClusterSet(interp,name);
           index = TclInteger.get(interp, argv[3]);
           index2 = TclInteger.get(interp, argv[4]);
           peakCluster.removeClusterLink(interp,index,index2);
           break;
        // "ppm name index dimName" returns the mean shift of the cluster's valid members in the
        // named dimension.
        case OPT_PPM:          
            if (argv.length != 5) {
                throw new TclNumArgsException(interp,2,argv,"name index dimName");
            }
            name = argv[2].toString();
            peakCluster = getClusterSet(interp,name);
            index = TclInteger.get(interp, argv[3]);
            double ppm = peakCluster.getPPM(interp,index,argv[4].toString());
            interp.setResult(ppm);
            break;
                    
            

        // Only reachable if validCmds and the OPT_ constants fall out of step, since unknown names
        // fail at TclIndex.get.
        default:
            throw new TclException(interp, "Invalid option \""+argv[1].toString()+"\"");
        }
        return;
    }

    /**
     * Throws instead of returning null, so every caller gets a usable set.
     */
    static PeakCluster getClusterSet(Interp interp, String name) throws TclException {
        PeakCluster peakCluster = (PeakCluster) clusterSets.get(name);
        if (peakCluster == null) {
            throw new TclException(interp, "Cluster set \""+name+"\" doesn't exist.");                 
        }
        return peakCluster;
    }

    /**
     * Builds one shift set from the best overlap of two clusters: one AtomShiftData per matched
     * atom holding the matcher's mean shift and a "{intra names} {inter names}" string. The result
     * holds that single set, or is null when the clusters give no overlap.
     */
    static ArrayList getMatchingShifts(Interp interp, PeakCluster peakCluster, int iClust, int jClust)
            throws TclException {
        ArrayList overlaps = peakCluster.overlap(interp, iClust, jClust);
        if ((overlaps) != null && (overlaps.size() != 0)) {
            Overlap overlap = (Overlap) overlaps.get(0);
            ArrayList matches = overlap.matches;
            ArrayList atomShiftSets = new ArrayList();
            ArrayList atomShifts = new ArrayList();
            StringBuffer sBuf = new StringBuffer();

            for (int k = 0; k < matches.size(); k += 2) {
                // The buffer is reused for every atom, so it is cleared before each string is
                // built.
                sBuf.setLength(0);
                String aName = (String) overlap.matches.get(k);
                PeakMatcher2 matcher = (PeakMatcher2) overlap.matches.get(k + 1);

                sBuf.append("{");
                sBuf.append(matcher.getIntraPeaksAsString());
                sBuf.append("} {");
                sBuf.append(matcher.getInterPeaksAsString());
                sBuf.append("}");
                AtomShiftData atomShiftData = new AtomShiftData(aName, matcher.ppm, sBuf.toString());
                atomShifts.add(atomShiftData);
            }
            atomShiftSets.add(atomShifts);
            return atomShiftSets;
        } else {
            return null;
        }
    }

    /**
     * Collects the "i" atoms of the final cluster of a fragment, which have no following cluster
     * to be matched against. Members labelled with residue part "i" and exactly one atom are
     * grouped by atom name, and each group whose shifts agree becomes one AtomShiftData with the
     * group's mean shift. The result is a list holding that one set, or an empty list when no atom
     * survives.
     */
    static ArrayList getTailShifts(Interp interp, PeakCluster peakCluster, int iClust) throws TclException {
        StringBuffer sBuf = new StringBuffer();
        PeakList refList = PeakList.get(peakCluster.refListName);
        Peak refPeak = refList.getPeakByID(interp,iClust);
        // The cluster's members are the peaks linked to the reference peak along the reference
        // dimension.
        ArrayList peaks = PeakList.getLinks(refPeak, peakCluster.refListDim);

        Map map = new HashMap();
        for (int iPeak = 0; iPeak < peaks.size(); iPeak++) {
            Peak peak = (Peak) peaks.get(iPeak);
            PeakList peakList = peak.peakList;
            // Members from lists outside the set have no match dimension and are skipped.
            int iDim = peakCluster.getMatchDim(peakList);
            if (iDim >= 0) {
                String pattern = peak.peakDim[iDim].getUser();
                int dot = pattern.indexOf('.');
                if (dot < 0) {
                    throw new TclException(interp, "Invalid pattern specified for "+peak.getName());
                }
                // The residue part is compared without removing qualifiers, so a label such as
                // "i{G}.ca" does not count as "i".
                String resPat = pattern.substring(0, dot);
                if (resPat.equals("i")) {
                    String[] atomNames = peakCluster.getAtomNames(interp,peak,iDim);
                    // Labels naming several atoms are ambiguous and are left out of the tail.
                    if (atomNames.length == 1) {
                        ArrayList aList = (ArrayList) map.get(atomNames[0]);
                        if (aList == null) {
                            aList = new ArrayList();
                            map.put(atomNames[0], aList);
                        }
                        aList.add(peak.peakDim[iDim]);
                    }
                }
            }            
        }
        Iterator iter = map.entrySet().iterator();
        ArrayList<AtomShiftData> atomShifts = new ArrayList();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String aName = (String) entry.getKey();
            ArrayList list = (ArrayList) entry.getValue();
            boolean ok = true;
            double refPPM = 0.0;
            double sumPPM = 0.0;
            double tol = 0.0;
            sBuf.setLength(0);
            sBuf.append("{");
            for (int i = 0; i < list.size(); i++) {
                PeakDim peakDim = (PeakDim) list.get(i);
                double ppm = peakDim.getChemShiftValue();
                sumPPM += ppm;
                // The tolerance comes from the first peak's list, and every later shift is
                // compared with the first shift, not with the running mean. Example: tolerance 0.2
                // and shifts 54.0, 54.15, 54.3 pass at 0.15 but fail at 0.3, so the atom is
                // dropped although neighbouring shifts differ by only 0.15.
                if (i == 0) {
                    refPPM = ppm;
                    PeakList peakList = peakDim.getPeak().peakList;
                    int iDim = peakCluster.getMatchDim(peakList);
                    tol = peakList.getSpectralDim(iDim).getIdTol();
                } else {
                    sBuf.append(" ");
                    if (Math.abs(refPPM - ppm) > tol) {
                        ok = false;
                        break;
                    }
                }
                sBuf.append(peakDim.getPeak().getName());
            }
            // The empty second field keeps the same "{intra} {inter}" shape as the strings from
            // getMatchingShifts.
            sBuf.append("} {}");

            // The mean covers every shift in the group; it is used only when all of them passed
            // the tolerance test.
            double ppm = sumPPM / list.size();
            if (ok) {
                AtomShiftData atomShiftData = new AtomShiftData(aName, ppm, sBuf.toString());
                atomShifts.add(atomShiftData);
            }
        }
        ArrayList atomShiftSets = new ArrayList();
        if (atomShifts.size() != 0) {
            atomShiftSets.add(atomShifts);
        }
        return atomShiftSets;
    }

    /**
     * Scores the best overlap of two clusters against one named residue type via the name-specific
     * scoreAtomPPM; null when the clusters give no overlap.
     */
    static PPMScore scoreMatches(Interp interp, PeakCluster peakCluster,String resName, 
                                          int iClust, int jClust) throws TclException {
        ArrayList overlaps = peakCluster.overlap(interp, iClust, jClust);
        if ((overlaps)  != null && (overlaps.size() != 0)) {
            Overlap overlap = (Overlap) overlaps.get(0);
            ArrayList matches = overlap.matches;
            // matches holds name and matcher pairs, so half its length is the number of atoms.
            int m = matches.size()/2;
            String[] aNames = new String[m];
            double[] ppms = new double[m];
            int j = 0;
            
            for (int k = 0; k < matches.size(); k += 2) {
                aNames[j] = (String) overlap.matches.get(k);
                PeakMatcher2 matcher = (PeakMatcher2) overlap.matches.get(k + 1);
                ppms[j] = matcher.ppm;
                j++;
            }
            PPMScore score = BioPPMScoreCmd.scoreAtomPPM(peakCluster.scoreLimit, resName, aNames, ppms);
            return score;
        } else {
            return null;
        }

    }
    static PPMScore scoreMatches(Interp interp, PeakCluster peakCluster, String resName, int iClust) throws TclException {
        PeakList refList = PeakList.get(peakCluster.refListName);
        Peak iPeak = refList.getPeakByID(interp,iClust);
        ArrayList matches = peakCluster.getClusterAtoms(interp,iPeak);
        
        int m = matches.size()/2; 
        PeakDim[] peakDims = new PeakDim[m];
        String[] aNames = new String[m];
        int j=0;
        for (int k=0;k<matches.size();k+=2) {
            aNames[j] = (String) matches.get(k);
            String peakName = (String) matches.get(k+1);
            peakDims[j] = null;
            if (!peakName.equals("")) {
                peakDims[j]= PeakList.getPeakDimObject(interp, peakName);
            }
            j++;
        }
        double[] ppms = new double[peakDims.length];
        for (int i = 0; i < peakDims.length; i++) {
            PeakDim peakDim = peakDims[i];
            if (peakDims[i] != null) {
                ppms[i] = peakDim.getChemShiftValue();
            }

        }
        PPMScore score = BioPPMScoreCmd.scoreAtomPPM(peakCluster.scoreLimit, resName, aNames, ppms);
        return score;

    }

    /**
     * Turns each candidate assignment of a single cluster's "i-1" members into a set of
     * AtomShiftData; the peak string has an empty intra field followed by the "peak.dim" name.
     * Sets that end with no atoms are not added. This supplies the first position of a fragment,
     * the residue before its first cluster.
     */
    static ArrayList getMatchingShifts(Interp interp, PeakCluster peakCluster, int iClust) throws TclException {
        PeakList refList = PeakList.get(peakCluster.refListName);
        Peak iPeak = refList.getPeakByID(interp,iClust);
        ArrayList matchSets = peakCluster.getClusterAtoms(interp, iPeak);
        if (matchSets == null) {
            return null;
        }
        ArrayList atomShiftSets = new ArrayList();

        int n = matchSets.size();
        for (int i = 0; i < n; i++) {
            ArrayList atomShifts = new ArrayList();
            ArrayList matches = (ArrayList) matchSets.get(i);
            for (int k = 0; k < matches.size(); k += 2) {
                String aName = (String) matches.get(k);
                String peakName = (String) matches.get(k + 1);
                PeakDim peakDim = null;
                if (!peakName.equals("")) {
                    peakDim = PeakList.getPeakDimObject(interp, peakName);
                    AtomShiftData atomShiftData = new AtomShiftData(aName, peakDim.getChemShiftValue(), "{} " + peakName);
                    atomShifts.add(atomShiftData);
                }

            }
            if (atomShifts.size() > 0) {
                atomShiftSets.add(atomShifts);
            }
        }
        return atomShiftSets;
    }

    /**
     * Unpacks a flat name and matcher list into parallel arrays of names and mean shifts and
     * returns BioPPMScoreCmd's result, which callers read as alternating residue names and scores.
     */
    static ArrayList scoreMatches(Interp interp, PeakCluster peakCluster, ArrayList matches) throws TclException {
        int nMatches = matches.size()/2;
        String[] aNames = new String[nMatches];
        double[] ppms = new double[nMatches];
        int j=0;
        for (int k=0;k<matches.size();k+=2) {
            PeakMatcher2 matcher = (PeakMatcher2) matches.get(k+1);
            aNames[j] = (String) matches.get(k);
            ppms[j] = matcher.ppm;
            j++;
        }
        ArrayList resFitList = BioPPMScoreCmd.scoreAtomPPM(peakCluster.scoreLimit,aNames,ppms);
        return resFitList;
    }
    
    /**
     * "scoreseq name molecule entity clusters ?residue?" slides a fragment of linked clusters
     * along a polymer and reports each start whose residues fit every position, with the product
     * of the best scores. A list of one cluster only runs getIntraPeaks, whose label filling is
     * its sole effect, and leaves the result unset.
     */
    static void fitToSequence(Interp interp, TclObject argv[]) throws TclException {
        if ((argv.length != 6) && (argv.length != 7)) {
            throw new TclNumArgsException(interp,2,argv,"name molecule entity clusters residue");
        }
        PeakCluster pkCluster = getClusterSet(interp, argv[2].toString());
        Molecule molecule = Molecule.get(argv[3].toString());
        if (molecule == null) {
            throw new TclException(interp,"Molecule "+argv[3].toString()+" doesn't exist");
        }
        Entity entity = molecule.getEntity(argv[4].toString());
        if (entity == null) {
            throw new TclException(interp,"Entity "+argv[4].toString()+" doesn't exist");
        }

        TclObject[] clusterList = TclList.getElements(interp, argv[5]);
        if (clusterList.length == 1) {
            pkCluster.getIntraPeaks(interp,TclInteger.get(interp, clusterList[0]));
            return;
        }
        ArrayList<Integer> fragList = new ArrayList();

        for (int i = 0; i < clusterList.length; i++) {
            fragList.add(TclInteger.getInt(interp, clusterList[i]));
        }
        // Position 0 is the residue before the first cluster, position k is the residue shared by
        // clusters k-1 and k, and a last extra position holds the final cluster's own "i" atoms
        // when any were found. Example: clusters 4, 7, 9 give positions {4}, {4,7}, {7,9} and {9}.
        ArrayList fragShifts = getFragmentShifts(interp, pkCluster, fragList);

        int[] resNums = new int[fragShifts.size()];
        String[][] resNames = new String[fragShifts.size()][];
        String[][] resNamesS = new String[fragShifts.size()][];

  
        int n = fragShifts.size();

        for (int i = 0; i < n; i++) {
            
            PeakList refList = PeakList.get(pkCluster.refListName);
            // Positions past the cluster list (the tail) have no cluster of their own, so they get
            // qualifiers only from the previous cluster's "i" part.
            if (i < fragList.size()) {
                Peak refPeak = refList.getPeakByID(interp, fragList.get(i));
                int nPeakDim = refPeak.getNDim();
                for (int iDim = 0; iDim < nPeakDim; iDim++) {

                    String pattern = refPeak.getPeakDim(iDim).getUser();
                    int dot = pattern.indexOf('.');
                        // Labels with no dot, or starting with one, carry no residue part and are
                        // skipped.
                        if (dot > 0) {
                        String[] resPats = NvUtil.splitPattern(pattern.substring(0, dot));                        
                        for (int iPat = 0; iPat < resPats.length; iPat++) {
                            String resPat =  trimQualifier(resPats[iPat]);
                            // An "i-1" qualifier constrains the residue at this cluster's
                            // position, while an "i" qualifier constrains the next position, which
                            // is why resNamesS is later read at i-1.
                            if (resPat.equals("i-1")) {
                                String qualifier = getQualifier(resPats[iPat]);
                                if (qualifier.length() > 0) {
                                    // When several dimensions carry a qualifier, the last one read
                                    // wins.
                                    resNames[i] = getQualifierResidues(qualifier);
                                }
                            }
                            if (resPat.equals("i")) {
                                String qualifier = getQualifier(resPats[iPat]);
                                if (qualifier.length() > 0) {
                                    resNamesS[i] = getQualifierResidues(qualifier);
                                }
                            }
                        }
                    }
                }
            }

        }
        

        // A null entry means some adjacent pair of clusters gave no overlap; fitting is skipped
        // and the result is an empty list.
        boolean fragmentsOK = true;
        int n1 = fragShifts.size();
        for (int i = 0; i < n1; i++) {
            ArrayList clusterShiftSets = (ArrayList) fragShifts.get(i);
            if (clusterShiftSets == null) {
                System.out.println("null at "+i+" "+n1);
                fragmentsOK=false;
                break;
            }
        }
        TclObject list = TclList.newInstance();
        if (fragmentsOK) {
            int nClustPairs= fragShifts.size();
            if (entity instanceof Polymer) {
                ArrayList<Residue> residues = ((Polymer) entity).getResidues();
                int first = 0;
                // The last start index keeps every position on the chain: with 100 residues and 5
                // positions, starts run 0 to 95 and position 4 of start 95 is residue 99.
                int last = residues.size()-nClustPairs;
                int maxLast = last;
                // A residue argument pins the scan to one start clamped into range. Example: -3
                // sets first to 0 while last stays -3, then last is raised to first, so only start
                // 0 is tried.
                if (argv.length == 7) {
                    first = last = TclInteger.get(interp,argv[6]);
                    if (first < 0) {
                        first = 0;
                    }
                    if (last > maxLast) {
                        last = maxLast;
                    }
                    if (last < first) {
                        last = first;
                    }

                }

                // iRes is an index into the residue list, not a residue number, and it is what the
                // output reports as the start.
                for (int iRes=first;iRes<=last;iRes++) {
                    boolean ok = true;
                    double totalProb = 1.0;
                    TclObject list2 = TclList.newInstance();
                    int best=0;
                    TclObject list3 = TclList.newInstance();
                    int n2 = fragShifts.size();
                    for (int i = 0; i < n2; i++) {
                        
                        ArrayList clusterShiftSets = (ArrayList) fragShifts.get(i);
                        double maxScore = 0.0;
                        boolean ok2= false;
                        Residue residue = residues.get(iRes+i);
                        String resNum = residue.getNumber();
                        char resChar = residue.getOneLetter();
                        // A one-letter selector compares the residue's one-letter code; a longer
                        // one compares everything after its first character with the residue
                        // number, so "G12" accepts residue number "12" whatever its type.
                        if (resNames[i] != null) {
                            if (resNames[i].length > 0) {
                                boolean resOK = false;
                                for (String iResName : resNames[i]) {
                                    if (iResName.length() == 1) {
                                        if (iResName.charAt(0) == resChar) {
                                            resOK = true;
                                            break;
                                        }
                                    } else {
                                        if (iResName.substring(1).equals(resNum)) {
                                            resOK = true;
                                            break;
                                        }
                                    }
                                }
                                if (!resOK) {
                                    ok = false;
                                    break;
                                }
                            }
                        }

                        // Positions from 1 on are the residues that own the fragment's clusters
                        // (position k is the "i" residue of cluster k-1), so a proline at any of
                        // them rejects this start.
                        if (i > 0) {
                            if (resChar == 'P') {
                                ok = false;
                                break;
                            } 
                            if (resNamesS[i-1] != null) {
                                if (resNamesS[i-1].length > 0) {
                                    boolean resOK = false;
                                    for (String iResName : resNamesS[i-1]) {
                                        if (iResName.length() == 1) {
                                            if (iResName.charAt(0) == resChar) {
                                                resOK = true;
                                                break;
                                            }
                                        } else {
                                            if (iResName.substring(1).equals(resNum)) {
                                                resOK = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!resOK) {
                                        ok = false;
                                        break;
                                    }
                                }
                            }
                        }

                        // Every candidate set at this position is scored against the residue; the
                        // highest total among scores reporting ok() is kept, and a position where
                        // no set is ok rejects the start.
                        AtomShiftData[][] atomShiftDataSets = new AtomShiftData[clusterShiftSets.size()][];
                        TclObject list4 = TclList.newInstance();
                        for (int iSet=0;iSet<clusterShiftSets.size();iSet++) {
                            ArrayList clusterShifts = (ArrayList) clusterShiftSets.get(iSet);

                            if (clusterShifts == null) {
                                ok = false;
                                break;
                            }
                            atomShiftDataSets[iSet] = new AtomShiftData[clusterShifts.size()];
                            int m = clusterShifts.size();
                            for (int j = 0; j < m; j++) {
                                atomShiftDataSets[iSet][j] = (AtomShiftData) clusterShifts.get(j);
                                
                            }
                            PPMScore score = BioPPMScoreCmd.scoreAtomPPM(pkCluster.scoreLimit,
                                pkCluster.sdevMul, residue, atomShiftDataSets[iSet]);
                            if (score.ok()) {
                                ok2 = true;
                                if (score.getTotalScore() > maxScore) {
                                    maxScore = score.getTotalScore();
                                    best = iSet;
                                }                            
                            }
                        }
                        if (!ok2) {
                            ok = false;
                            break;
                        }
                        // The start's value is the product of the best score at each position,
                        // e.g. 0.8, 0.5 and 0.9 give 0.36.
                        totalProb *= maxScore;

                        TclList.append(interp, list3, TclString.newInstance(resNum));
                        for (int k = 0; k < atomShiftDataSets[best].length; k++) {
                            TclList.append(interp, list4,TclString.newInstance(atomShiftDataSets[best][k].aName));
                            TclList.append(interp, list4,TclDouble.newInstance(atomShiftDataSets[best][k].ppm));
                            TclList.append(interp, list4,TclString.newInstance(atomShiftDataSets[best][k].peakString));                            
                        }
                        TclList.append(interp, list3, list4);

                    }
                    // Only starts that passed every position are appended, each as index, product,
                    // then residue number and chosen atom list per position.
                    if (ok) {
                        TclList.append(interp, list2, TclInteger.newInstance(iRes));
                        TclList.append(interp, list2, TclDouble.newInstance(totalProb));
                        TclList.append(interp, list2, list3);
                        TclList.append(interp, list,list2);
                    }
                }
            }
        }
        interp.setResult(list);
    }

    /**
     * "fragshifts name clusters" returns, per fragment position, every candidate set as a flat
     * list of atom name, shift and peak string.
     */
    static void getFragmentShifts(Interp interp, TclObject argv[]) throws TclException {
        if ( argv.length != 4) {
            throw new TclNumArgsException(interp,2,argv,"name clusters");
        }
        PeakCluster pkCluster= getClusterSet(interp, argv[2].toString());
     
        TclObject[] clusterList = TclList.getElements(interp, argv[3]);
        ArrayList fragList = new ArrayList();
        
        for (int i=0;i<clusterList.length;i++) {
          fragList.add(TclInteger.getInt(interp, clusterList[i]));
        }
        ArrayList fragShifts =  getFragmentShifts(interp,pkCluster,fragList);

        TclObject list = TclList.newInstance();
        int n = fragShifts.size();
        for(int i=0;i<n;i++) {
            TclObject list3 = TclList.newInstance();
            ArrayList clusterShiftSets = (ArrayList) fragShifts.get(i);
            for (int j=0;j<clusterShiftSets.size();j++) {
                ArrayList clusterShifts = (ArrayList) clusterShiftSets.get(j);
                TclObject list2 = TclList.newInstance();
                int m = clusterShifts.size();
                for (int k = 0; k < m; k++) {  
                    AtomShiftData atomShiftData = (AtomShiftData) clusterShifts.get(k);
                    TclList.append(interp, list2,TclString.newInstance(atomShiftData.aName));
                    TclList.append(interp, list2,TclDouble.newInstance(atomShiftData.ppm));
                    TclList.append(interp, list2,TclString.newInstance(atomShiftData.peakString));
                    
                }
                TclList.append(interp, list3, list2);               
            }
            TclList.append(interp, list, list3);
        }
        interp.setResult(list);
    }

    /**
     * Builds the per-position shift sets for an ordered list of cluster ids: the lone first
     * cluster's "i-1" sets, then one entry per adjacent pair from their best overlap, then the
     * last cluster's tail when it is not empty. A pair without overlap contributes null, which
     * callers must check.
     */
    static ArrayList getFragmentShifts(Interp interp, PeakCluster pkCluster, ArrayList fragList) throws TclException {
        int nClustPairs= fragList.size()-1;
        ArrayList atomShifts;
        int iClust = (Integer)fragList.get(0);
        ArrayList fragShifts = new ArrayList();
        atomShifts = getMatchingShifts(interp, pkCluster, iClust);
        fragShifts.add(atomShifts);

        int jClust;
        for (int i=0;i<nClustPairs;i++) {

            iClust = (Integer)fragList.get(i);
            jClust = (Integer)fragList.get(i+1);
            atomShifts = getMatchingShifts(interp, pkCluster, iClust, jClust);
            fragShifts.add(atomShifts);


        }
        int lastClust=(Integer) fragList.get(nClustPairs);
        atomShifts = getTailShifts(interp, pkCluster, lastClust);
        if (atomShifts.size() > 0) {
            fragShifts.add(atomShifts);
        }
        return fragShifts;
    }

    /**
     * Gathers peaks that share one atom shift across two clusters: intra peaks from the "i" side
     * of one cluster and inter peaks from the "i-1" side of the other, with a running mean of
     * their shifts in the match dimensions.
     */
    class PeakMatcher2 {
        private final int INTRA=0;
        private final int INTER=1;
        /**
         * Index 0 holds intra peaks and index 1 inter peaks. Being sets, they hold a peak once
         * even if added twice, while update still counts every add in the mean.
         */
        Set[] peakSets = {new HashSet(), new HashSet()};
        /**
         * Caches isAtomValid answers by atom name; the cache is never cleared, so answers reflect
         * the peaks present at the first query.
         */
        Map validAtoms = new HashMap();
        double ppm=0.0;
        int nPeaks = 0;
        PeakCluster peakCluster = null;
        PeakMatcher2(PeakCluster theCluster) {
            peakCluster = theCluster;
        }
        void update(double peakPPM) {
            // Incremental mean: mean 54.0 over one peak plus a new 54.4 gives (1*54.0 + 54.4)/2 =
            // 54.2 with nPeaks 2.
            ppm = (nPeaks*ppm + peakPPM)/(nPeaks+1);
            nPeaks++;
        }
        void addIntra(Peak peak) {
            add(peak,INTRA);
        }
        void addInter(Peak peak) {
            add(peak,INTER);
        }

        void add(Peak peak,int mode) {
            int iDim = peakCluster.getMatchDim(peak.peakList);
            double peakPPM = peak.peakDim[iDim].getChemShiftValue();
            update(peakPPM);
            peakSets[mode].add(peak);
        }

        /**
         * Checks every intra and inter peak for an existing link before linking any, so a refusal
         * leaves this matcher's peaks unchanged. Then every other intra peak and each inter peak
         * is linked to one intra peak, and flag 1 is set on the intra peaks; getClusterLink reads
         * that flag to tell predecessors from successors. Nothing is linked when either side is
         * empty.
         */
        void makeLink(Interp interp) throws TclException {
            ArrayList<Peak> intraList = getIntraPeaks();
            ArrayList<Peak> interList = getInterPeaks();
            for (Peak aPeak:intraList) {
                int aDim = peakCluster.getMatchDim(aPeak.peakList);
                if (aPeak.isLinked(aDim)) {
                    throw new TclException(interp,"peak \""+aPeak.getName()+"\" already has a link");

                }
            }
            for (Peak aPeak:interList) {
                int aDim = peakCluster.getMatchDim(aPeak.peakList);
                if (aPeak.isLinked(aDim)) {
                    throw new TclException(interp,"peak \""+aPeak.getName()+"\" already has a link");
                }
            }
            if ((intraList.size() != 0) && (interList.size() != 0)) {
                // The hub is the first peak in HashSet iteration order, which insertion order does
                // not fix.
                Peak iPeak = intraList.get(0);  
                int iDim = peakCluster.getMatchDim(iPeak.peakList);
                for (Peak aPeak:intraList) {
                    aPeak.setFlag(1, true);
                    if (iPeak != aPeak) {
                        int aDim = peakCluster.getMatchDim(aPeak.peakList);
                        PeakList.linkPeaks(iPeak, iDim, aPeak, aDim);
                    }
                }
                for (Peak aPeak:interList) {
                    int aDim = peakCluster.getMatchDim(aPeak.peakList);
                    PeakList.linkPeaks(iPeak, iDim, aPeak, aDim);
                }
            }
        }

        /**
         * True when atomName equals one of the atoms after the dot with qualifiers removed. A
         * blank label is filled from the list pattern, but the blank text read before stays in
         * use, so this call returns false and later calls see the filled label.
         */
        boolean checkAtom(Interp interp, String atomName,Peak peak) throws TclException {            
            int iDim = peakCluster.getMatchDim(peak.peakList);
            String pattern = peak.peakDim[iDim].getUser();
            if (pattern.trim().equals("")) {
                peak.peakDim[iDim].setUser( peak.peakList.getSpectralDim(iDim).getPattern());
                setLabelAnchor(peak);
            }
            boolean result = false;
            int dot = pattern.indexOf('.');
            if (dot >= 0) {
                String[] atomPats = NvUtil.splitPattern(pattern.substring(dot+1));
                for (int i = 0; i < atomPats.length; i++) {
                    String aPat =  trimQualifier(atomPats[i]);
                    if (aPat.equals(atomName)) {
                        result = true;
                        break;
                    }
                }
            }
            return result;
        }
        /**
         * Scores how tightly the group's shifts agree: 1 minus the spread divided by the largest
         * list tolerance, floored at 0. Example: tolerance 0.2 and shifts from 54.0 to 54.1 give 1
         * - 0.1/0.2 = 0.5; a spread of 0.2 or more gives 0.
         */
        double getScore() {
            ArrayList list = getPeaks();
            double min = Double.MAX_VALUE;
            double max = Double.MIN_VALUE;
            double maxTol = Double.MIN_VALUE;
            int n = list.size();
            for (int i=0;i<n;i++) {
                Peak peak = (Peak) list.get(i);
                int iDim = peakCluster.getMatchDim(peak.peakList);
                double tol = peak.peakList.getSpectralDim(iDim).getIdTol();
                if (tol > maxTol) {
                    maxTol = tol;
                }
                double ppm = peak.peakDim[iDim].getChemShiftValue();
                
                if (ppm < min) {
                    min = ppm;
                }
                if (ppm > max) {
                    max = ppm;
                }
            }
            double delta = max-min;
            double score = 1.0-(delta/maxTol);
            if (score < 0) {
                score = 0.0;
            }
            return score;
        }

        ArrayList getIntraPeaks() {
            return getPeaks(INTRA);
        }

        ArrayList getInterPeaks() {
            return getPeaks(INTER);
        }

        /**
         * Copies the set into a new list, so callers can change the list without touching the
         * matcher.
         */
        ArrayList getPeaks(int mode) {
            Iterator iter = peakSets[mode].iterator();
            ArrayList list = new ArrayList();
            while (iter.hasNext()) {
                Peak peak = (Peak) iter.next();
                list.add(peak);
            }
            return list;
        }

        ArrayList<Peak> getPeaks() {
            ArrayList<Peak> list = new ArrayList();
            list.addAll(getPeaks(INTRA));
            list.addAll(getPeaks(INTER));

            return list;
        }

        String getIntraPeaksAsString() {
            return getPeaksAsString(INTRA);
        }
        String getInterPeaksAsString() {
            return getPeaksAsString(INTER);

        }
        /**
         * Each peak appears as "peakName.dimName" using its match dimension, separated by single
         * spaces, in set iteration order.
         */
        String getPeaksAsString(int mode) {
            Iterator iter = peakSets[mode].iterator();
            boolean first = true;
            StringBuffer sBuf = new StringBuffer();
            while (iter.hasNext()) {
                Peak peak = (Peak) iter.next();
                if (!first)  {
                    sBuf.append(" ");                
                } else {
                    first = false;
                }
                int iDim = peakCluster.getMatchDim(peak.peakList);
                sBuf.append(peak.getName()+"."+peak.peakList.getSpectralDim(iDim).getDimName());
            }
            return sBuf.toString();
       }

        /**
         * An atom is valid only when every intra and every inter peak names it; the first peak
         * that does not name it ends the scan.
         */
        boolean isAtomValid(Interp interp,String atomName) throws TclException {
            Boolean isValid = (Boolean) validAtoms.get(atomName);
            if (isValid == null) {
                boolean ok = true;
                for (int iMode = 0; iMode < 2; iMode++) {
                    Set peaks = peakSets[iMode];
                    Iterator iter = peaks.iterator();
                    while (iter.hasNext()) {
                        Peak peak = (Peak) iter.next();
                        if (!checkAtom(interp,atomName,peak)) {
                            ok = false;
                            break;
                        }
                    }
                    if (!ok) {
                        break;
                    }
                }
                isValid = Boolean.valueOf(ok);
                validAtoms.put(atomName,isValid);
            }
            
            return isValid;
        }
    }

    /**
     * One scored atom assignment between two clusters; matches alternates an atom name and the
     * PeakMatcher2 assigned to it, in sorted atom order.
     */
    static class Overlap  {
        int nMatches=0;
        double score=0.0;
        int iClust=0;
        int jClust=0;
        ArrayList matches=null;
        Overlap(int iClust, int jClust, int nPeaks, int nMatches, double score, ArrayList matches) {
            super();
            this.iClust = iClust;
            this.jClust = jClust;
            this.nMatches=nMatches;
            this.score=score;
            this.matches=matches;
        }
        
    }
    
    /**
     * Holds one set's settings and carries out the comparison, linking, fragment and pruning work
     * on peaks reached through the reference list.
     */
    class PeakCluster {
        /**
         * scoreLimit is passed to BioPPMScoreCmd as its threshold; sdevMul is passed only when
         * fitting to a sequence.
         */
        double scoreLimit = 0.001;
        double sdevMul = 1.0;
        PeakCluster(String name) {
        }

        String refListName = null;
        String refListDimName=null;
        /**
         * Replaced by the "new" subcommand with the reference list's index of the named dimension.
         */
        int refListDim=0;

        ArrayList peakLists = new ArrayList();
        /**
         * Keys are PeakList objects and values the Integer index of that list's match dimension.
         */
        HashMap matchMap = new HashMap();
        void addList(PeakList peakList) {
            peakLists.add(peakList);
        }
        ArrayList getLists() {
            return peakLists;
        }

        /**
         * A list not named in this set's "new" gives -1.
         */
        int getMatchDim(PeakList plist) {
            Integer value = (Integer) matchMap.get(plist);
            int dim=-1;
            if (value != null) {
                dim = value.intValue();
            }
            return dim;
        }
        /**
         * True when the two labels share at least one atom name after removing qualifiers. Blank
         * labels are filled from list patterns, but the blank text read before has no dot, so such
         * a pair returns false on this call.
         */
        boolean peaksCompatible(Interp interp,Peak peakI, Peak peakJ) throws TclException {
            int iDimI = getMatchDim(peakI.peakList);
            int iDimJ = getMatchDim(peakJ.peakList);
            String patternI=peakI.peakDim[iDimI].getUser();
            String patternJ=peakJ.peakDim[iDimJ].getUser();
              
            if (patternI.trim().equals("")) {
                peakI.peakDim[iDimI].setUser( peakI.peakList.getSpectralDim(iDimI).getPattern());
                setLabelAnchor(peakI);
            }
            if (patternJ.trim().equals("")) {
                peakJ.peakDim[iDimJ].setUser( peakJ.peakList.getSpectralDim(iDimJ).getPattern());
                setLabelAnchor(peakJ);
            }
            boolean result = false;
            int dotI =patternI.indexOf('.');
            if (dotI < 0) {
                return false;
            }
            int dotJ =patternJ.indexOf('.');
            if (dotJ < 0) {
                return false;
            }

            String[] atomPatsI = NvUtil.splitPattern(patternI.substring(dotI+1));
            String[] atomPatsJ = NvUtil.splitPattern(patternJ.substring(dotJ+1));
            for (int i = 0; i < atomPatsI.length; i++) {
                String aPatI = trimQualifier(atomPatsI[i]);
                for (int j = 0; j < atomPatsJ.length; j++) {
                    String aPatJ = trimQualifier(atomPatsJ[j]);
                    if (aPatI.equals(aPatJ)) {
                        result = true;
                        break;
                    }
                }
                if (result) {
                    break;
                }
            }
            return result;
        }
        /**
         * For each flagged (intra) member of iClust, walks every resonance of its match dimension
         * and each peak on it; where such a peak is a member of jClust, both dimensions are
         * unlinked.
         */
        void removeClusterLink(Interp interp, int iClust, int jClust) throws TclException {
            PeakList refList = PeakList.get(refListName);
            Peak iPeak = refList.getPeakByID(interp,iClust);
            Peak jPeak = refList.getPeakByID(interp,jClust);
            ArrayList iPeaks=PeakList.getLinks(iPeak, refListDim);
            ArrayList jPeaks=PeakList.getLinks(jPeak, refListDim);
            // A TreeSet needs Peak to be comparable, and contains uses that ordering rather than
            // identity.
            TreeSet jSet = new TreeSet(jPeaks);
            for (int ik=0;ik<iPeaks.size();ik++) {
                Peak iPeak2 = (Peak) iPeaks.get(ik);
                int iDim = getMatchDim(iPeak2.peakList);
                if (iPeak2.getFlag(1)) {
                    PeakDim peakDim = iPeak2.peakDim[iDim];
                    Iterator iter = iPeak2.peakDim[iDim].getIterator();
                    while (iter.hasNext()) {
                        PeakDimContrib peakDimContrib = (PeakDimContrib) iter.next();
                        Resonance resonance = peakDimContrib.getResonance();
                        ArrayList peaks = resonance.getPeaks();
                        for (int jk=0;jk<peaks.size();jk++) {
                            Peak peak = (Peak) peaks.get(jk);
                            if (jSet.contains(peak)) {
                                int jDim = getMatchDim(peak.peakList);
                                peakDim.unLink();
                                PeakDim jpeakDim = peak.peakDim[jDim];
                                jpeakDim.unLink();
                            }
                        }
                    }
                }
            }
        }
        /**
         * iClust may not already have a successor and jClust may not have a predecessor; the two
         * chain walks then refuse a link that would close a ring. All checks run before the best
         * overlap's matchers are linked.
         */
        void setClusterLink(Interp interp, int iClust, int jClust) throws TclException {
            PeakList refList = PeakList.get(refListName);
            if (refList == null) {
                throw new TclException(interp, "Cluster's reference list \""+refListName+"\" doesn't exist");
            }
            // check if already has links
            int[] links = getClusterLink(interp,iClust,1);
            if (links.length > 0) {
                throw new TclException(interp, "Cluster \""+iClust+"\" already has a link");
            }
            links = getClusterLink(interp,jClust,0);
            if (links.length > 0) {
                throw new TclException(interp, "Cluster \""+jClust+"\" already has a link");
            }
            // check for circular loops
            checkFragment(interp,iClust,0,jClust);
            checkFragment(interp,jClust,1,iClust);            


            ArrayList overlaps = overlap(interp, iClust, jClust);
            if ((overlaps) == null || (overlaps.size() ==0)) {
                throw new TclException(interp, "Cluster \""+iClust+"\" and \""+jClust+"\" don't overlap");
            }
            Overlap overlap = (Overlap) overlaps.get(0);

            ArrayList matches = overlap.matches;
            int m = matches.size();

            for (int i = 0; i < m; i += 2) {
                PeakMatcher2 matcher = (PeakMatcher2) overlap.matches.get(i + 1);
                matcher.makeLink(interp);
            }
        }
        /**
         * Direction 1 starts from members with flag 1 (intra) and follows their single resonance
         * to unflagged peaks, giving successor clusters; direction 0 does the reverse and gives
         * predecessors. Each peak found is followed on its reference-named dimension to peaks of
         * the reference list, whose ids (other than index) form the result. The set removes
         * duplicates; a member with more than one resonance raises an error and one with none is
         * skipped.
         */
        int[] getClusterLink(Interp interp, int index, int iDir) throws TclException {
            PeakList refList = PeakList.get(refListName);
            if (refList == null) {
                throw new TclException(interp, "Cluster's reference list \""+refListName+"\" doesn't exist");
            }
            int[] result = new int[0];
            Peak iPeak = refList.getPeakByID(interp,index);
            if (iPeak != null) {
                // get all intra peaks which are connected to each  of the peaks connected to iPeak
                ArrayList iPeaks=PeakList.getLinks(iPeak, refListDim);                

                Set set = new HashSet();
                for (int ik=0;ik<iPeaks.size();ik++) {
                    Peak peak = (Peak) iPeaks.get(ik);
                    // Direction 0 starts only from unflagged members, direction 1 only from
                    // flagged ones.
                    if ((iDir == 0) && peak.getFlag(1)) {
                        continue;
                    }
                    if ((iDir == 1) && !peak.getFlag(1)) {
                        continue;
                    }

                    int dim = getMatchDim(peak.peakList);
                    if (dim != -1){
                        ArrayList resonances = peak.peakDim[dim].getResonances();
                        Resonance resonance = null;
                        if (resonances.size() == 1) {
                            resonance = (Resonance) resonances.get(0);

                            if (resonance == null) {
                                throw new TclException(interp,"Null resonance in getting link for "+peak.peakDim[dim].getName());
                            }
                            ArrayList resonancePeaks = resonance.getPeaks();
                            for (int ir = 0; ir < resonancePeaks.size(); ir++) {
                                Peak linkPeak = (Peak) resonancePeaks.get(ir);
                                // The peak across the link must carry the opposite flag from the
                                // member it was reached from.
                                if ((iDir == 1) && linkPeak.getFlag(1)) {
                                    continue;
                                }
                                if ((iDir == 0) && !linkPeak.getFlag(1)) {
                                    continue;
                                }
                                
                                if ((linkPeak != null)  && (linkPeak != peak) && (linkPeak != iPeak)) {
                                    // get the reference dim for this peak and to compare to peaks 
                                    //   linked to it to get the next cluster
                                    
                                    
                                    int linkRefDim = getRefDim(linkPeak);
                                    ArrayList resonances2 = linkPeak.peakDim[linkRefDim].getResonances();          
                                    Resonance resonance2 = (Resonance) resonances2.get(0);
                                    ArrayList resonancePeaks2 = resonance2.getPeaks();
                                    for (int ir2 = 0; ir2 < resonancePeaks2.size(); ir2++) {
                                        Peak linkPeak2 = (Peak) resonancePeaks2.get(ir2);
                                        if (linkPeak2.peakList == refList) {
                                            int newIndex = linkPeak2.getIdNum();
                                            if (newIndex != index) {
                                                set.add(newIndex);
                                            }
                                        }
                                    }
                                }
                            }
                            
                        } else if (resonances.size() != 0) {
                          throw new TclException(interp,"More than one resonance linked to "+peak.peakDim[dim].getName());
                        }
                    }
                }
                result = new int[set.size()];
                Iterator iter = set.iterator();
                int j = 0;
                while (iter.hasNext()) {
                    result[j++] = (Integer) iter.next();
                } 

            }

            return result;
        }

        /**
         * Result is a two-element list: predecessor ids from direction 0, then successor ids from
         * direction 1.
         */
        void getClusterLinks(Interp interp, int index) throws TclException {
            PeakList refList = PeakList.get(refListName);
            if (refList == null) {
                throw new TclException(interp, "Cluster's reference list \""+refListName+"\" doesn't exist");
            }
            TclObject list= TclList.newInstance();
            for (int iDir = 0; iDir < 2; iDir++) {                    
                TclObject list2 = TclList.newInstance();
                int[] links = getClusterLink(interp,index,iDir);
                for (int i = 0; i < links.length; i++) {
                    TclList.append(interp, list2, TclInteger.newInstance(links[i]));
                }
                TclList.append(interp , list, list2);                
            }
            interp.setResult(list);
        }            

        void getFragment(Interp interp, int index) throws TclException {
            PeakList refList = PeakList.get(refListName);
            if (refList == null) {
                throw new TclException(interp, "Cluster's reference list \""+refListName+"\" doesn't exist");
            }
        }
        /**
         * Walks the chain both ways from index and returns its ids in chain order.
         */
        void extendFragment(Interp interp, int index) throws TclException {
            ArrayList<Integer> fragList = new ArrayList();
            extendFragment(interp,fragList,index);
            TclObject list= TclList.newInstance();
            int n = fragList.size();
            for (int i=0;i<n;i++) {
                TclList.append(interp, list, TclInteger.newInstance(fragList.get(i)));
            }
            interp.setResult(list);
        }

        void extendFragment(Interp interp, ArrayList<Integer> fragList ,int index) throws TclException {
            // Predecessors run first, so they are inserted at the front; successors then append to
            // the same list.
            extendFragment(interp,fragList,index,0);
            extendFragment(interp,fragList,index,1);
        }

        /**
         * Follows only the first link in this direction, adding it at the front for direction 0 or
         * the end for direction 1, then recurses from it. An id already present raises a loop
         * error. Example: 5 with predecessor 3, whose predecessor is 1, and successor 8 gives 1,
         * 3, 5, 8.
         */
        void extendFragment(Interp interp, ArrayList<Integer> fragList,int index, int iDir) throws TclException {
            // Seeds the list only when empty, so the second direction reuses the list the first
            // one filled.
            if (fragList.isEmpty()) {
                fragList.add(index);                
            }
            int links[] = getClusterLink(interp,index,iDir);
            for (int i=0;i<links.length;i++) {
                if (i>=1) break;
                if (fragList.contains(links[i])) {
                    System.out.println(fragList.toString());
                    throw new TclException(interp, "Loop in fragment adding "+links[i]+" in dir "+iDir);
                }
                if (iDir==1) {
                    fragList.add(links[i]);
                } else {
                    fragList.add(0,links[i]);
                }
            }
            if (links.length > 0) {
                extendFragment(interp,fragList,links[0],iDir);
            }
        }
        
        void checkFragment(Interp interp,int index, int checkLink) throws TclException {
            checkFragment(interp,index,0,checkLink);
            checkFragment(interp,index,1,checkLink);
        }

        /**
         * Follows the first link in one direction until the chain ends, failing as soon as
         * checkLink is the next cluster.
         */
        void checkFragment(Interp interp, int index, int iDir, int checkLink) throws TclException {
            int links[] = getClusterLink(interp,index,iDir);
            if (links.length >0) {
               if (links[0] == checkLink) {
                   throw new TclException(interp, "Error: forming circular fragment at cluster \""+index+"\"");
               }
                checkFragment(interp,links[0],iDir,checkLink);
            }
        }

        /**
         * Returns an empty list when the reference peak is missing, invalid or has negative
         * status; otherwise lists member names, skipping invalid or negative-status members.
         */
        void get(Interp interp, int index) throws TclException {
            PeakList refList = PeakList.get(refListName);
            if (refList == null) {
                throw new TclException(interp, "Cluster's reference list \""+refListName+"\" doesn't exist");
            }
            Peak refPeak = refList.getPeakByID(interp,index);
            TclObject list= TclList.newInstance();
            if ((refPeak != null) && refPeak.isValid() && (refPeak.getStatus() >= 0)) {
                ArrayList peaks=PeakList.getLinks(refPeak, refListDim);
                for (int iPeak = 0; iPeak < peaks.size(); iPeak++) {
                    Peak peak = (Peak) peaks.get(iPeak);
                    if ((peak == null) || (!peak.isValid()) || (peak.getStatus() < 0)) {
                        continue;
                    }
                    TclList.append(interp, list, TclString.newInstance(peak.getName()));
                }
            }
        
            interp.setResult(list);
        }
        Peak getRefPeak(Interp interp, int iPeak) throws TclException {
            PeakList refList = PeakList.get(refListName);
            if (refList == null) {
                throw new TclException(interp, "Cluster's reference list \""+refListName+"\" doesn't exist");
            }
            Peak peak = refList.getPeakByID(interp,iPeak);
            return peak;
        }

        /**
         * Finds the dimension of the peak's own list whose name equals the reference dimension
         * name, falling back to 0 when none matches.
         */
        int getRefDim(Peak peak) {
            PeakList.get(refListName);
            PeakList peakList = peak.peakList;
            int dimNum=0;
            for (int i=0;i<peakList.nDim;i++) {
                String dimName = peakList.getSpectralDim(i).getDimName();
                if (dimName.equals(refListDimName)) {
                    dimNum = i;
                    break;
                }
            }
            return dimNum;
        }

    /**
     * Same member filtering as get, but returns the Peak objects.
     */
    ArrayList getAsList(Interp interp, int index) throws TclException {
        ArrayList result = new ArrayList();
           
        PeakList refList = PeakList.get(refListName);
        if (refList == null) {
            throw new TclException(interp, "Cluster's reference list \""+refListName+"\" doesn't exist");
        }
        Peak peak = refList.getPeakByID(interp,index);
        if ((peak != null) && peak.isValid() && (peak.getStatus() >= 0))  {
            ArrayList peaks = PeakList.getLinks(peak, refListDim);
            for (int i=0;i<peaks.size();i++) {
                Peak peak2 = (Peak) peaks.get(i);
                if ((peak2 == null) || (!peak2.isValid()) || (peak2.getStatus() < 0)) {
                    continue;
                }
                result.add(peak2);
            }            
        }
        return result;
    }


    /**
     * Mean shift of the valid members in the named dimension, e.g. 8.1 and 8.3 give 8.2; every
     * member's list must have that dimension or the call fails.
     */
    double getPPM(Interp interp, int index, String dimName) throws TclException {
        ArrayList peaks = getAsList(interp,index);
        if (peaks.size() == 0) {
            throw new TclException(interp,"No peaks to get ppm from");
        }
        double sum = 0.0;
        for (int i=0;i<peaks.size();i++) {
            Peak peak = (Peak) peaks.get(i);
            int iDim = peak.peakList.getListDim(dimName);
            if (iDim < 0) {
                throw new TclException(interp,"Invalid dimension \""+dimName+"\"");
            }
            double ppm = peak.peakDim[iDim].getChemShiftValue();
            sum += ppm;
        }
        
        return sum / peaks.size();
    }
       

        /**
         * resetLabels must run first: it overwrites every member label with its list pattern, so
         * pruning starts again from the list patterns for every cluster.
         */
        void checkInterInIntra(Interp interp) throws TclException {
            resetLabels(interp);
            PeakList refList = PeakList.get(refListName);
            if (refList == null) {
                throw new TclException(interp, "Cluster's reference list \""+refListName+"\" doesn't exist");
            }

            // Reference peaks are visited by list position, not by id.
            int n = refList.size();
            for (int i=0;i<n;i++) {
                Peak peak = refList.getPeak(i);
                pruneRedundantPeaks(interp,peak);
            }
        }

        /**
         * Indices are reference peak ids; a negative one makes that side range over every
         * reference peak. When both indices are negative, overlaps stays null: every pair is still
         * compared, filling blank labels, but null is returned.
         */
        ArrayList overlap(Interp interp, int iClust, int jClust) throws TclException {

            PeakList refList = PeakList.get(refListName);
            if (refList == null) {
                throw new TclException(interp, "Cluster's reference list \""+refListName+"\" doesn't exist");
            }
            int iFirst=0;
            int iLast=refList.size()-1;
            int jFirst=0;
            int jLast=iLast;
            if (iClust >= 0) {
                // Ids become positions in the reference list, since the loops index peaks by
                // position.
                iFirst=iLast=refList.getPeaks().indexOf(refList.getPeakByID(interp,iClust));
            } 
            if (jClust >= 0) {
                jFirst=jLast=refList.getPeaks().indexOf(refList.getPeakByID(interp,jClust));
            }
            int maxLast = refList.size()-1;
            // Clamps the ranges to the last position of the reference list.
            iLast = (iLast <= maxLast) ? iLast : maxLast;
            jLast = (jLast <= maxLast) ? jLast : maxLast;
           
            ArrayList overlaps=null;
            if ((iClust != -1) || (jClust != -1)) {
                overlaps = new ArrayList();
            }
            for (int i=iFirst;i<=iLast;i++) {
                
                for (int j=jFirst;j<=jLast;j++) {
                   // A cluster is never compared with itself. Ordered pairs are used: (i, j) takes
                   // "i" peaks from i and "i-1" peaks from j, so (j, i) is a separate comparison.
                   if (i==j) {
                       continue;
                   }
                    Peak iPeak = refList.getPeak(i);
                    Peak jPeak = refList.getPeak(j);
                    ArrayList overlaps2 = compareClusters(interp,iPeak,jPeak);
                    if ((overlaps2 != null) && (overlaps != null)) {
                        overlaps.addAll(overlaps2);                       
                    }
                }
            }
            if (overlaps != null) {
                sortOverlaps(overlaps);
            }
            return overlaps;
        }
        /**
         * Sorts in place through Colt's index-based quickSort; the comparator returns -1 when A's
         * score is larger, so higher scores come first.
         */
        void sortOverlaps(final ArrayList overlaps) {            
            Swapper swapper =new Swapper() {
                public void swap(int a, int b) {
                    Overlap overlapA = (Overlap) overlaps.get(a);
                    Overlap overlapB = (Overlap) overlaps.get(b);
                    overlaps.set(b, overlapA);
                    overlaps.set(a, overlapB);
                }};

            IntComparator comp = new IntComparator() {
                public int compare(int a, int b) {
                    Overlap overlapA = (Overlap)overlaps.get(a);
                    Overlap overlapB = (Overlap)overlaps.get(b);
                    double scoreA = overlapA.score; 
                    double scoreB = overlapB.score; 
                    return (scoreA == scoreB) ? 0 : (scoreA < scoreB ? +1 : -1);
                }
            };
            GenericSorting.quickSort(0, overlaps.size(), comp, swapper);
        }

        /**
         * Atom names from the label after the dot with qualifiers removed, interned. A blank label
         * falls back to the list pattern without being written back.
         */
        String[] getAtomNames(Interp interp,Peak peak,int iDim) throws TclException {
            String pattern = peak.peakDim[iDim].getUser();
            if (pattern.trim().equals("")) {
                pattern = peak.peakList.getSpectralDim(iDim).getPattern();                
            }
            int dot = pattern.indexOf('.');
            if (dot == -1) {
                throw new TclException(interp,"Invalid pattern \""+pattern+"\"");
            }
            String aPat = pattern.substring(dot+1);
            String[] aPats = NvUtil.splitPattern(aPat);
            String[] atomNames = new String[aPats.length];
            for (int ik=0;ik<aPats.length;ik++) {
                aPats[ik] = trimQualifier(aPats[ik]);
                atomNames[ik] = aPats[ik].intern();
            }
            return atomNames;
        }        
        
        /**
         * Union of atom names from every list's match-dimension pattern; the TreeSet's sorted
         * order is the order compareClusters offers atoms to matchers.
         */
        String[] getAtomNames(Interp interp) throws TclException {
            TreeSet atomSet = new TreeSet();
            ArrayList cPeakLists = getLists();
            for (int iList=0;iList<cPeakLists.size();iList++) {
                PeakList list = (PeakList) cPeakLists.get(iList);
                int dim = getMatchDim(list);
                if (dim >= 0) {
                    String pattern = list.getSpectralDim(dim).getPattern();
                    int dot = pattern.indexOf('.');
                    if (dot == -1) {
                        throw new TclException(interp,"Invalid pattern \""+pattern+"\"");
                    }
                    String aPat = pattern.substring(dot+1);
                    String[] aPats = NvUtil.splitPattern(aPat);
                    for (int ik=0;ik<aPats.length;ik++) {
                        aPats[ik] = trimQualifier(aPats[ik]);
                        atomSet.add(aPats[ik]);
                    }
                }
            }
            String[] atomNames = new String[atomSet.size()];

            Iterator iter = atomSet.iterator();
            int j=0;
            while (iter.hasNext()) {
                atomNames[j++] = (String) iter.next();
            }
            return atomNames;
        }        

        /**
         * Finds atom assignments linking the "i" side of iPeak's cluster to the "i-1" side of
         * jPeak's cluster. Peaks are paired by closest shift, pairs are merged into matchers, and
         * every ordering of the matchers assigns atoms greedily; each distinct assignment that
         * scores is returned as an Overlap.
         */
        ArrayList compareClusters(Interp interp,Peak iPeak, Peak jPeak) throws TclException {
            if ((iPeak  == null) || (jPeak == null)) {
                return null;
            }
              
            ArrayList iPeaks=PeakList.getLinks(iPeak, refListDim);
            ArrayList jPeaks=PeakList.getLinks(jPeak, refListDim);

            ArrayList iPeaks2 = new ArrayList();
            ArrayList jPeaks2 = new ArrayList();
            ArrayList overlaps = new ArrayList();

            Peak peakI=null;
            Peak peakJ=null;

            for (int i=0;i<iPeaks.size();i++) {
                peakI = (Peak) iPeaks.get(i);
                // The i side keeps members whose residue part lists "i" among possibly several
                // residue patterns.
                if (checkResPattern(interp,"i",peakI,false)) {
                    iPeaks2.add(peakI);
                }
            }

            for (int j=0;j<jPeaks.size();j++) {
                peakJ = (Peak) jPeaks.get(j);
                // The j side keeps only members whose residue part is exactly the single pattern
                // "i-1", so ambiguous labels are excluded there.
                if (checkResPattern(interp,"i-1",peakJ,true)) {
                    jPeaks2.add(peakJ);
                }
            }

            Peak[] pair;
            ArrayList peakPairs = new ArrayList();
            double minDelta,ppmI,ppmJ,delta;
            // check if discrete peak pairs are OK
            // match peak I's individually to closest J peaks
            int iDimI,iDimJ;
            boolean[] jPeaksUsed = new boolean[jPeaks2.size()];
            // Forward pass: each i peak pairs with the closest compatible j peak strictly within
            // the i peak's tolerance. Example: tolerance 0.2, i at 54.0, j candidates 54.15 and
            // 53.9 give deltas 0.15 and 0.1, so 53.9 is chosen. Several i peaks may choose the
            // same j peak.
            for (int i=0;i<iPeaks2.size();i++) {
                peakI = (Peak) iPeaks2.get(i);
                iDimI = getMatchDim(peakI.peakList);
                double tol = peakI.peakList.getSpectralDim(iDimI).getIdTol();
                ppmI = peakI.peakDim[iDimI].getChemShiftValue();
                minDelta = Double.MAX_VALUE;
                int minJ = 0;
                Peak minPeak = null;
 
                // find closest peak in J peaks
                for (int j=0;j<jPeaks2.size();j++) {
                    peakJ = (Peak) jPeaks2.get(j);
                    if (peaksCompatible(interp,peakI,peakJ)) {
                        iDimJ = getMatchDim(peakJ.peakList);
                        ppmJ = peakJ.peakDim[iDimJ].getChemShiftValue();
                        delta = Math.abs(ppmI-ppmJ);
                        if ((delta < tol) && (delta < minDelta)) {
                            minDelta = delta;
                            minPeak = peakJ;
                            minJ = j;
                        }                    
                    }
                }
                if (minPeak != null) {
                    pair=new Peak[2];
                    pair[0]=peakI;
                    pair[1]=minPeak;
                    jPeaksUsed[minJ] = true;
                    peakPairs.add(pair);
                }
            }
            
            // check unused peak J's and match with closest I
            for (int j=0;j<jPeaks2.size();j++) {
                peakJ = (Peak) jPeaks2.get(j);
                if (!jPeaksUsed[j]) {
                    iDimJ = getMatchDim(peakJ.peakList);
                    double tol = peakJ.peakList.getSpectralDim(iDimJ).getIdTol();
                    ppmJ = peakJ.peakDim[iDimJ].getChemShiftValue();
                    minDelta = Double.MAX_VALUE;
                    Peak minPeak = null;
                    for (int i=0;i<iPeaks2.size();i++) {
                        peakI = (Peak) iPeaks2.get(i);
                        if (peaksCompatible(interp,peakI,peakJ)) {
                            iDimI = getMatchDim(peakI.peakList);
                            ppmI = peakI.peakDim[iDimI].getChemShiftValue();
                            delta = Math.abs(ppmI-ppmJ);
                            if ((delta < tol) && (delta < minDelta)) {
                                minDelta = delta;
                                minPeak = peakI;
                            }                    
                        }
                    }
                    if (minPeak != null) {
                        pair=new Peak[2];
                        pair[0]=minPeak;
                        pair[1]=peakJ;
                        peakPairs.add(pair);
                    }
                }
            }

         
            // pick each original pair and find other pairs that overlap with it
            //   in the specified tolerance, removing from list if combined in one matcher
            boolean[] added = new boolean[peakPairs.size()];
            ArrayList peakMatchers = new ArrayList();

            // Each pair not yet grouped starts a matcher; later ungrouped pairs whose i peak lies
            // within the starting pair's tolerance of its i peak join it. Distances are measured
            // from that first i peak, not from the matcher's mean.
            for (int i=0;i<peakPairs.size();i++) {
                pair = (Peak[]) peakPairs.get(i);
                PeakMatcher2 peakMatcher = null;
                if (!added[i]) {
                    peakMatcher = new PeakMatcher2(this);
                    peakMatchers.add(peakMatcher);
                    added[i] = true;
                    peakMatcher.addIntra(pair[0]);
                    peakMatcher.addInter(pair[1]);
                    
                }
                int iDimI2 = getMatchDim(pair[0].peakList);
                if (pair[0] == null) {
                    System.out.println("null pair");
                } else if (pair[0].peakList == null) {
                    System.out.println("null peaklist");
                } else if (pair[0].peakList.getSpectralDim(iDimI2) == null) {
                    System.out.println("null peaklist dim "+iDimI2);
                }

                double tolI = pair[0].peakList.getSpectralDim(iDimI2).getIdTol();
                double ppmI2 = pair[0].peakDim[iDimI2].getChemShiftValue();
                for (int j=i+1;j<peakPairs.size();j++) {
                    if (!added[j] && (peakMatcher != null)) {
                            Peak[] pair2 = (Peak[]) peakPairs.get(j);
                            int iDimJ2 = getMatchDim(pair2[0].peakList);
                            double ppmJ2 = pair2[0].peakDim[iDimJ2].getChemShiftValue();
                            double delta2 = Math.abs(ppmI2-ppmJ2);
                            if (delta2 < tolI) {
                                added[j] = true;
                                peakMatcher.addIntra(pair2[0]);
                                peakMatcher.addInter(pair2[1]);
                            }
                    }
                }
            }

            int nPeaks=0;
            double score=0.0;
            Overlap overlap = null;
            String[] atomNames = getAtomNames(interp);
            PeakMatcher2[] matcherAssignments = new PeakMatcher2[atomNames.length];
            boolean[] atomUsed = new boolean[atomNames.length];
            StringBuffer sBuf = new StringBuffer();
            Map atomMap = new HashMap();
            // For each ordering of the matchers, each matcher in turn takes the first unused atom,
            // in sorted order, that all its peaks name. Example: matcher A names ca and cb and
            // matcher B names ca; order A, B gives A=ca, B none, while order B, A gives B=ca,
            // A=cb.
            Permutations perms =  new Permutations(peakMatchers.size());
            while (perms.hasNext()) {       
                int nMatches=0;
                int[] peakIndices = perms.next(); 
                matcherAssignments = new PeakMatcher2[atomNames.length];
                String[] peakAtoms = new String[peakMatchers.size()];
                for (int i=0;i<peakAtoms.length;i++) {
                    peakAtoms[i] = ".";
                }

                atomUsed = new boolean[atomNames.length];
                String[] aNames = new String[atomNames.length]; //strings to check pattern against
                double[] ppms = new double[atomNames.length]; // ppms of peaks;
                for (int iAtom=0;iAtom<atomNames.length;iAtom++) {
                  aNames[iAtom]="";
                }

                for (int i=0;i<peakMatchers.size();i++) {
                    PeakMatcher2 peakMatcher = (PeakMatcher2) peakMatchers.get(peakIndices[i]);
                    for(int iAtom=0;iAtom<atomNames.length;iAtom++) {
                        if (atomUsed[iAtom]) {
                            continue;
                        }
                        if (peakMatcher.isAtomValid(interp,atomNames[iAtom])) {
                            peakAtoms[peakIndices[i]] = atomNames[iAtom];
                            
                            matcherAssignments[iAtom] = peakMatcher;
                            aNames[iAtom] = atomNames[iAtom];
                            ppms[iAtom] = peakMatcher.ppm;
                            nMatches++;
                            atomUsed[iAtom] = true;
                            break;
                        }
                    }
                }
                // The key lists each matcher's atom in matcher-index order, with "." for none;
                // orderings that lead to an assignment already seen are skipped.
                sBuf.setLength(0);
                for (int i=0;i<peakMatchers.size();i++) {
                    sBuf.append(peakAtoms[i]);
                }
                // skip assignment patterns already seen
                if (atomMap.get(sBuf.toString()) == null) {
                    atomMap.put(sBuf.toString(),peakAtoms);
                    if (nMatches > 0) {
                        // matches now have the peaks in order by peakMatchers array index order
                        ArrayList resList = BioPPMScoreCmd.scoreAtomPPM(scoreLimit,aNames,ppms);
                        ArrayList matchedPeaks = new ArrayList();

                        if (resList.size() > 0) {
                            score = 0.0;
                            for (int iAtom=0;iAtom<atomNames.length;iAtom++) {
                                if (aNames[iAtom].equals("")) {
                                    continue;
                                }
                                PeakMatcher2 matcher = matcherAssignments[iAtom];
                                score += matcher.getScore();
                                matchedPeaks.add(aNames[iAtom]);
                                matchedPeaks.add(matcher);
                            }
                            overlap = new Overlap(iPeak.getIdNum(),jPeak.getIdNum(),nPeaks,nMatches,score,matchedPeaks);
                            overlaps.add(overlap);
                        } 
                    }
                }
            }
           
            return overlaps;
        }

        /**
         * True when a residue part of the match-dimension label, with qualifiers removed, equals
         * testResPattern; with monoPat the label must hold exactly one residue pattern. A blank
         * label is filled, anchored and pruned and then re-read.
         */
        boolean checkResPattern(Interp interp, String testResPattern, Peak peak, boolean monoPat) throws TclException {
            int iDim = getMatchDim(peak.peakList);
            if (iDim < 0) {
                return false;
            }
            String pattern = peak.peakDim[iDim].getUser();
            if (pattern.trim().equals("")) {
                peak.peakDim[iDim].setUser( peak.peakList.getSpectralDim(iDim).getPattern());
                setLabelAnchor(peak);
                // Passes this member peak where other callers pass a reference peak, so pruning
                // works on the peaks linked to it along the reference dimension.
                pruneRedundantPeaks(interp,peak);
                pattern = peak.peakDim[iDim].getUser();
            }
            boolean result = false;
            int dot = pattern.indexOf('.');
            if (dot >= 0) {
                String[] resPats = NvUtil.splitPattern(pattern.substring(0,dot));
                if ((!monoPat) || (resPats.length == 1)) {
                    for (int i = 0; i < resPats.length; i++) {
                        String resPat = trimQualifier(resPats[i]);
                        if (resPat.equals(testResPattern)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
            return result;
        }

       /**
        * Residue patterns are compared here without removing qualifiers, so "i-1{G}" does not
        * equal "i-1", while atom names are compared with qualifiers removed.
        */
       boolean checkAtom(Interp interp, String atomName, String testResPattern, Peak peak) throws TclException {            
            int iDim = getMatchDim(peak.peakList);
            String pattern = peak.peakDim[iDim].getUser();
            if (pattern.trim().equals("")) {
                peak.peakDim[iDim].setUser( peak.peakList.getSpectralDim(iDim).getPattern());
                setLabelAnchor(peak);
                pruneRedundantPeaks(interp,peak);
                pattern = peak.peakDim[iDim].getUser();
            }
            boolean result = false;
            int dot = pattern.indexOf('.');
            if (dot >= 0) {
                boolean ok=false;
                String[] resPats = NvUtil.splitPattern(pattern.substring(0,dot));
                String[] atomPats = NvUtil.splitPattern(pattern.substring(dot+1));
                for (int i=0;i<resPats.length;i++) {
                    if (resPats[i].equals(testResPattern)) {
                        ok=true;
                        break;
                    }
                }
                if (ok) {
                    for (int i = 0; i < atomPats.length; i++) {
                        String aPat = trimQualifier(atomPats[i]);
                        if (aPat.equals(atomName)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
            return result;
        }

        /**
         * The assignments are discarded; calling this only fills blank labels and prunes as a side
         * effect of getClusterAtoms.
         */
        void getIntraPeaks(Interp interp,int i) throws TclException {
            PeakList refList = PeakList.get(refListName);
            Peak iPeak = refList.getPeakByID(interp,i);
            getClusterAtoms(interp,iPeak);
        }

        /**
         * Enumerates assignments of this cluster's "i-1" atoms to its peaks. Each atom name maps
         * to the peaks naming it, near-duplicates are dropped, and PermuteExclusiveArrays proposes
         * one peak index per atom. Each proposal the scorer accepts becomes a flat list of atom
         * name and "peak.dim".
         */
        ArrayList getClusterAtoms(Interp interp, Peak iPeak) throws TclException {
            ArrayList iPeaks=PeakList.getLinks(iPeak, refListDim);
            ArrayList iPeaks2 = new ArrayList();
            for (int i=0;i<iPeaks.size();i++) {
                Peak peakI = (Peak) iPeaks.get(i);
                // Only members whose label is the single residue pattern "i-1" are candidates.
                if (checkResPattern(interp,"i-1",peakI,true)) {
                    iPeaks2.add(peakI);
                }
            }
            String[][] aPats=new String[iPeaks2.size()][];
            HashList listMap = new HashList();
            
            // fill hashtable of atom type names and points to peaks.
            for (int ik=0;ik<iPeaks2.size();ik++) {
                Peak peak = (Peak) iPeaks2.get(ik);
                int dim = getMatchDim(peak.peakList);
                if (dim >= 0) {
                    String pattern = getPattern(interp,peak,dim);
                    int dot = pattern.indexOf('.');
                    if (dot == -1) {
                        throw new TclException(interp,"Invalid pattern \""+pattern+"\"");
                    }
                    String aPat = pattern.substring(dot+1);
                    aPats[ik] = NvUtil.splitPattern(aPat);
                    for (int iPat=0;iPat<aPats[ik].length;iPat++) {
                        String aName = trimQualifier(aPats[ik][iPat]);
                        listMap.add(aName,ik);
                    }
                    
                }
            }
            
            int[][] atomPeaks = new int[listMap.size()][]; //array of arrays with unique indices of peaks for each atom group
            String[] aNames = new String[listMap.size()]; //strings to check pattern against

            Iterator iter = listMap.iterator();
            int j = 0;
            while (iter.hasNext()) {
                Object key = iter.next();
                aNames[j]=(String)key;
                ArrayList list = listMap.list(key);
                ArrayList newList=new ArrayList();
                for (int k=0;k<list.size();k++) {
                    Integer kInt = (Integer) list.get(k);
                    Peak refPeak = (Peak) iPeaks2.get(kInt);
                    int dim = getMatchDim(refPeak.peakList);
                    String refPat = getPattern(interp,refPeak,dim);
                    double refPPM = refPeak.peakDim[dim].getChemShiftValue();
                    double tol = refPeak.peakList.getSpectralDim(dim).getIdTol();
                    boolean dupPeak = false;
                    // if multiple peaks have the same pattern and ppm within tolerance count only once
                    for (int ir=0;ir<newList.size();ir++) {
                        Integer rInt = (Integer) newList.get(ir);
                        Peak peak = (Peak) iPeaks2.get(rInt);
                        dim = getMatchDim(peak.peakList);
                        String pat = getPattern(interp,peak,dim);
                        double ppm = peak.peakDim[dim].getChemShiftValue();
                        if (refPat.equals(pat)) {
                            if (Math.abs(refPPM-ppm) < tol) {
                                dupPeak = true;
                            }
                        }
                    }
                    if (!dupPeak) {
                        newList.add(kInt);
                    }
                }
                atomPeaks[j] = new int[newList.size()];
                for (int i=0;i<newList.size();i++) {
                    atomPeaks[j][i]= (Integer) newList.get(i);
                }
                j++;
            }
            ArrayList matchedPeaks = new ArrayList();
            PermuteExclusiveArrays perms = new PermuteExclusiveArrays(atomPeaks);
            while (perms.hasNext()) {       
                ArrayList matchedPeaks1 = new ArrayList();
                int[] peakIndices = perms.next(); 
                double ppms[]=new double[aNames.length];
                Peak peaks[]=new Peak[aNames.length];
                for (int ik=0;ik<aNames.length;ik++) {
                    Peak peak = (Peak) iPeaks2.get(peakIndices[ik]);
                    peaks[ik]=peak;
                    int dim = getMatchDim(peak.peakList);
                    double ppm = peak.peakDim[dim].getChemShiftValue();
                    ppms[ik]= ppm;
                }

                // Uses a fixed limit of 0.001 rather than scoreLimit, so the "limit" subcommand
                // does not affect this path.
                ArrayList resList = BioPPMScoreCmd.scoreAtomPPM(0.001,aNames,ppms);
                if ((resList != null) && (resList.size() > 0)) {
                    for (int ik=0;ik<aNames.length;ik++) {
                        matchedPeaks1.add(aNames[ik]);
                        int dim = getMatchDim(peaks[ik].peakList);
                          matchedPeaks1.add(peaks[ik].getName()+"."+peaks[ik].peakList.getSpectralDim(dim).getDimName());
                    }
                     matchedPeaks.add(matchedPeaks1);
                }
            }
            
            return matchedPeaks;
        }
        
        /**
         * Overwrites the user label of every dimension of every cluster member with its list
         * pattern, discarding earlier assignments.
         */
        void resetLabels(Interp interp) throws TclException {
            PeakList refList = PeakList.get(refListName);
            if (refList == null) {
                throw new TclException(interp, "Cluster's reference list \""+refListName+"\" doesn't exist");
            }
            int n = refList.size();
            for (int i=0;i<n;i++) {
                Peak iPeak = refList.getPeak(i);
                ArrayList iPeaks=PeakList.getLinks(iPeak, refListDim);
                for (int ik=0;ik<iPeaks.size();ik++) {
                    Peak peak = (Peak) iPeaks.get(ik);
                    int nDim = peak.peakList.nDim;
                    for (int iDim=0;iDim<nDim;iDim++) {
                        peak.peakDim[iDim].setUser(peak.peakList.getSpectralDim(iDim).getPattern());
                        setLabelAnchor(peak);
                    }
                    setLabelAnchor(peak);
                }
            }          
        }

        /**
         * Keeps peaks that sit on the given list and have non-negative status; a null input gives
         * an empty list.
         */
        ArrayList getPeaksFromList(ArrayList peaks, PeakList peakList) {
            ArrayList listPeaks = new ArrayList();
            if (peaks != null)  {
                for (int i=0;i<peaks.size();i++) {
                    Peak peak = (Peak) peaks.get(i);        
                    if ((peak.getStatus() >=0) && (peak.peakList == peakList)) {
                        listPeaks.add(peak);
                    }
                }
            }
            return listPeaks;
        }
        
        /**
         * Sets Tcl variables intensity and ctr in the interpreter's current scope, where they stay
         * after the call, then evaluates the braced test with expr. Example: "set intensity
         * 1200.0;set ctr 54.1;expr {$intensity>0}".
         */
        boolean checkCriteria(Interp interp, String testExpr, double intensity, final double ctr, int dim) throws TclException {
            String test = "set intensity "+ intensity+";set ctr "+(ctr)+";expr "+ testExpr;
            interp.eval(test);
            TclObject result = interp.getResult();
            return TclBoolean.get(interp,result);
        }
        /**
         * Rebuilds a label keeping its residue part and dot, every unqualified atom, and each
         * qualified atom whose braced test holds, with the qualifier removed. Example:
         * "i-1.ca,cb{$intensity<0}" at intensity 500 becomes "i-1.ca". A label without a dot is
         * returned unchanged.
         */
        String getValidPattern(Interp interp, Peak peak, double intensity, double ctr,int dim)  throws TclException {                                                       
            String pattern = peak.peakDim[dim].getUser();            
            int dot = pattern.indexOf('.');
            if (dot == -1) {
                return pattern;
            }
            String rPat = pattern.substring(0,dot+1);
            String aPat = pattern.substring(dot+1);
            String aPats[] = NvUtil.splitPattern(aPat);
            StringBuilder validPattern = new StringBuilder();
            validPattern.append(rPat);
            for (int i=0;i<aPats.length;i++) {
                int leftBracePos = aPats[i].indexOf("{");
                int rightBracePos = aPats[i].lastIndexOf("}");
                // An atom with only one of the braces is treated as unqualified and kept as
                // written.
                if (leftBracePos == -1 || rightBracePos == -1) {
                    if (validPattern.charAt(validPattern.length()-1) != '.') {
                        validPattern.append(',');
                    }
                    validPattern.append(aPats[i]);
                } else {
                    String testExpr = aPats[i].substring(leftBracePos,rightBracePos+1);
                    if (checkCriteria(interp, testExpr, intensity, ctr, dim )) {
                        if (validPattern.charAt(validPattern.length()-1) != '.') {
                            validPattern.append(',');
                        }
                        validPattern.append(aPats[i].substring(0,leftBracePos));
                    }
                }

            }
            return validPattern.toString();
        }


        /**
         * Applies getValidPattern to every dimension of every given peak, filling blank labels
         * from list patterns first. Kept atoms lose their qualifiers, so a later pass does not
         * test them again.
         */
        void pruneByPattern(Interp interp, ArrayList iPeaks) throws TclException  {

            for (int i=0;i<iPeaks.size();i++) {
                Peak peak = (Peak) iPeaks.get(i);
                double intensity = peak.getIntensity();
                for (int iDim=0;iDim<peak.peakList.nDim;iDim++) {
                    String pattern = peak.peakDim[iDim].getUser();
                    if (pattern.trim().equals("")) {
                        peak.peakDim[iDim].setUser( peak.peakList.getSpectralDim(iDim).getPattern());
                    }
                    double ctr = peak.peakDim[iDim].getChemShiftValue();
                    pattern = getValidPattern(interp,peak,intensity,ctr,iDim);
                    peak.peakDim[iDim].setUser(pattern);
                }                
                setLabelAnchor(peak);
            }
        }

        /**
         * Map from key to a list of values in add order; iteration follows HashMap key order, and
         * list returns null for a key never added.
         */
        class HashList  {
            Map  map=null;
            HashList()  {
                map = new HashMap();
            }
            void add(Object key, Object value) {
                ArrayList aList = (ArrayList) map.get(key);
                if (aList == null) {
                    aList = new ArrayList();
                    map.put(key,aList);
                }
                aList.add(value);
            }
            Iterator iterator() {
                return map.keySet().iterator();
            }
            int size() {
                return map.size();
            }
            ArrayList list(Object key) {
                ArrayList aList = (ArrayList) map.get(key);
                return aList;
            }
        }
        /**
         * When every inter peak names "ca", their shifts lie within 0.4 of one another and the
         * largest lies strictly between 39 and 51, all of them are relabelled "i-1.ca". Example:
         * 45.1 and 45.3 differ by 0.2, so both are relabelled. Any inter peak without "ca" leaves
         * all labels unchanged; an empty list never relabels.
         */
        void checkCAGlyTypes(Interp interp, ArrayList<Peak> interPeaks) throws TclException {
            double maxPPM = Double.NEGATIVE_INFINITY;
            double minPPM = Double.MAX_VALUE;
            double tol = 0.4;
            for (Peak peak:interPeaks) {
                int iDim = getMatchDim(peak.getPeakList());
                String[] aNames = getAtomNames(interp, peak, iDim);
                boolean ok = false;
                for (int i=0;i<aNames.length;i++) {
                    if (aNames[i].equalsIgnoreCase("ca")) {
                        ok = true;
                    }
                }
                if (!ok)
                    return;
                // The shift is narrowed to float before being widened back to double.
                double ppm = peak.getPeakDim(iDim).getChemShift().floatValue();
                if (ppm < minPPM) {
                    minPPM = ppm;
                }
                if (ppm > maxPPM) {
                    maxPPM = ppm;
                }
            }
            if (Math.abs(maxPPM - minPPM) < tol) {
                if ((maxPPM > 39.0) && (maxPPM < 51.0)) {
                    for (Peak peak:interPeaks) {
                        int iDim = getMatchDim(peak.getPeakList());
                        peak.getPeakDim(iDim).setUser("i-1.ca");
                    }
                }
            }
        }
        /**
         * For each list holding exactly two inter peaks, every pair of different atom names (one
         * from each label) is scored against the two shifts. Every pair that scores is added to
         * the labels, so peak 0 gets "i-1." followed by its accepted names and peak 1 the partner
         * names. Example: if only (ca, cb) fits, the labels become "i-1.ca" and "i-1.cb".
         */
        void checkCBCATypes(Interp interp, ArrayList<Peak> interPeaks) throws TclException {
            HashList listMap = new HashList();
            for (Peak peak:interPeaks) 
                listMap.add(peak.getPeakList(), peak);
            Iterator iter = listMap.iterator();
            while (iter.hasNext()) {
               Object key = iter.next();
               ArrayList list = listMap.list(key);
               // only deal with case of two peaks on a list
               if (list.size() == 2) {
                    String[][] aNames = new String[2][];
                    double[] ppms = new double[2];
                    PeakDim[] testPeakDims = new PeakDim[2];

                   for (int iPeak=0;iPeak<2;iPeak++) {
                       Peak testPeak = (Peak)list.get(iPeak);
                       int iDim = getMatchDim(testPeak.getPeakList());
                       aNames[iPeak] = getAtomNames(interp, testPeak, iDim);
                       testPeakDims[iPeak] = testPeak.getPeakDim(iDim);
                       ppms[iPeak] = testPeakDims[iPeak].getChemShift().floatValue();
                   }
                   String[] testAtoms = new String[2];
                   StringBuilder s0 = new StringBuilder();
                   StringBuilder s1 = new StringBuilder();
                   boolean gotMatch = false;
                   for (int i=0;i<aNames[0].length;i++) 
                       for (int j=0;j<aNames[1].length;j++) {
                           testAtoms[0] = aNames[0][i];
                           testAtoms[1] = aNames[1][j];
                           if (testAtoms[0].equals(testAtoms[1])) 
                               continue;
                           ArrayList resMatches = BioPPMScoreCmd.scoreAtomPPM(scoreLimit, testAtoms,ppms,true);
                           if (resMatches.size() > 0) {
                               if (s0.length() > 0) {
                                   s0.append(",");
                               } else {
                                   s0.append("i-1.");
                               }
                               s0.append(testAtoms[0]);
                               if (s1.length() > 0) {
                                   s1.append(",");
                               } else {
                                   s1.append("i-1.");
                               }
                               s1.append(testAtoms[1]);
                               gotMatch = true;                                                      
                           }
                       }
                   if (gotMatch) {
                       testPeakDims[0].setUser(s0.toString());
                       testPeakDims[1].setUser(s1.toString());                       
                   }                           
               }
            }
        }
        /**
         * Reworks the labels of one cluster's members: evaluate qualifiers, sort members into
         * "i-1", "i" and other labels grouped by list, tidy the "i-1" labels, then settle other
         * labels first as "i-1" by shift match to an inter peak and then as "i" where one peak
         * alone carries an atom.
         */
        void pruneRedundantPeaks(Interp interp, Peak refPeak) throws TclException {

            ArrayList peaks=PeakList.getLinks(refPeak, refListDim);
            pruneByPattern(interp,peaks);


            ArrayList<Peak> interPeaks = new ArrayList();
            ArrayList<Peak> intraPeaks = new ArrayList();
            HashList listMap = new HashList();
            
            for (int iPeak=0;iPeak<peaks.size();iPeak++) {
                Peak peak = (Peak) peaks.get(iPeak);
                PeakList peakList = peak.peakList;
                int iDim = getMatchDim(peakList);
                if (iDim >= 0) {
                    String pattern = peak.peakDim[iDim].getUser();
                    int dot = pattern.indexOf('.');
                    if (dot < 0) {
                        throw new TclException(interp, "Invalid pattern specified for "+peak.getName());
                    }
                    // trimmed of qualifiers
                    String resPat = trimQualifier(pattern.substring(0, dot));
                    if (resPat.equals("i-1")) {
                        interPeaks.add(peak);
                    } else if (resPat.equals("i")) {
                        intraPeaks.add(peak);
                    } else {
                        listMap.add(peakList, peak);
                    }
                }
            }


            checkCAGlyTypes(interp,interPeaks);
            checkCBCATypes(interp,interPeaks);
            for (int jPeak=0;jPeak<interPeaks.size();jPeak++) {
                Peak interPeak = interPeaks.get(jPeak);
                PeakList interList = interPeak.peakList;
                int interDim = getMatchDim(interList);
                double interTol = interList.getSpectralDim(interDim).getIdTol();
                double interPPM = interPeak.peakDim[interDim].getChemShiftValue();
                String[] interNames = getAtomNames(interp,interPeak,interDim);
                
                // Declared per inter peak, outside the list loop, so it counts shared-atom peaks
                // across every list visited so far for this inter peak.
                int nMatchType = 0;
            
                Iterator iter = listMap.iterator();
                while (iter.hasNext()) {
                    Object key = iter.next();
                    ArrayList list = listMap.list(key);
                    double min = Double.MAX_VALUE;
                    int testMin = -1;
                    for (int iPeak=0;iPeak<list.size();iPeak++) {
                        Peak testPeak =  (Peak)list.get(iPeak);
                        PeakList testList = testPeak.peakList;
                        int testDim = getMatchDim(testList);
                        double testTol = testList.getSpectralDim(testDim).getIdTol();
                        double testPPM = testPeak.peakDim[testDim].getChemShiftValue();
                        String[] testNames = getAtomNames(interp,testPeak,testDim);
                        // The larger of the two lists' tolerances decides whether shifts match.
                        double tol = (testTol > interTol) ? testTol : interTol;
                        boolean ok = false;
                        for (int iName=0;iName<testNames.length;iName++) {
                            for (int jName=0;jName<interNames.length;jName++) {
                                if (testNames[iName].equals(interNames[jName])) {
                                    ok=true;
                                    break;
                                }                                    
                            }
                            if (ok) break;
                        }
                        if (ok) {
                            nMatchType++;
                            double dPPM = Math.abs(interPPM - testPPM);
                            if ((dPPM < tol) && (dPPM < min)) {
                                min = dPPM;
                                testMin = iPeak;
                            }
                        } 
                    }
                    // Example: an inter peak with ca at 54.0, tolerance 0.2, and a group with
                    // "i,i-1.ca" at 54.05 and at 56.1: both share ca, so the count reaches 2, and
                    // the peak at 54.05 is relabelled "i-1.ca" and removed from its group.
                    if ((nMatchType > 1) && (testMin >= 0)) {
                        Peak testPeak =  (Peak)list.get(testMin);
                        PeakList testList = testPeak.peakList;
                        int testDim = getMatchDim(testList);
                        String testPattern = testPeak.peakDim[testDim].getUser();
                        int dot1 = testPattern.indexOf('.');
                        // The substring keeps the dot, so "i,i-1.ca" becomes ".ca" and then
                        // "i-1.ca".
                        String atomPat1 = testPattern.substring(dot1);
                        testPeak.peakDim[testDim].setUser("i-1"+atomPat1.intern());
                        setLabelAnchor(testPeak);
                        list.remove(testPeak);
                    }
                }
            }

            Iterator iter = listMap.iterator();
            while (iter.hasNext()) {
               Object key = iter.next();
               ArrayList list = listMap.list(key);
               String[] atomNames = getAtomNames(interp);
               for (int iAtom=0;iAtom<atomNames.length;iAtom++) {
                   int nPeaks=0;
                   Peak foundPeak=null;
                   PeakList testList = null;
                   int testDim=0;
                   for (int iPeak=0;iPeak<list.size();iPeak++) {
                       Peak testPeak =  (Peak)list.get(iPeak);
                       testList = testPeak.peakList;
                       testDim = getMatchDim(testList);
                       String testPattern = testPeak.peakDim[testDim].getUser();
                       int dot = testPattern.indexOf('.');
                       // The whole atom part must equal the name, so a label naming several atoms
                       // never counts; exactly one such peak in a list's remaining group gets
                       // residue part "i".
                       if (atomNames[iAtom].equals(testPattern.substring(dot+1))) {
                           nPeaks++;
                           foundPeak = testPeak;
                       }
                   }
                   if (nPeaks==1) {
                       // testDim comes from the last peak scanned, but all peaks in a group share
                       // one list, so it is foundPeak's match dimension.
                       String testPattern = foundPeak.peakDim[testDim].getUser();
                       int dot = testPattern.indexOf('.');
                       String atomPat = testPattern.substring(dot);
                        foundPeak.peakDim[testDim].setUser("i"+atomPat.intern());
                        setLabelAnchor(foundPeak);
                   }
               }
            }
            
        }
        
        /**
         * Returns the label, first filling a blank one from the list pattern and pruning around
         * this peak, then re-reading the label.
         */
        String getPattern(Interp interp,Peak peak, int iDim) throws TclException {
            String pattern = peak.peakDim[iDim].getUser();
            if (pattern.trim().equals("")) {
                peak.peakDim[iDim].setUser( peak.peakList.getSpectralDim(iDim).getPattern());
                pruneRedundantPeaks(interp,peak);
                pattern = peak.peakDim[iDim].getUser();
                setLabelAnchor(peak);
            }
            return pattern;

        }

        /**
         * Records the closest pairing found for one atom pattern; reset clears the match state but
         * keeps matchPat and the two peaks.
         */
        class PeakMatch {
           String matchPat = null;
           boolean matchMade = false;
           double minDelta = Double.MAX_VALUE;
           int minA=-1,minB = -1;
           Peak peakA = null;
           Peak peakB = null;
           void reset() {
               matchMade = false;
               minDelta = Double.MAX_VALUE;
               minA=-1;
               minB = -1;
           }
           void setValues(double delta,int ik, int jk,Peak peakA, Peak peakB) {
               matchMade = true;
               minDelta = delta;
               minA = ik;
               minB = jk;
               this.peakA = peakA;
               this.peakB = peakB;
           }
           
       }
        /**
         * Returns the index of a not-yet-matched entry whose matchPat equals one of the label's
         * atoms, but only when the untrimmed residue part lists "i-1"; -1 otherwise. The break
         * leaves only the inner loop, so a later atom can replace an earlier hit. Example: atoms
         * "ca,cb" with entries cb then ca give 1 for ca, then 0 for cb, so 0 is returned.
         */
        int patternCompatible(Interp interp, Peak peak1, int iDim, PeakMatch[] peakMatches) throws TclException {

            String pattern1 = peak1.peakDim[iDim].getUser();
            if (pattern1.trim().equals("")) {
                peak1.peakDim[iDim].setUser( peak1.peakList.getSpectralDim(iDim).getPattern());
                setLabelAnchor(peak1);
                pruneRedundantPeaks(interp,peak1);
                pattern1 = peak1.peakDim[iDim].getUser();
            }
            int result = -1;
            int dot1 = pattern1.indexOf('.');
            if (dot1 >= 0) {
                String[] resPats1 = NvUtil.splitPattern(pattern1.substring(0,dot1));
                String[] atomPats1 = NvUtil.splitPattern(pattern1.substring(dot1+1));

                boolean ok=false;

                for (int i=0;i<resPats1.length;i++) {
                    if (resPats1[i].equals("i-1")) {
                        ok=true;
                        break;
                    }
                }

                if (ok) {
                    for (int i = 0; i < atomPats1.length; i++) {
                        String aPat1 = trimQualifier(atomPats1[i]);

                        for (int k=0;k<peakMatches.length;k++) {
                            if (peakMatches[k].matchMade) {
                               continue;
                            }
                            if (aPat1.equals(peakMatches[k].matchPat)) {
                                result=k;
                                break;
                            }
                        }
                    }
                }
            }
            return result;
        }      
      
    }
}
