/*
 * Callback interface told when a dataset is modified, removed or renamed.
 */
package com.eltalix.datachord.datasets;

public interface DatasetListener {
	public void datasetModified(Dataset dataset);
	public void datasetRemoved(Dataset dataset);
	public void datasetRenamed(Dataset dataset);

}
