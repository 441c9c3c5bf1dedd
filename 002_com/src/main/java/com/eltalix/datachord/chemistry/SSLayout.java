/*
 * Computes 2D coordinates for a dot-bracket structure in two passes. The constructor first builds
 * a 1-based pair table. loop then gives every residue a bend angle, walking loops recursively out
 * from the exterior loop. Finally the constructor walks the chain in unit steps, turning at each
 * residue by π minus its angle. x and y are 0-based, so x[i] is residue i+1.
 */
package com.eltalix.datachord.chemistry;

import java.util.ArrayDeque;

/**
 * A 2D layout of an RNA secondary structure given in dot-bracket notation ("((((....))))"):
 * stems are ladders and every loop a regular polygon, with unit distance between consecutive
 * residues and between paired ones (the radial layout of the Vienna RNA package's RNAplot).
 */
public class SSLayout {
    final int[] pairTable;
    final double[] angle;
    final double[] x;
    final double[] y;

    public SSLayout(String dotBracket) {
        int n = dotBracket.length();
        // Entries 1..n hold each residue's partner or 0; index 0 and n+1 bound the exterior loop.
        pairTable = new int[n + 2];
        ArrayDeque<Integer> open = new ArrayDeque<>();
        for (int i = 1; i <= n; i++) {
            char c = dotBracket.charAt(i - 1);
            if (c == '(') {
                open.push(i);
            } else if (c == ')') {
                if (open.isEmpty()) {
                    throw new IllegalArgumentException("unbalanced \")\" at " + i);
                }
                int j = open.pop();
                pairTable[i] = j;
                pairTable[j] = i;
            } else if (c != '.') {
                throw new IllegalArgumentException("bad character \"" + c + "\" in structure");
            }
        }
        if (!open.isEmpty()) {
            throw new IllegalArgumentException("unbalanced \"(\" at " + open.peek());
        }
        // Larger than n+1 because the exterior loop writes angles up to index n+2, its incremented
        // closing position.
        angle = new double[n + 5];
        loop(0, n + 1);
        x = new double[n];
        y = new double[n];
        double alpha = 0.0;
        for (int i = 1; i < n; i++) {
            x[i] = x[i - 1] + Math.cos(alpha);
            y[i] = y[i - 1] + Math.sin(alpha);
            // Turns by π minus the residue's interior angle. In "...", every residue gets 5π/7
            // from a 7-cornered exterior polygon, so each step turns by 2π/7.
            alpha += Math.PI - angle[i + 1];
        }
    }

    /**
     * Adds to angle the bend at each residue of the loop closed by i and j (0 and n+1 for the
     * exterior loop), and recurses into the loops closed by each stem leaving it.
     */
    private void loop(int i, int j) {
        // count is the number of polygon corners: 2 for the loop's own end points, plus 1 per
        // unpaired residue and 2 per stem leaving the loop. remember stores each stem's outer pair
        // so the polygon angle skips the stem's interior.
        int count = 2;
        int r = 0;
        int[] remember = new int[2 * (j - i) + 4];
        int iOld = i - 1;
        j++;
        while (i != j) {
            int partner = pairTable[i];
            if ((partner == 0) || (i == 0)) {
                i++;
                count++;
            } else {
                count += 2;
                int k = i;
                int l = partner;
                remember[++r] = k;
                remember[++r] = l;
                i = partner + 1;
                int startK = k;
                int startL = l;
                int ladder = 0;
                // Counts the stacked pairs of the stem; k and l stop just inside its innermost
                // pair, which closes the next loop to lay out.
                do {
                    k++;
                    l--;
                    ladder++;
                } while ((k < l) && (pairTable[k] == l));
                int fill = ladder - 2;
                // Stems of two or more pairs get right angles at their four corners and straight
                // angles (π) along both sides, so the ladder runs straight.
                if (ladder >= 2) {
                    angle[startK + 1 + fill] += Math.PI / 2;
                    angle[startL - 1 - fill] += Math.PI / 2;
                    angle[startK] += Math.PI / 2;
                    angle[startL] += Math.PI / 2;
                    for (; fill >= 1; fill--) {
                        angle[startK + fill] = Math.PI;
                        angle[startL - fill] = Math.PI;
                    }
                }
                loop(k, l);
            }
        }
        // Interior angle of a regular count-gon, added to every residue on this loop between the
        // saved stem ends.
        double polygon = Math.PI * (count - 2) / count;
        remember[++r] = j;
        int begin = Math.max(iOld, 0);
        // v steps through the remembered positions in pairs. The polygon angle covers begin up to
        // a stem's opening residue, then begin jumps to that stem's closing residue.
        for (int v = 1; v <= r; v++) {
            for (int fill = 0; fill <= remember[v] - begin; fill++) {
                angle[begin + fill] += polygon;
            }
            if (++v <= r) {
                begin = remember[v];
            }
        }
    }

    public int size() {
        return x.length;
    }

    public double getX(int i) {
        return x[i];
    }

    public double getY(int i) {
        return y[i];
    }
}
