/*
 * The immutable result of BioPPMScoreCmd.score: the product of the per-atom Gaussian scores, and
 * whether the residue type fits.
 */
package com.eltalix.datachord.chemistry;

/** How well a set of atom shifts fits one residue type: the product of per-atom scores. */
public class PPMScore {
    private final double totalScore;
    private final boolean ok;

    public PPMScore(double totalScore, boolean ok) {
        this.totalScore = totalScore;
        this.ok = ok;
    }

    /** False when the residue lacks one of the atoms or the score is below the limit. */
    public boolean ok() {
        return ok;
    }

    public double getTotalScore() {
        return totalScore;
    }
}
