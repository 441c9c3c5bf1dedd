/*
 * Adapts a java.nio DoubleBuffer to DataBuffer, using absolute-index access so the buffer's
 * position is never moved.
 */
package com.eltalix.datachord.datasets;

import java.nio.DoubleBuffer;

public class DoubleDataBuffer extends DataBuffer {

	DoubleBuffer buffer = null;
	
	public DoubleDataBuffer(DoubleBuffer buffer) {
		this.buffer = buffer;
	}
	
	public double get(int index) {
		return buffer.get(index);
	}

	@Override
	public float[] getBlock(int len) {	
		float[] vector = new float[len];
		// Each double is narrowed to float; len beyond the limit throws IndexOutOfBoundsException.
		for (int i = 0; i < len; i++) vector[i] = (float) buffer.get(i);
		return vector;
	}

	@Override
	public void put(int index, double value) {
		buffer.put(index, value);
	}

	@Override
	public int capacity() {
		return buffer.capacity();
	}


}
