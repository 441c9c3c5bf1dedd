/*
 * Generates permutations one at a time with the next-lexicographic-permutation step; perm holds
 * the one next() will return and becomes null after the last.
 */
package com.eltalix.datachord.utilities;

/**
 * Every ordering of 0..n-1, in lexicographic order starting with the identity (n! in all; n = 0
 * gives one empty ordering).
 */
public class Permutations {
    private int[] perm;

    public Permutations(int n) {
        perm = new int[n];
        for (int i = 0; i < n; i++) {
            perm[i] = i;
        }
    }

    public boolean hasNext() {
        return perm != null;
    }

    public int[] next() {
        // The copy is returned, so later steps never change an ordering a caller holds.
        int[] result = perm.clone();
        int i = perm.length - 2;
        // Finds the rightmost i with perm[i] < perm[i+1]; if there is none, perm is the final,
        // descending ordering. For [0, 2, 1], i is 0 and j is 2; the swap gives [1, 2, 0] and
        // reversing the tail gives [1, 0, 2].
        while ((i >= 0) && (perm[i] > perm[i + 1])) {
            i--;
        }
        if (i < 0) {
            perm = null;
            return result;
        }
        int j = perm.length - 1;
        while (perm[j] < perm[i]) {
            j--;
        }
        swap(i, j);
        for (int a = i + 1, b = perm.length - 1; a < b; a++, b--) {
            swap(a, b);
        }
        return result;
    }

    private void swap(int a, int b) {
        int t = perm[a];
        perm[a] = perm[b];
        perm[b] = t;
    }
}
