/*
 * Enumerates combinations like an odometer over the rows, with pos holding the chosen index in
 * each row, and skips combinations whose values repeat. The constructor moves to the first
 * distinct combination. next() returns the current values and then advances.
 */
package com.eltalix.datachord.utilities;

/**
 * Every way of taking one value from each row of choices with no value taken twice. next()
 * gives the chosen values, one per row; {{0,1},{1}} gives only {0,1}. A row with no values gives
 * no combination.
 */
public class PermuteExclusiveArrays {
    private final int[][] choices;
    private final int[] pos;
    private boolean more = true;

    public PermuteExclusiveArrays(int[][] choices) {
        this.choices = choices;
        pos = new int[choices.length];
        for (int[] row : choices) {
            // Checked before distinct(), which would index into an empty row. With no rows at all,
            // exactly one empty combination is given.
            if (row.length == 0) {
                more = false;
            }
        }
        if (more && !distinct()) {
            advance();
        }
    }

    public boolean hasNext() {
        return more;
    }

    public int[] next() {
        int[] result = new int[pos.length];
        for (int i = 0; i < pos.length; i++) {
            result[i] = choices[i][pos[i]];
        }
        advance();
        return result;
    }

    /** Steps the last row fastest, like an odometer, until the values are distinct again. */
    private void advance() {
        do {
            int i = pos.length - 1;
            // A row that overflows resets to 0 and carries into the row above; a carry out of row
            // 0 ends the sequence. For {{0,1},{1}}, after {0,1} pos moves to [1,0], giving 1 and
            // 1, which is rejected, and the next step carries out.
            while ((i >= 0) && (++pos[i] == choices[i].length)) {
                pos[i--] = 0;
            }
            if (i < 0) {
                more = false;
                return;
            }
        } while (!distinct());
    }

    private boolean distinct() {
        for (int i = 0; i < pos.length; i++) {
            for (int j = 0; j < i; j++) {
                if (choices[i][pos[i]] == choices[j][pos[j]]) {
                    return false;
                }
            }
        }
        return true;
    }
}
