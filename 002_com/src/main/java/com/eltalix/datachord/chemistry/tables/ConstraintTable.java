/*
 * Type of the table model handed to each column's value lookup.
 */
package com.eltalix.datachord.chemistry.tables;

public interface ConstraintTable {
    
}
