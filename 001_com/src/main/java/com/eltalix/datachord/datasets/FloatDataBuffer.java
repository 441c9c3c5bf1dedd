/*
 * Adapts a java.nio FloatBuffer to DataBuffer; single values use absolute indices, while block
 * reads move the position.
 */
package com.eltalix.datachord.datasets;

import java.nio.FloatBuffer;

public class FloatDataBuffer extends DataBuffer {

	FloatBuffer buffer = null;
	
	public FloatDataBuffer(FloatBuffer buffer) {
		this.buffer = buffer;
	}
	
	public double get(int index) {
		return buffer.get(index);
	}

	@Override
	public float[] getBlock(int len) {
		float []vector = new float[len];
		// Rewind so the bulk copy starts at index zero; len above the limit throws
		// BufferUnderflowException.
		buffer.rewind();
		buffer.get(vector);
		
		return vector;
	}

	@Override
	public void put(int index, double value) {
		buffer.put(index, (float)value);
	}

	@Override
	public int capacity() {
		return buffer.capacity();
	}


}
