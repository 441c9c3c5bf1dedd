/*
 * Factors a matrix so that W times H approximates its transpose, using alternating least squares.
 * The constructor does all the work: it clamps and rescales the transposed input into V, seeds W
 * and H with absolute Gaussian values, then repeatedly clamps W, solves for H, conditions and
 * rank-checks H, and solves for W until the objective stops dropping by convergenceFactor.
 * calculateObjective reads the W and H fields, and conditionH and checkH change H in place. The
 * getters expose the final factors as commons-math matrices, together with the last objective
 * value.
 */
package com.eltalix.datachord.math;

import cern.colt.list.DoubleArrayList;
import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;
import cern.jet.math.Functions;
import cern.jet.random.Normal;
import cern.jet.random.engine.DRand;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

public class MolecularFactors implements Serializable {
	Algebra algebra;           // algebra package from COLT library
	/**
	 * The calculateObjective value from the last iteration, taken before the final re-solve of H
	 * and W.
	 */
	private double MeanSquareError;	    // final value of the objective for the factorization
	
    /**
     * W is vdim by rdim and H is rdim by samples; vdim is the input's column count because the
     * input is transposed.
     */
    private DoubleMatrix2D W;           // factor 1 matrix
    private DoubleMatrix2D H;           // factor 2 matrix
    Functions F; // COLT function library
    
    public MolecularFactors( RealMatrix aMatrix, double frac, int rdim, double convergenceFactor ) {
        algebra = new Algebra(); 
        // Stores the Colt Functions singleton used by the elementwise assign calls.
        F = F.functions; // short cut
    	
        DoubleMatrix2D A = DoubleFactory2D.dense.make(aMatrix.getData());
        DoubleMatrix2D V = A.viewDice(); // non-negative input matrix
    	
        int vdim = V.rows();  // rows of input data
        int samples = V.columns();  // columns of input data
    	
        // After both clamps every entry is at least 1e-4, which keeps max positive for the
        // division below.
        V.assign(F.max(0)); // negative values to zero
        V.assign(F.max(1e-4)); // kill very low values

        // scale to [0,1]
        double max = V.getQuick(0, 0);
        for (int i = 0; i < vdim; i++) {
            for (int j = 0; j < samples; j++) {
                if (V.getQuick(i, j) > max) {
                    max = V.getQuick(i, j);
                }
            }
        }
        // Divides by the largest entry, e.g. a largest value of 50 turns 25 into 0.5, so V lies in
        // (0, 1].
        V.assign(F.div(max));

        W = new DenseDoubleMatrix2D(vdim,rdim);
        H = new DenseDoubleMatrix2D(rdim,samples);
      
    	System.out.println("V rows "+V.rows()+" columns "+V.columns());
    	System.out.println("W rows "+W.rows()+" columns "+W.columns());
    	System.out.println("H rows "+H.rows()+" columns "+H.columns());
        
        // Creating an initial W matrix of correct size
        W = new DenseDoubleMatrix2D(vdim, rdim);
        
        // Seeded from the current time, so starting factors and results differ between runs;
        // taking absolute values makes every start entry nonnegative.
        Normal randn = new Normal(0.0, 1.0, new DRand(new Date()));
            // parameters: mean, stddev, seed
        for (int i = 0; i < vdim; i++) {
            for (int j = 0; j < rdim; j++) {
                W.setQuick(i, j, Math.abs(randn.nextDouble()));
            }
        }

    	// Creating an initial H matrix of correct size
        H = new DenseDoubleMatrix2D(rdim, samples);
        
        randn = new Normal(0.0, 1.0, new DRand(new Date()));
            // parameters: mean, stddev, seed
        for (int i = 0; i < rdim; i++) {
            for (int j = 0; j < samples; j++) {
                H.setQuick(i, j, Math.abs(randn.nextDouble()));
            }
        }
        
        DoubleArrayList objhistory = new DoubleArrayList();
        objhistory.add(calculateObjective(V));

        for (int iter = 0;;iter++) {
            System.out.println("["+iter+"]: "+objhistory.getQuick(objhistory.size() - 1));
   		
            // convergence test, but skip first iteration
            if ((iter >= 1) && (objhistory.getQuick(objhistory.size() - 2) - objhistory.getQuick(objhistory.size() - 1) < convergenceFactor)) {
                // Stops once the drop between the last two objectives is below convergenceFactor,
                // which includes any rise; e.g. 2.50 then 2.49 with a factor of 0.1 stops here.
                System.out.println("ok convergence");
                MeanSquareError = objhistory.getQuick(objhistory.size() - 1);
                System.out.println("Iteration: " + iter + " " + MeanSquareError);

                // make final adjustment to give A=WH
                System.out.println("solveH final");
                // These final solves skip clamping and conditioning, so W and H may hold negative
                // entries.
                H = algebra.solve(W, V); // W*H ~~ V,  solve for H
                System.out.println("solveW final");
                W = algebra.solveTranspose(H, V).viewDice(); // W*H ~~ V,  solve for W transpose
                return;
            }

            System.out.println("conditionW");
            W.assign(F.max(0)); // no negative values

            // update
                    
            System.out.println("solveH");

            // Algebra.solve gives a least-squares H for W*H = V when W is not square.
            H = algebra.solve(W, V); // W*H ~~ V,  solve for H
            System.out.println("conditionH");
            conditionH(H, frac);
            System.out.println("checkH");

            checkH(H, rdim);
            System.out.println("solveW");
			
    		System.out.println("V rows "+V.rows()+" columns "+V.columns());
    		System.out.println("W rows "+W.rows()+" columns "+W.columns());
    		System.out.println("H rows "+H.rows()+" columns "+H.columns());
			
            // solveTranspose(H, V) comes back rdim by vdim here, so viewDice turns it into a vdim
            // by rdim W.
            W = algebra.solveTranspose(H, V).viewDice(); // W*H ~~ V,  solve for W transpose

            objhistory.add(calculateObjective(V));
        }
    }

