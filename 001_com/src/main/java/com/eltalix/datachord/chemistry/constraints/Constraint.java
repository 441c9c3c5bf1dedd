/*
 * Common view of angle and distance restraints, implemented by AngleConstraint and
 * DistanceConstraint: an ID, the user on/off switch, statistics over structures and their mean.
 * GenTypes records whether a restraint was made by hand or automatically.
 */
package com.eltalix.datachord.chemistry.constraints;

/** A structural restraint with bounds, checked against the structures of a molecule. */
public interface Constraint {

    /** How a constraint was made: by hand or by an automatic assignment program. */
    enum GenTypes {
        /**
         * The first argument is the one-letter code and the second the full word, returned by the
         * two getters below.
         */
        MANUAL("M", "manual"),
        AUTOMATIC("A", "automatic");

        private final String shortDescription;
        private final String description;

        GenTypes(String shortDescription, String description) {
            this.shortDescription = shortDescription;
            this.description = description;
        }

        public String getShortDescription() {
            return shortDescription;
        }

        public String getDescription() {
            return description;
        }
    }

    int getID();

    boolean isUserActive();

    /** Statistics of the constrained value over the structures. */
    DistanceStat getStat();

    /** The mean value over the structures. */
    double getValue();
}
