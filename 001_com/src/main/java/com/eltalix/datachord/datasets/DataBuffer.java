/*
 * Abstract random-access store of numeric values, read and written as doubles and exported in
 * float blocks.
 */
package com.eltalix.datachord.datasets;

public abstract class DataBuffer {

	public abstract float[] getBlock(int len);
	public abstract void put(int index, double value);
	public abstract double get(int index);
	public abstract int capacity();
}