    /**
     * For each row, finds the entry of largest magnitude, negates the row if that entry is
     * negative, then raises every entry below frac times that magnitude up to it. Example: -3, 1,
     * 2 with frac 0.1 becomes 3, -1, -2, then 3, 0.3, 0.3.
     */
    private void conditionH(DoubleMatrix2D H, double frac) {
    // condition the H matrix
        int nRows = H.rows();
        int nColumns = H.columns();
        for (int iRow = 0; iRow < nRows; iRow++) {
            DoubleMatrix1D row = H.viewRow(iRow);
            double max = row.getQuick(0);
            for (int jCol = 1; jCol < nColumns; jCol++) {
                double value = row.getQuick(jCol);
                if (Math.abs(value) > Math.abs(max)) {
                    max = value;
                }
            }
            if (max < 0.0) {
                row.assign(F.neg);
            }
            max = Math.abs(max);
            double minHeight = max * frac;
            System.out.println(max);

            row.assign(F.max(minHeight));
        }
    }
    
    /**
     * When the transpose of H has rank below minRank, adds to every entry the absolute value of
     * Gaussian noise whose standard deviation is 1e-16 times H's largest entry.
     */
    private void checkH(DoubleMatrix2D H, int minRank) {
        System.out.println("check rank");
        int rank = algebra.rank(H.viewDice());
        System.out.println("rank is "+rank);
        if (rank < minRank) {
            double max = H.getQuick(0, 0);
            int rows = H.rows();
            int columns = H.columns();
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    if (H.getQuick(i, j) > max) {
                        max = H.getQuick(i, j);
                    }
                }
            }
            double noise = max * 1e-16;
            Normal randn = new Normal(0.0, noise, new DRand(new Date()));
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    double value = H.getQuick(i, j);
                    H.setQuick(i, j, value + Math.abs(randn.nextDouble()));
                }
            }
        }
    }
    
    /*
     * calculate the objective: half the squared Frobenius norm of V - W*H
     */
    double calculateObjective(DoubleMatrix2D V) {
        // Works on a copy so V is unchanged; e.g. residuals 1 and -2 give 0.5 * (1 + 4) = 2.5.
        DoubleMatrix2D copy = V.copy();
        DoubleMatrix2D tempMatrix = algebra.mult(W, H);
        tempMatrix = copy.assign(tempMatrix, F.minus);
        tempMatrix = tempMatrix.assign(F.pow(2));
        return 0.5 * tempMatrix.zSum();
    }
    
    public RealMatrix getW() {
    	return MatrixUtils.createRealMatrix(W.toArray());
    }
    
    public RealMatrix getH() {
    	return MatrixUtils.createRealMatrix(H.toArray());
    }
    
    public double getMSE() {
    	return MeanSquareError;
    }

}
