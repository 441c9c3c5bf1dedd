/*
 * Selects which statistic of a Noe's averaged distance data counts as its distance: each constant
 * overrides getDistance to return the minimum, maximum or mean of disStatAvg.
 */
package com.eltalix.datachord.chemistry.constraints;

enum DisTypes {

    MINIMUM("minimum") {
        @Override
        public double getDistance(Noe noe) {
            return noe.disStatAvg.getMin();
        }
    },
    MAXIMUM("maximum") {
        @Override
        public double getDistance(Noe noe) {
            return noe.disStatAvg.getMax();
        }
    },
    MEAN("mean") {
        @Override
        public double getDistance(Noe noe) {
            return noe.disStatAvg.getMean();
        }
    };

    private String description;

    public abstract double getDistance(Noe noe);

    DisTypes(String description) {
        this.description = description;
    }
}
