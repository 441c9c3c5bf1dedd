/*
 * Turns one NOE distance restraint into the cells of a table row. Each constant carries a header
 * text and a cell class, and overrides getValue to cast the constraint to Noe and read or derive
 * one value. The table model calls getValue(table, constraint) for each cell. The *1 and *2
 * columns read the table's filterString so that Noe.getSPG picks their group in filter mode
 * whenever a filter is set. Only ACTIVE reports itself editable; every other constant keeps the
 * default false.
 */
package com.eltalix.datachord.chemistry.tables;

import com.eltalix.datachord.chemistry.Atom;
import com.eltalix.datachord.chemistry.Compound;
import com.eltalix.datachord.chemistry.Entity;
import com.eltalix.datachord.chemistry.Residue;
import com.eltalix.datachord.chemistry.SpatialSet;
import com.eltalix.datachord.chemistry.SpatialSetGroup;
import com.eltalix.datachord.chemistry.constraints.Constraint;
import com.eltalix.datachord.chemistry.constraints.DistanceStat;
import com.eltalix.datachord.chemistry.constraints.Noe;
import com.eltalix.datachord.tables.BoundedValue;

/**
 * Implements ConstraintColumns so a table can hold any subset or order of these constants. Each
 * constant's getValue assumes the constraint is a Noe, and the atom columns also assume the table
 * is an NOEConstraintTable; any other type throws ClassCastException.
 */
public enum NOEColumns implements ConstraintColumns {

