/*
 * Shared key set for data columns, parameter estimates and command switches across the fitting
 * code.
 */
package com.eltalix.datachord.optimization;

/**
 * Names of the variables (X independent, Y dependent) and parameters of the fitting equations.
 * On the nlfit command line each is the switch -NAME, in any case.
 */
public enum VecID {
  X, Y, A, R, C, X0, LW
}
