/*
 * Defines the columns of the angle-constraint table. Each constant carries a header text and a
 * value class, and its own getValue pulls one cell out of a constraint that it casts to
 * AngleConstraint. The table model keeps an array of these constants. For each cell it calls
 * getValue with itself and the row's constraint, and it uses getColumnClass to choose a renderer.
 * The columns whose names end in 3 read the spatial set at index 2 of the constraint, and the
 * statistics columns read the DistanceStat returned by getStat. Only ACTIVE reports itself
 * editable.
 */
package com.eltalix.datachord.chemistry.tables;

import com.eltalix.datachord.chemistry.Atom;
import com.eltalix.datachord.chemistry.Compound;
import com.eltalix.datachord.chemistry.Entity;
import com.eltalix.datachord.chemistry.Residue;
import com.eltalix.datachord.chemistry.SpatialSet;
import com.eltalix.datachord.chemistry.constraints.AngleConstraint;
import com.eltalix.datachord.chemistry.constraints.Constraint;
import com.eltalix.datachord.chemistry.constraints.DistanceStat;
import com.eltalix.datachord.tables.BoundedValue;

public enum AngleConstraintColumns implements ConstraintColumns {
    ID("ID", Integer.class) {
        public Integer getValue(ConstraintTable cTable, Constraint constraint) {
            return constraint.getID();
        }
    },
    ACTIVE("Active", Boolean.class) {
        public Boolean getValue(ConstraintTable cTable, Constraint constraint) {
            return constraint.isUserActive();
        }

        // Overrides the shared false so the table lets the user toggle this column; the write
        // itself happens in the table model's setValueAt.
        public boolean isEditable() {
            return true;
        }
    },
    CSET3("CSet3", String.class) {
        public String getValue(ConstraintTable cTable, Constraint constraint) {
            // The cell is an empty string when the constraint has no spatial set at index 2.
            String value = "";

            AngleConstraint aConstraint = (AngleConstraint) constraint;
            SpatialSet spSet = aConstraint.getSpatialSet(2);
            if (spSet != null) {
                value = spSet.getName();
            }
            return value;
        }
    },
    ENTITY3("Entity3", String.class) {
        public String getValue(ConstraintTable cTable, Constraint constraint) {
            String value = "";
            AngleConstraint aConstraint = (AngleConstraint) constraint;
            SpatialSet spSet = aConstraint.getSpatialSet(2);
            if (spSet != null) {
                // A residue reports its polymer's name; any other entity is cast to Compound and
                // reports its own name.
                Entity entity = spSet.atom.getEntity();
                if (entity instanceof Residue) {
                    value = ((Residue) entity).polymer.getName();
                } else {
                    value = ((Compound) entity).getName(); 
                }
            }
            return value;
        }
    },
    RESNAME3("Res3", String.class) {
        public String getValue(ConstraintTable cTable, Constraint constraint) {
            String value = "";

            AngleConstraint aConstraint = (AngleConstraint) constraint;
            SpatialSet spSet = aConstraint.getSpatialSet(2);
            if (spSet != null) {
                Atom atom = spSet.atom;
                Compound compound = (Compound) atom.getEntity();
                value = (compound).getName();
            }
            return value;
        }
    },
    RESIDUE3("Seq3", Integer.class) {
        public Integer getValue(ConstraintTable cTable, Constraint constraint) {
            // -1 marks a missing spatial set and 0 marks a number that is not an integer: "42"
            // gives 42 and "42A" gives 0.
            int value = -1;

            AngleConstraint aConstraint = (AngleConstraint) constraint;
            SpatialSet spSet = aConstraint.getSpatialSet(2);
            if (spSet != null) {
                Atom atom = spSet.atom;
                Compound compound = (Compound) atom.getEntity();
                String seqStr = compound.getNumber();

                try {
                    value = Integer.parseInt(seqStr);
                } catch (NumberFormatException nfE) {
                    value = 0;
                }
            }
            return value;
        }
    },
    ATOM3("A3", String.class) {
        public String getValue(ConstraintTable cTable, Constraint constraint) {
            String value = "";

            AngleConstraint aConstraint = (AngleConstraint) constraint;
            SpatialSet spSet = aConstraint.getSpatialSet(2);
            if (spSet != null) {
                value = spSet.atom.getName();
            }
            return value;
        }
    },
    NAME("Name", String.class) {
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            AngleConstraint aConstraint = (AngleConstraint) constraint;
            return aConstraint.getName();
        }
    },
    LOWER("Lower", Double.class) {
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            AngleConstraint aConstraint = (AngleConstraint) constraint;
            return new Double(aConstraint.getLower());
        }
    },
    UPPER("Upper", Double.class) {
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            AngleConstraint aConstraint = (AngleConstraint) constraint;
            return new Double(aConstraint.getUpper());
        }
    },
    VIOL("Viol", Double.class) {
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            AngleConstraint aConstraint = (AngleConstraint) constraint;
            DistanceStat dStat = constraint.getStat();
            double viol = 0.0;
            // Evaluates the violation at the largest and at the smallest observed value and
            // reports the larger. For example, 2.0 at the max and 0.5 at the min gives 2.0. On a
            // tie the low value is taken, which is the same number.
            double upViol = aConstraint.getViol(dStat.getMax());
            double lowViol = aConstraint.getViol(dStat.getMin());

            if (upViol > lowViol) {
                viol = upViol;
            } else {
                viol = lowViol;
            }

            return new Double(viol);
        }
    },
    MEAN("Mean", Double.class) {
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            DistanceStat dStat = constraint.getStat();
            return new Double(dStat.getMean());
        }
    },
    STDEV("SDev", Double.class) {
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            DistanceStat dStat = constraint.getStat();
            return new Double(dStat.getStdDev());
        }
    },
    MINIMUM("Min", Double.class) {
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            DistanceStat dStat = constraint.getStat();
            return new Double(dStat.getMin());
        }
    },
    MAXIMUM("Max", Double.class) {
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            DistanceStat dStat = constraint.getStat();
            return new Double(dStat.getMax());
        }
    },
    BOUNDS("Bounds", BoundedValue.class) {
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            AngleConstraint aConstraint = (AngleConstraint) constraint;
            // Packs the bounds, the current value, the shared tolerance and the statistics into
            // one cell, which the table draws with its spread renderer.
            return new BoundedValue(aConstraint.getLower(),
                    aConstraint.getUpper(),
                    constraint.getValue(),
                    AngleConstraint.getTolerance(),
                    constraint.getStat());
        }
    };

    /**
     * Header text; the table's columns property matches names against it, and it is shown as the
     * column name.
     */
    private String description;
    /**
     * Class reported to JTable; Double and BoundedValue select the renderers that the table
     * installs.
     */
    private Class columnClass;
    /**
     * Never set after construction; ACTIVE escapes it only by overriding isEditable.
     */
    private boolean isEditable = false;

    AngleConstraintColumns(String description, Class columnClass) {
        this.description = description;
        this.columnClass = columnClass;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEditable() {
        return isEditable;
    }

    /**
     * Fallback cell value for a constant that does not override getValue.
     */
    public Object getValue(ConstraintTable cTable, Constraint constraint) {

        return "";
    }

    public Class getColumnClass() {
        return columnClass;
    }
}