    ID("ID", Integer.class) {
        public Integer getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            return noe.getID();
        }
    },
    LIST("List", String.class) {
        public String getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            return noe.getPeakListName();
        }
    },
    GEN("Gen", String.class) {
        public String getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            return noe.getGenType().getShortDescription();
        }
    },
    PEAK("Peak", Integer.class) {
        public Integer getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            return noe.getPeakNum();
        }
    },
    /**
     * This is the only column that overrides isEditable to true. NOEConstraintTable.setValueAt
     * writes a ticked or cleared box back through Noe.setActive.
     */
    ACTIVE("Active", Boolean.class) {
        public Boolean getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            return noe.isUserActive();
        }

        public boolean isEditable() {
            return true;
        }
    },
    FLAGS("Flags", String.class) {
        public String getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            return noe.getActivityFlags();
        }
    },
    NPOSSIBLE("N", Integer.class) {
        public Integer getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            return noe.nPossible;
        }
    },

    /**
     * Sequence separation of the two ends: the absolute difference of the residue numbers of the
     * first atom in each group. For example, residues "12" and "7" give 5. Unlike the *1 and *2
     * columns, it reads spg1 and spg2 directly, so the filter has no effect here.
     */
    DELTA("Delta", Integer.class) {
        public Integer getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            int value = 0;
            if ((noe.spg1 != null) && (noe.spg2 != null)) {
                SpatialSet spSet = noe.spg1.getFirstSet();
                Atom atom = spSet.atom;
                Compound compound = (Compound) atom.getEntity();
                // getNumber returns the residue number as text, so it is parsed below before
                // subtracting.
                String rStr1 = compound.getNumber();
                spSet = noe.spg2.getFirstSet();
                atom = spSet.atom;
                compound = (Compound) atom.getEntity();
                String rStr2 = compound.getNumber();
                // If either number text is not a plain integer, the separation falls back to 0,
                // the same value as when a group is missing.
                try {
                    int res1 = Integer.parseInt(rStr1);
                    int res2 = Integer.parseInt(rStr2);
                    value = Math.abs(res1 - res2);
                } catch (NumberFormatException nfE) {
                    value = 0;
                }
            }
            return value;
        }
    },
    CSET1("CSet1", String.class) {
        public String getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            NOEConstraintTable noeTable = (NOEConstraintTable) cTable;
            String value = "";
            // A non-empty filter switches getSPG into filter mode, where index 0 (the *1 columns)
            // selects the group matching the filter, the second one when only it matches.
            boolean filterMode = !noeTable.filterString.equals("");
            SpatialSetGroup spg = noe.getSPG(0, true, filterMode);
            if (spg != null) {
                value = spg.getName();
            }
            return value;
        }
    },
    /**
     * Names the molecule that holds the first group. It gives the polymer name when the atom's
     * entity is a Residue, and the Compound's own name otherwise.
     */
    ENTITY1("Entity1", String.class) {
        public String getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            NOEConstraintTable noeTable = (NOEConstraintTable) cTable;
            String value = "";
            boolean filterMode = !noeTable.filterString.equals("");
            SpatialSetGroup spg = noe.getSPG(0, true, filterMode);
            if (spg != null) {
                Entity entity = spg.getAnAtom().getEntity();
                if (entity instanceof Residue) {
                    value = ((Residue) entity).polymer.getName();
                } else {
                    value = ((Compound) entity).getName();
                }
            }
            return value;
        }
    },
    /**
     * Residue name taken from the first atom of the same group that CSET1 shows.
     */
    RESNAME1("Res1", String.class) {
        public String getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            NOEConstraintTable noeTable = (NOEConstraintTable) cTable;
            String value = "";
            boolean filterMode = !noeTable.filterString.equals("");
            SpatialSetGroup spg = noe.getSPG(0, true, filterMode);
            if (spg != null) {
                SpatialSet spSet = spg.getFirstSet();
                Atom atom = spSet.atom;
                Compound compound = (Compound) atom.getEntity();
                value = compound.getName();
            }
            return value;
        }
    },
    /**
     * Yields -1 when no group is found and 0 when the number text does not parse, so the two cases
     * look different in the table. For example, "42" gives 42 and "42A" gives 0.
     */
    RESIDUE1("Seq1", Integer.class) {
        public Integer getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            NOEConstraintTable noeTable = (NOEConstraintTable) cTable;
            int value = -1;
            boolean filterMode = !noeTable.filterString.equals("");
            SpatialSetGroup spg = noe.getSPG(0, true, filterMode);
            if (spg != null) {
                SpatialSet spSet = spg.getFirstSet();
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
    /**
     * Shows the name of the first spatial set's atom only, so a group of several atoms displays a
     * single atom name.
     */
    PROTON1("H1", String.class) {
        public String getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            NOEConstraintTable noeTable = (NOEConstraintTable) cTable;
            String value = "";
            boolean filterMode = !noeTable.filterString.equals("");
            SpatialSetGroup spg = noe.getSPG(0, true, filterMode);
            if (spg != null) {
                SpatialSet spSet = spg.getFirstSet();
                value = spSet.atom.getName();
            }
            return value;
        }
    },
    /**
     * Index 1 selects the second group and mirrors the *1 columns, including the filter-mode rule.
     */
    CSET2("CSet2", String.class) {
        public String getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            NOEConstraintTable noeTable = (NOEConstraintTable) cTable;
            String value = "";
            boolean filterMode = !noeTable.filterString.equals("");
            SpatialSetGroup spg = noe.getSPG(1, true, filterMode);
            if (spg != null) {
                value = spg.getName();
            }
            return value;
        }
    },
    ENTITY2("Entity2", String.class) {
        public String getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            NOEConstraintTable noeTable = (NOEConstraintTable) cTable;
            String value = "";
            boolean filterMode = !noeTable.filterString.equals("");
            SpatialSetGroup spg = noe.getSPG(1, true, filterMode);
            if (spg != null) {
                Entity entity = spg.getAnAtom().getEntity();
                if (entity instanceof Residue) {
                    value = ((Residue) entity).polymer.getName();
                } else {
                    value = ((Compound) entity).getName();
                }
            }
            return value;
        }
    },
    RESNAME2("Res2", String.class) {
        public String getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            NOEConstraintTable noeTable = (NOEConstraintTable) cTable;
            String value = "";
            boolean filterMode = !noeTable.filterString.equals("");
            SpatialSetGroup spg = noe.getSPG(1, true, filterMode);
            if (spg != null) {
                SpatialSet spSet = spg.getFirstSet();
                Atom atom = spSet.atom;
                Compound compound = (Compound) atom.getEntity();
                value = compound.getName();
            }
            return value;
        }
    },
    /**
     * Same rule as RESIDUE1 for the second group: -1 for no group, 0 for number text that does not
     * parse.
     */
    RESIDUE2("Seq2", Integer.class) {
        public Integer getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            NOEConstraintTable noeTable = (NOEConstraintTable) cTable;
            int value = -1;
            boolean filterMode = !noeTable.filterString.equals("");
            SpatialSetGroup spg = noe.getSPG(1, true, filterMode);
            if (spg != null) {
                SpatialSet spSet = spg.getFirstSet();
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
    PROTON2("H2", String.class) {
        public String getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            NOEConstraintTable noeTable = (NOEConstraintTable) cTable;
            String value = "";
            boolean filterMode = !noeTable.filterString.equals("");
            SpatialSetGroup spg = noe.getSPG(1, true, filterMode);
            if (spg != null) {
                SpatialSet spSet = spg.getFirstSet();
                value = spSet.atom.getName();
            }
            return value;
        }
    },
// Constraint Attributes
    /**
     ppm error of the constraint
     */
    DPPM("DPPM", Double.class) {
        // Returns the field boxed as an Object; the cell class Double sends it to the Double
        // renderer.
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            return noe.ppmError;
        }
    },
    /**
     Is restraint symmetrical
     */
    SYM("Sym", Boolean.class) {
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            return noe.symmetrical;
        }
    },
    /**
     Target distance for distance restraints
     */
    TARGET("Target", Double.class) {
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            return new Double(noe.target);
        }
    },
    /**
     Upper distance limit for distance restraints.
     */
    UPPER("Upper", Double.class) {
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            return new Double(noe.upper);
        }
    },
    /**
     Signed violation of distance restraint
     */
    VIOL("Viol", Double.class) {
        // Signed violation based on the mean of disStat. upViol is the overshoot above upper (0 or
        // more) and lowViol is the undershoot below lower (0 or less); the one larger in size
        // wins. For lower 1.8 and upper 5.0, a mean of 5.6 gives 0.6, and a mean of 1.5 gives 0
        // against -0.3, so -0.3.
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            DistanceStat dStat = noe.disStat;
            double dValue = dStat.getMean();
            double upViol = Math.max(dValue - noe.upper, 0.0);
            double lowViol = Math.min(dValue - noe.lower, 0.0);
            double viol;

            // The strict > sends the tie case, where the mean lies inside the bounds and both
            // terms are 0, to the else branch, which returns 0.0.
            if (upViol > -lowViol) {
                viol = upViol;
            } else {
                viol = lowViol;
            }
            return new Double(viol);
        }
    },
    /**
     MEAN value of distance distribution
     */
    MEAN("Mean", Double.class) {
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            DistanceStat dStat = noe.disStat;
            return new Double(dStat.getMean());
        }
    },
    /**
     Standard deviation of distance distribution
     */
    STDEV("SDev", Double.class) {
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            DistanceStat dStat = noe.disStat;
            return new Double(dStat.getStdDev());
        }
    },
    /**
     Minimum value of distance distribution
     */
    MINIMUM("Min", Double.class) {
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            DistanceStat dStat = noe.disStat;
            return new Double(dStat.getMin());
        }
    },
    /**
     Maximum value of distance distribution
     */
    MAXIMUM("Max", Double.class) {
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            DistanceStat dStat = noe.disStat;
            return new Double(dStat.getMax());
        }
    },


    /**
     Signed violation of averaged distance restraint
     */
    AVIOL("AViol", Double.class) {
        // Same signed-violation rule as VIOL, but measured against the mean of the averaged
        // statistics disStatAvg.
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            DistanceStat dStat = noe.disStatAvg;
            double viol = 0.0;
            double dValue = dStat.getMean();
            double upViol = Math.max(dValue - noe.upper, 0.0);
            double lowViol = Math.min(dValue - noe.lower, 0.0);
            if (upViol > -lowViol) {
                viol = upViol;
            } else {
                viol = lowViol;
            }
            return new Double(viol);
        }
    },
    /**
     MEAN value of averaged distance distribution
     */
    AMEAN("AMean", Double.class) {
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            DistanceStat dStat = noe.disStatAvg;
            return new Double(dStat.getMean());
        }
    },
    /**
     Standard deviation of averaged distance distribution
     */
    ASTDEV("ASDev", Double.class) {
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            DistanceStat dStat = noe.disStatAvg;
            return new Double(dStat.getStdDev());
        }
    },
    /**
     Minimum value of averaged distance distribution
     */
    AMINIMUM("AMin", Double.class) {
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            DistanceStat dStat = noe.disStatAvg;
            return new Double(dStat.getMin());
        }
    },
    /**
     Maximum value of averaged distance distribution
     */
    AMAXIMUM("AMax", Double.class) {
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            DistanceStat dStat = noe.disStatAvg;
            return new Double(dStat.getMax());
        }
    },

    /**
     * Packs the lower and upper limits, the averaged mean, the tolerance shared by all restraints,
     * dRange and the averaged statistics into one BoundedValue. NOEConstraintTable draws it with a
     * SpreadRenderer fixed to the range 0 to 10.
     */
    BOUNDS("Bounds", BoundedValue.class) {
        public Object getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            return new BoundedValue(noe.lower, noe.upper, noe.disStatAvg.getMean(), Noe.getTolerance(), noe.dRange, noe.disStatAvg);
        }
    },
    /**
     * Reports netWorkValue only when resMap is set; otherwise the restraint counts as 1.0.
     */
    NETWORK("Network", Double.class) {
        public Double getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            Double nNoes;
            if (noe.resMap != null) {
                nNoes = noe.netWorkValue;
            } else {
                nNoes = 1.0;
            }
            return nNoes;
        }
    },
    DISCON("DisCon", Double.class) {
        public Double getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            return noe.disContrib;
        }
    },
    CONTRIBUTION("Contribution", Double.class) {
        public Double getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            return noe.contribution;
        }
    },
    INTENSITY("Intensity", Double.class) {
        public Double getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            return new Double(noe.intensity);
        }
    },
    VOLUME("Volume", Double.class) {
        public Double getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            return new Double(noe.volume);
        }
    },
    ATOMSCALE("AtomScale", Double.class) {
        public Double getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            return new Double(noe.atomScale);
        }
    },
    SCALE("Scale", Double.class) {
        public Double getValue(ConstraintTable cTable, Constraint constraint) {
            Noe noe = (Noe) constraint;
            return new Double(noe.scale);
        }
    };
    private String description;
    private Class columnClass;
    /**
     * Never set to true here; ACTIVE overrides the method instead of changing this field.
     */
    private boolean isEditable = false;

    NOEColumns(String description, Class columnClass) {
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
     * Default that returns an empty string; every constant above overrides it.
     */
    public Object getValue(ConstraintTable cTable, Constraint constraint) {
        return "";
    }

    /**
     * The class returned here lets the JTable choose a renderer: Double cells go to the decimal
     * renderer and BoundedValue cells to the spread renderer.
     */
    public Class getColumnClass() {
        return columnClass;
    }
}
