/*
 * Single-method contract reporting a boolean exists flag.
 */
package com.eltalix.datachord.datasets.parameters;

public interface Existence {

	boolean exists();
}
