/*
 * Contract for one table column: header text, editability, cell value and value class.
 */
package com.eltalix.datachord.chemistry.tables;

import com.eltalix.datachord.chemistry.constraints.Constraint;

public interface ConstraintColumns {

    public String getDescription();

    public boolean isEditable();

    public Object getValue(ConstraintTable cTable, Constraint constraint);

    public Class getColumnClass();
    
}
