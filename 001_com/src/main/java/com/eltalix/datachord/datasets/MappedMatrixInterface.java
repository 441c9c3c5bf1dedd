package com.eltalix.datachord.datasets;

import java.io.IOException;

/**
 * Contract for a multidimensional float matrix addressed by one index per dimension, with offset
 * lookup, per-dimension and total sizes, summing, zeroing, closing and force.
 */
public interface MappedMatrixInterface {
	
	public boolean isWritable();
	public long position(int ...indices);	
	public int getSize(int index);
	public long getTotalSize();
	public float getFloat(int ...indices) throws IOException;
	public void setFloat(float value, int ...indices) throws IOException;
	public void close()  throws IOException;
	public double sum() throws IOException;
	public double sumFast() throws IOException;
	public void zero() throws IOException; 
	public void force();
}
