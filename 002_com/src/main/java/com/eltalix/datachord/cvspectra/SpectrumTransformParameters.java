/*
 * Declares an empty type with no fields or methods.
 */
package com.eltalix.datachord.cvspectra;

public class SpectrumTransformParameters {
}
