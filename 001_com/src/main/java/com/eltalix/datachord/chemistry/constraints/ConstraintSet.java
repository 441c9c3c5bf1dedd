/*
 * Contract for a named constraint collection, covering indexed access, iteration, clearing, a
 * dirty flag, type and category strings, and helpers for writing.
 */
package com.eltalix.datachord.chemistry.constraints;

import java.util.Iterator;

public interface ConstraintSet {

    String getName();
    int getSize();
    void clear();
    void add(Constraint constraint);
    Constraint get(int i);
    void setDirty();
    boolean isDirty();
    Iterator<Constraint> iterator();
    String getType();
    String getCategory();
    String getListType();
    String[] getLoopStrings();
    void resetWriting();

}
