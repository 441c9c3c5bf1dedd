/*
 * Lets a Swing component export its offscreen picture as an image by copy only, and refuses every
 * import. createTransferable stores the Spectrum's bufOffscreen image in this handler's own field
 * and returns the handler itself as the Transferable. A later getTransferData call therefore hands
 * back whatever image the most recent createTransferable call stored.
 */
package com.eltalix.datachord.transfer;

import com.eltalix.datachord.spectra.Spectrum;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class ImageSelection extends TransferHandler implements Transferable {
	private static final DataFlavor[] flavors = { DataFlavor.imageFlavor };
	private Image image;
	public int getSourceActions(JComponent c) {
		return COPY;
	}
	public boolean canImport(JComponent comp, DataFlavor[] flavor) {
		return false;
	}
	public Transferable createTransferable(JComponent comp) {
		// Cleared first so that a request from a non-Spectrum component leaves no earlier image
		// behind.
		image =null;
		if (comp instanceof Spectrum) {
			Spectrum spectrumCanvas = (Spectrum)comp;
			image = spectrumCanvas.bufOffscreen;
		} else {
			return null;		
		}
		return this;
	}
	public boolean	isDataFlavorSupported(DataFlavor dataFlavor) {
		return (dataFlavor.equals(flavors[0]));		
	}
	public Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException {
		if (isDataFlavorSupported(dataFlavor)) {
			return image;		
		} else {
			return null;		
		}

	}
	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor[] dFlavors = new DataFlavor[1];
		dFlavors[0]  = DataFlavor.imageFlavor;
		return dFlavors;
	}
}
