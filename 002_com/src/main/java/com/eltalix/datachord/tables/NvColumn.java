/*
 * Describes one table column: its type code, editability and search flags, its values, and running
 * min/max bounds kept separately for double, int and boolean data. getMin and getMax return the
 * int bounds for INTEGER columns and the double bounds for every other type.
 */
package com.eltalix.datachord.tables;

import cern.colt.list.AbstractList;

import java.util.Vector;

public class NvColumn {
    public static final int STRING = 0;
    public static final int COLOR = 1;
    public static final int DOUBLE = 2;
    public static final int INTEGER = 3;
    public static final int BOOLEAN = 4;
    
    /**
     * Each bound starts at the opposite extreme, so until values are folded in, every min is
     * greater than its max.
     */
    double   dMin = Double.MAX_VALUE;
    double   dMax = Double.NEGATIVE_INFINITY;
    int      iMin = Integer.MAX_VALUE;
    int      iMax = Integer.MIN_VALUE;
    boolean  bMin = Boolean.TRUE;
    boolean  bMax = Boolean.FALSE;
    
    Vector values = new Vector();
    AbstractList aList = null;
    int[] origIndex = null;

    int type = -1;
    int nValues = -1;
    boolean gotMinMax = false;
    boolean use = true;
    boolean search = true;
    boolean useColt = false;
    boolean isEditable = false;

    public int getType() {
        return type;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean state) {
        this.isEditable = state;
    }

    /**
     * Returns true for every type other than STRING, including COLOR, BOOLEAN and the unset type
     * -1.
     */
    public boolean isNumeric() {
        return type != STRING;
    }

    public boolean isDouble() {
        return type == DOUBLE;
    }

   
    public boolean useColt() {
        return useColt;
    }
   
    public boolean gotMinMax() {
        return gotMinMax;
    }
    
    public double getDMin() {
        return dMin;
    }
    
    public double getDMax() {
        return dMax;
    }
    
    public int getIMin() {
        return iMin;
    }
    
    public int getIMax() {
        return iMax;
    }

    /**
     * An INTEGER column's int bound is widened to double, so iMax 7 returns 7.0.
     */
    public double getMax() {
        if (type == INTEGER) {
            return iMax;
        } else {
            return dMax;
        }
    }

    public double getMin() {
        if (type == INTEGER) {
            return iMin;
        } else {
            return dMin;
        }
    }

    public AbstractList getAList() {
        return aList;
    }
}
