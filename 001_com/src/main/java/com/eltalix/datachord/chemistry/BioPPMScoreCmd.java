/*
 * Loads reference shift statistics once from a classpath resource and scores a set of named atom
 * shifts against one residue type or against all of them. getRefShifts parses the table lazily
 * into a shared ordered map. score looks up each atom's mean and standard deviation, forms a
 * Gaussian score per atom and multiplies the scores together. The scoreAtomPPM overloads adapt
 * arrays or AtomShiftData objects for score, or rank every residue type by it.
 */
package com.eltalix.datachord.chemistry;

import com.eltalix.datachord.bionmr.AtomShiftData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Scores atom shifts against the reference shifts of each amino-acid type (refshifts.txt: mean
 * and standard deviation per residue and atom). An atom at z standard deviations from its mean
 * scores exp(-z*z/2); a residue's score is the product over the named atoms, and a residue that
 * lacks one of them does not fit. Atom names are matched case-insensitively; "" names are skipped.
 */
public class BioPPMScoreCmd {
    /** residue name, then atom name, then {mean, sdev} */
    private static Map<String, Map<String, double[]>> refShifts = null;

    /**
     * Synchronized so that concurrent first calls parse the file only once; the map is then cached
     * for the life of the class.
     */
    static synchronized Map<String, Map<String, double[]>> getRefShifts() {
        if (refShifts == null) {
            Map<String, Map<String, double[]>> map = new LinkedHashMap<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    BioPPMScoreCmd.class.getResourceAsStream("refshifts.txt"), "UTF-8"))) {
                String[] atoms = null;
                for (String line; (line = reader.readLine()) != null;) {
                    // A "#res" header lists the atom names after the residue column, so atoms[i]
                    // pairs with data field 2i-1 (mean) and field 2i (sdev); e.g. i = 1 reads
                    // fields 1 and 2.
                    String[] fields = line.trim().split("\\s+");
                    // The header must come before any data line, because data parsing reads the
                    // atom names from it.
                    if (line.startsWith("#res")) {
                        atoms = fields;
                    } else if (!line.startsWith("#") && (fields.length > 1)) {
                        Map<String, double[]> resMap = new LinkedHashMap<>();
                        for (int i = 1; i < atoms.length; i++) {
                            // "-" marks an atom that the residue type lacks; leaving it out of
                            // resMap makes score reject any input that names it.
                            if (!fields[2 * i - 1].equals("-")) {
                                resMap.put(atoms[i], new double[]{Double.parseDouble(fields[2 * i - 1]),
                                    Double.parseDouble(fields[2 * i])});
                            }
                        }
                        // The residue name is stored as written, while score looks it up in upper
                        // case, so names in the file must be upper case to be found.
                        map.put(fields[0], resMap);
                    }
                }
            } catch (IOException e) {
                // Wrapped in an unchecked exception, so callers need no IOException handling.
                throw new IllegalStateException("Can't read reference shifts: " + e.getMessage());
            }
            refShifts = map;
        }
        return refShifts;
    }

    /**
     * With checkEach, every atom alone must also score at least limit. The score is 0 and not ok
     * for an unknown residue or one lacking an atom.
     */
    static PPMScore score(double limit, double sdevMul, String resName, String[] aNames, double[] ppms,
            boolean checkEach) {
        Map<String, double[]> resMap = getRefShifts().get(resName.toUpperCase());
        if (resMap == null) {
            return new PPMScore(0.0, false);
        }
        double total = 1.0;
        boolean ok = true;
        for (int i = 0; i < aNames.length; i++) {
            // Empty names are skipped, so callers can pass fixed-length arrays with unused slots.
            if (aNames[i].equals("")) {
                continue;
            }
            double[] stat = resMap.get(aNames[i].toUpperCase());
            if (stat == null) {
                return new PPMScore(0.0, false);
            }
            // E.g. ppm 58.0 against mean 56.0 and sdev 2.0 with sdevMul 1 gives z = 1 and an atom
            // score of about 0.61; sdevMul 2 halves z to 0.5, giving about 0.88, so a larger
            // multiplier widens the tolerance.
            double z = (ppms[i] - stat[0]) / (stat[1] * sdevMul);
            double atomScore = Math.exp(-0.5 * z * z);
            ok &= !checkEach || (atomScore >= limit);
            total *= atomScore;
        }
        // If every name is empty, the product stays 1.0 and passes any limit up to 1.
        return new PPMScore(total, ok && (total >= limit));
    }

    public static PPMScore scoreAtomPPM(double limit, String resName, String[] aNames, double[] ppms) {
        return score(limit, 1.0, resName, aNames, ppms, false);
    }

    public static PPMScore scoreAtomPPM(double limit, double sdevMul, Residue residue, AtomShiftData[] shifts) {
        // Copies names and shifts into parallel arrays in the same order for score.
        String[] aNames = new String[shifts.length];
        double[] ppms = new double[shifts.length];
        for (int i = 0; i < shifts.length; i++) {
            aNames[i] = shifts[i].aName;
            ppms[i] = shifts[i].ppm;
        }
        return score(limit, sdevMul, residue.name, aNames, ppms, false);
    }

    public static ArrayList scoreAtomPPM(double limit, String[] aNames, double[] ppms) {
        return scoreAtomPPM(limit, aNames, ppms, false);
    }

    /**
     * Alternating residue name and Double score for every residue type the shifts fit, best
     * first; empty when none fits.
     */
    public static ArrayList scoreAtomPPM(double limit, String[] aNames, double[] ppms, boolean checkEach) {
        // Tries every residue type, in file order.
        ArrayList<Object[]> fits = new ArrayList<>();
        for (String resName : getRefShifts().keySet()) {
            PPMScore score = score(limit, 1.0, resName, aNames, ppms, checkEach);
            if (score.ok()) {
                fits.add(new Object[]{resName, score.getTotalScore()});
            }
        }
        // Sorted by descending score; List.sort is stable, so ties keep file order.
        fits.sort((a, b) -> Double.compare((Double) b[1], (Double) a[1]));
        // Flattened so that element 2k is a residue name and element 2k+1 is its Double score,
        // e.g. [ALA, 0.8, SER, 0.3].
        ArrayList result = new ArrayList();
        for (Object[] fit : fits) {
            result.add(fit[0]);
            result.add(fit[1]);
        }
        return result;
    }
}
