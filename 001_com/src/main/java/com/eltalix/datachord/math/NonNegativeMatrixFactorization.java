/*
 * Factors a non-negative matrix V into W (rows × rank) and H (rank × columns) so that W times H
 * approximates V. Sparseness targets can be set for the columns of W and the rows of H. The
 * constructor does all the work: it clamps and rescales V, seeds W and H at random, then
 * alternates an H update and a W update until the objective 0.5·sum((V−WH)²) stops falling. A
 * factor whose sparsity is above zero gets a backtracking projected-gradient step through
 * projfunc; otherwise it gets a multiplicative update. The getters read the fields the constructor
 * leaves behind.
 */
package com.eltalix.datachord.math;

import cern.colt.list.DoubleArrayList;
import cern.colt.list.IntArrayList;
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

/**
 * Non-Negative Matrix Factorization class.
 * A generic NMF implementation with regularization
 * for sparsity.
 */

public class NonNegativeMatrixFactorization implements Serializable {	
		
	/**
	 * Holds the last recorded objective 0.5·sum((V−WH)²), measured on the input after it has been
	 * divided by its largest entry.
	 */
	private double MeanSquareError;
    /**
     * Both are set by the constructor. W is multiplied back by the input's maximum before it
     * returns, while H keeps rows of unit L2 norm from the scaled problem.
     */
    private DoubleMatrix2D W, H;
    /**
     * Shared Colt function factory used by every element-wise assign below.
     */
    Functions F = Functions.functions;
    
    
    /**
     * @param vMatrix the matrix to be factored
     * @param sW this accepts values between 0 and 1, 1 results in maximum sparsity in W
     * @param sH this accepts values between 0 and 1, 1 results in maximum sparsity in H
     * @param rdim rank
     * @param convergenceFactor iteration stops when the objective decreases by less than this
     */			
   
    public NonNegativeMatrixFactorization(RealMatrix vMatrix, 
    									  double sW, 
    									  double sH, 
    			                          int rdim,
    			                          double convergenceFactor) {
    	double[][] V = vMatrix.getData();
    	DoubleMatrix2D v = DoubleFactory2D.dense.make(V);
    	Algebra m = new Algebra();
    	
    	// size of input matrix
        int vdim = v.rows();
        int samples = v.columns();
        
        // Entries below 1e-4, including zeros and negatives, are raised to 1e-4. Every entry is
        // then positive, so the maximum found next is a nonzero divisor.
        v.assign(F.max(0.));
        v.assign(F.max(1e-4));

        // Scans for the largest entry. Dividing by it maps every entry into (0, 1]; for example,
        // entries 2 and 8 become 0.25 and 1.
        double max = v.getQuick(0, 0);
        
        for(int i=0; i<vdim; i++)
            for(int j=0; j<samples; j++) 
                if(v.getQuick(i, j) > max)
                    max = v.getQuick(i, j);
        //normalization for numerical stability 
        v.assign(F.div(max));
        
        this.W = new DenseDoubleMatrix2D(vdim, rdim);
        this.H = new DenseDoubleMatrix2D(rdim, samples);

        // initialize W
        W = new DenseDoubleMatrix2D(vdim, rdim); 
        // Absolute values of standard normal draws give a non-negative random start. The seed
        // comes from the current time, so runs differ.
        Normal N = new Normal(0., 1., new DRand(new Date()));
        for(int i=0; i<vdim; i++)
            for(int j=0; j<rdim; j++)
                W.setQuick(i, j, Math.abs(N.nextDouble()));
              
        // initialize H
        H = new DenseDoubleMatrix2D(rdim, samples);
        N = new Normal(0., 1., new DRand(new Date()));
        for(int i=0; i<rdim; i++)
            for(int j=0; j<samples; j++)
                H.setQuick(i, j, Math.abs(N.nextDouble()));
        
        // normalize the rows of H to unit norm
        DoubleMatrix2D ones = new DenseDoubleMatrix2D(1, samples);
        ones.assign(1);
        DoubleMatrix2D sqrtsH = new DenseDoubleMatrix2D(rdim, 1);
        // Computes the L2 norm of row i: the whole copy is squared, then only row i is summed.
        for(int i=0; i<rdim; i++) {
          DoubleMatrix2D  Hi = H.copy();
          sqrtsH.setQuick(i, 0, 
                          Math.sqrt(
                          Hi.assign(F.pow(2.)).viewRow(i).zSum()));
        }
        // m.mult(sqrtsH, ones) is rdim × samples with norm i repeated across row i, so the
        // element-wise division scales each row of H to unit length.
        H.assign(m.mult(sqrtsH, ones), F.div);
     
        // target L1 norms for the sparseness constraints
        double L1a = Math.sqrt(vdim) -
                     (Math.sqrt(vdim)-1)*sW;

        // L1a is the target L1 norm for a unit-L2 column of length vdim. sW = 0 gives sqrt(vdim),
        // which is reached when all entries are equal, and sW = 1 gives 1, reached with a single
        // non-zero entry; for example, vdim = 4 and sW = 0.5 give 2 − 0.5 = 1.5.
        if (sW > 0.0){
            for(int i=0; i<rdim; i++){
                DoubleMatrix2D tempMatrix =
                      projfunc(W.copy().viewPart(0, i,  vdim, 1),
                               L1a, 1, 1);

                // projfunc returns a new vdim × 1 matrix, and its entries are copied back into
                // column i of W.
                for(int j=0; j<tempMatrix.rows(); j++)
                    W.setQuick(j, i, tempMatrix.getQuick(j, 0)); 
            }  
        }
      
        // Same mapping for the rows of H over samples entries; for example, samples = 9 and sH =
        // 0.5 give 3 − 1 = 2.
        double L1s = Math.sqrt(samples) -
                     (Math.sqrt(samples)-1)*sH;

        if (sH > 0.0){
            for(int i=0; i<rdim; i++){
                DoubleMatrix2D  tempMatrix =
                    projfunc(H.copy().viewPart(i, 0, 1, samples),
                             L1s, 1, 1);
                for(int j=0; j<tempMatrix.columns(); j++)
                    H.setQuick(i, j, tempMatrix.getQuick(0, j)); 
            }
        }
        // Initial objective: half the sum of squared residuals of v − WH.
        DoubleMatrix2D theDifference = v.copy();
        theDifference = 
          theDifference.assign(
            m.mult(W, H),F.minus);
        theDifference = theDifference.assign(F.pow(2.0));

        DoubleArrayList objhistory =new DoubleArrayList();
        double initial = 0.5*theDifference.zSum();
        objhistory.add(initial);
      
        double stepsizeW=1;
        double stepsizeH=1;
        DoubleMatrix2D Hi, dHi, Hinew;
        double begobj, newobj=0;
        DoubleMatrix2D  Wi, dWi, Winew;
        int iter = 0;
        
        // Each pass checks convergence, updates H, updates W, then appends the new objective to
        // objhistory.
        while(true){
            System.out.println( "[" + iter + "]: " + 
            					objhistory.getQuick(objhistory.size()-1)
            				   );
           
            // On the first pass only one objective has been recorded, so there is nothing to
            // compare.
            if (iter < 1) {
            	// do nothing  
            }
            else {
            	// Stops when the last pass lowered the objective by less than convergenceFactor; a
            	// pass where the objective rose also ends the loop.
            	if (objhistory.getQuick(objhistory.size()-2) -
					objhistory.getQuick(objhistory.size()-1) < convergenceFactor) {
            		System.out.println("ok convergence");
            		break;
            	}
            }

            iter = iter+1;

            if (sH > 0){
                // update H
                DoubleMatrix2D WTranspose = 
                  m.transpose(W);
                // WTheta.assign(v, F.minus) overwrites WTheta with WH − V, so helpMatrix is the
                // gradient W'(WH − V) of the objective with respect to H.
                DoubleMatrix2D WTheta = m.mult(W, H);
                // W'WH-W'V
                DoubleMatrix2D helpMatrix =
                  m.mult(WTranspose, WTheta.assign(v,F.minus));
              	
                // The last recorded objective still matches the current W and H, so it serves as
                // the baseline for backtracking.
                begobj = objhistory.getQuick(objhistory.size()-1);
                
                while(true){
                    // The copy is needed because the assign below changes Hi itself, so Hinew is
                    // the same object. H stays unchanged until a step is accepted.
                    Hi = H.copy();
                    
                    dHi = helpMatrix.copy();
                    
                    dHi=dHi.assign(F.mult(stepsizeH));
                    Hinew= Hi.assign(dHi,F.minus);

                    // project Hinew
                    for(int i=0; i<rdim; i++){
                        // Each row of the trial H is pushed back onto the sparseness set: entries
                        // summing to L1s, squares summing to 1, no negative entries.
                        DoubleMatrix2D
                        tempMatrix = 
                        projfunc(Hinew.copy().viewPart(i, 0, 1, samples),
                             L1s, 1, 1);
                        for(int j=0; j<tempMatrix.columns(); j++)
                            Hinew.setQuick(i, j, tempMatrix.getQuick(0,j));
                    }

                    DoubleMatrix2D VHinew= v.copy();
                    VHinew = 
                      VHinew.assign(m.mult(W, Hinew), F.minus);
                    VHinew = VHinew.assign(F.pow(2.));
                    newobj = 0.5*VHinew.zSum();

                    // A step that does not raise the objective is accepted, and the next step
                    // starts 1.2 times longer. Otherwise the step is halved and retried from the
                    // same H.
                    if (newobj <= begobj){
                        System.out.println("Iteration: " + iter);
                        stepsizeH=stepsizeH*1.2;
                        H = Hinew.copy();
                        break;
                    }
                    else
                        stepsizeH = stepsizeH/2.0;

                    System.out.print(".");

                    // Once halving has made the step negligible, the constructor ends early. It
                    // stores the last recorded objective and rescales W exactly as the normal exit
                    // does.
                    if (stepsizeH < 1e-200){
                        System.out.println("Algorithm converged.");
                        MeanSquareError=objhistory.getQuick(objhistory.size()-1);
                        W.assign(F.mult(max));
                        return;
                    }
                }
            } //end (sH > 0)
            else {
                // multiplicative update for H

                DoubleMatrix2D htemp = H.copy();
                // Multiplicative update H ← H .* (W'V) ./ (W'WH + 1e-9). Products and ratios of
                // non-negative values keep H non-negative, and the added 1e-9 keeps every divisor
                // above zero.
                htemp = 
                  htemp.assign(
                    m.mult(m.transpose(W), v), F.mult);

                DoubleMatrix2D thetatemp = 
                  m.mult(m.transpose(W), W);
                        	  
                thetatemp = m.mult(thetatemp,H);
                thetatemp = thetatemp.assign(F.plus(1e-9));
                H = htemp.assign(thetatemp, F.div);
              
                // Column i of H' is row i of H, so s receives the L2 norm of each row of H.
                DoubleMatrix2D HTranspose = m.transpose(H.copy());
                HTranspose = HTranspose.assign(F.pow(2.));

                DoubleMatrix2D s = new DenseDoubleMatrix2D(1, 
                                                           HTranspose.columns());
                for(int i=0; i<HTranspose.columns(); i++){
                    s.setQuick(0, i,
                               Math.sqrt(
                               HTranspose.viewColumn(i).zSum()));			
                }
                // Rows of H are divided by their norms and the matching columns of W are
                // multiplied by them. The product WH is unchanged, while H gets unit rows.
                H = H.assign(m.mult(m.transpose(s),ones), F.div);
                DoubleMatrix2D Ones = new DenseDoubleMatrix2D(vdim, 1);
                Ones.assign(1.);
                W = W.assign(m.mult(Ones, s), F.mult);	
                        	    
            } // end sH = 0;

            if (sW > 0){	
              // update W
              DoubleMatrix2D help1Matrix =
                m.mult(W, H);
              // Computes the gradient with respect to W, (WH − V)H'. help1Matrix is overwritten in
              // place by the subtraction before the multiply.
              help1Matrix =
                m.mult(
                  help1Matrix.assign(v,F.minus),
                  m.transpose(H));
        	  
              // begobj is recomputed here because H has already changed in this pass.
              DoubleMatrix2D		
                WTheta = m.mult(W,H);
              WTheta =
                WTheta.assign(v,F.minus);
              WTheta=WTheta.assign(F.pow(2.0));      	
              begobj = 0.5 * WTheta.zSum();
              
              while(true){
                    Wi = W.copy();
                    dWi = help1Matrix.copy();
                    dWi=dWi.assign(F.mult(stepsizeW));
                    Winew = Wi.assign(dWi,F.minus);

                    // s receives the L2 norm of each column of the trial W.
                    DoubleMatrix2D s = new DenseDoubleMatrix2D(1,
                                                               Winew.columns());
                    for(int i=0; i<Winew.columns(); i++){
                        DoubleMatrix1D cwi; 
                        cwi = Winew.copy().viewColumn(i);
                        cwi=cwi.assign(F.pow(2.));
                        s.setQuick(0, i, Math.sqrt(cwi.zSum()));
                    }
                        
                    // Each column keeps its current L2 norm s_i and gets L1 norm L1a·s_i, the same
                    // L1-to-L2 ratio as a unit column with L1 norm L1a. Unlike H, W is not forced
                    // to unit length.
                    for(int i=0; i<rdim; i++){
                        DoubleMatrix2D tempMatrix = 
                        projfunc(Winew.copy().viewPart(0, i, vdim, 1),
                                 L1a*s.getQuick(0, i), 
                                 Math.pow(s.getQuick(0, i), 2.0),1);
                            for(int j=0; j<tempMatrix.rows(); j++)
                                Winew.setQuick(j, i, tempMatrix.getQuick(j, 0)); 
                    }

                    DoubleMatrix2D help3Matrix = v.copy();
                    help3Matrix = 
                      help3Matrix.assign(m.mult(Winew,H), F.minus);
                    help3Matrix = help3Matrix.assign(F.pow(2.));
                    newobj = 0.5*help3Matrix.zSum();
                        
                    // Same accept-and-grow or halve-and-retry rule as for H, using a separate step
                    // size that carries over between passes.
                    if (newobj <= begobj){
                        System.out.println("Iteration: " + iter);
                        stepsizeW = stepsizeW*1.2;
                        W= Winew.copy();
                        break;
                    }
                    else
                        stepsizeW =  stepsizeW / 2.0;

                    System.out.print(",");
                    if (stepsizeW < 1e-200){
                        System.out.println("Algorithm converged.");
                        MeanSquareError=objhistory.getQuick(objhistory.size()-1);
                        W.assign(F.mult(max));
                        return;
                    }
                }
            } // end sW>0
            else{
                // multiplicative update for W, just like updating H.

                // WHH'
                DoubleMatrix2D help = m.mult(W,H);
                // help = WHH' is built from the old W before W is overwritten in place below.
                // Computing it afterwards would mix old and new values.
                help = m.mult(help, m.transpose(H));
        	  
                // avoid division by zero
                help = help.assign(F.plus(1e-9));
                // W ← W .* (VH') ./ (WHH' + 1e-9), applied in place to W.
                W =
                  W.assign(m.mult(v,m.transpose(H)), F.mult);
                W = W.assign(help, F.div);        	      
            } 

            // The objective after both updates becomes the value compared at the top of the next
            // pass.
            DoubleMatrix2D VWH = v.copy();
            VWH = 
              VWH.assign(m.mult(W, H), F.minus);
            VWH = VWH.assign(F.pow(2.));
            newobj= 0.5*VWH.zSum();
            objhistory.add(newobj);
        }	 
        // Normal exit after convergence. Multiplying W by the earlier maximum makes WH approximate
        // the clamped input at its original scale.
        MeanSquareError=objhistory.getQuick(objhistory.size()-1);
        System.out.println("Iteration: " + iter + " " + MeanSquareError);
       
        // go back to original scale 
        W.assign(F.mult(max));
    }
    
    /**
     * Projects the row or column vector s to a vector whose entries
     * sum to k1 and whose squared entries sum to k2.
     * @param  s the input vector, a single row or column
     * @param  k1 the sum of entries
     * @param  k2 the sum of the squares of entries
     * @param  nn 0 to project without the nonnegativity constraint
     * @return the projected vector
     */			
 
    private DoubleMatrix2D projfunc(DoubleMatrix2D s,
                                    double k1, double k2, int nn){

       // total is the vector length n. Below, rows == 1 means s is a row vector whose indices
       // address columns; otherwise s is a column vector.
       int total =  s.size();
       int rows  =  s.rows();
       int cols  =  s.columns();
 
       // this is used to keep track of where the negative
       // entries are located
       DoubleMatrix2D  isneg = new DenseDoubleMatrix2D(rows, cols);

       // if nn = 0 then it won't be an essentially nonnegative space
       // in which we project
       if (nn == 0){
            DoubleMatrix2D izeros = new DenseDoubleMatrix2D(rows,cols);           
            // F.greater(0, s) gives 1 where s is negative, so isneg marks the negative entries. s
            // is then replaced by its absolute values in place. None of the constructor's calls
            // pass nn = 0.
            isneg = izeros.assign(s,F.greater);
            s = s.assign(F.abs);
       } 
       
       // shift s so that its entries sum to k1
       DoubleMatrix2D zbar = new DenseDoubleMatrix2D(rows, cols);
       // Adding the same value to each entry makes the sum equal k1; for example, s = (1, 2, 3)
       // and k1 = 3 give zbar = −1 and z = (0, 1, 2).
       zbar = zbar.assign((k1-s.zSum())/total);
       DoubleMatrix2D z = new DenseDoubleMatrix2D(rows, cols);
       z = s.copy();
       z = z.assign(zbar, F.plus);
           
       int m=0;
         
       // indices in the vector where z is zero
       IntArrayList zerocoeff = new IntArrayList();
       Algebra m_a = new Algebra();
 
       while(true){	  
            // v is the centre point: k1 spread evenly over the entries not yet fixed at zero, and
            // zero at the fixed ones.
            DoubleMatrix2D v = new DenseDoubleMatrix2D(rows,cols);
            v= v.assign(k1);
            DoubleMatrix2D vs = new DenseDoubleMatrix2D(rows,cols);
            vs = vs.assign(total-zerocoeff.size());
            v = v.assign(vs, F.div);


            for(int i=0; i<zerocoeff.size(); i++)
                if (rows == 1)
                    v.setQuick(0, zerocoeff.get(i), 0);
                else
                    v.setQuick(zerocoeff.get(i), 0, 0);
                              
            // w = z − v sums to zero, so moving z along w keeps the sum at k1.
            DoubleMatrix2D w = z.copy();
            w = w.assign(v, F.minus);
                
            DoubleMatrix2D help = w.copy();
            // a, b and c are the coefficients of ||z + αw||² − k2 = 0 in α: a = ||w||², b = 2w·z,
            // and c = ||z||² − k2. b is a 1 × 1 product whose operand order depends on
            // orientation.
            double a = w.copy().assign(F.pow(2.)).zSum();
               
            DoubleMatrix2D b;
            if (rows ==1)
                b=m_a.mult(w, m_a.transpose(z));
            else
                b=m_a.mult(m_a.transpose(w),z);
            b=b.assign(F.mult(2.0));
 
            double cfact = z.copy().assign(F.pow(2.)).zSum();
            double c = cfact-k2;
            double alpha = 0;
            double alphap = b.getQuick(0,0)*-1; 
            double sqr = Math.pow(b.getQuick(0,0),2);
            
            sqr = sqr - 4*a*c;
            // a negative discriminant is clamped to zero
            if (sqr>0.0){
                sqr = Math.sqrt(sqr);                
            } else {
                sqr = 0.0;
            }
                
            // Taking the larger root moves z away from the centre until its squared entries sum to
            // k2.
            alpha = (alphap+sqr)/(2.0*a);
            DoubleMatrix2D zStep = help.copy();
            zStep = zStep.assign(F.mult(alpha));
            z = zStep.assign(z, F.plus);
               
            // Negative entries are set to zero and their index is recorded. They stay at zero in
            // later passes because v and w are zero there.
            boolean done = true;
               
            // look for negative entries in vector
            for(int i=0; i<z.rows(); i++)
                  for(int j=0; j<z.columns(); j++)
                      if (z.getQuick(i,j) < 0.0){
                          done = false;
                          z.setQuick(i, j, 0);
                          
                          if (rows == 1)
                              zerocoeff.add(j);
                          else
                              zerocoeff.add(i);
                      }
 
            // if we're done, done!
            if (done)
                  break;
            else
                 m= m+1;
                                     
            // Zeroing raised the sum, so the remaining entries are shifted equally to restore k1
            // and the fixed entries are reset to zero. For example, z = (0, 1.5, 2.5) has sum 4;
            // with k1 = 3 the shift is −0.5, giving (0, 1, 2).
            double tempsum= z.zSum();
            
            zbar = zbar.assign((k1-tempsum)/(total-zerocoeff.size()));
            z=z.assign(zbar, F.plus);
            for(int i=0; i<zerocoeff.size(); i++)
                if (rows ==1){
                    z.setQuick(0, zerocoeff.get(i), 0);
                } else {
                    z.setQuick(zerocoeff.get(i), 0, 0);
                }
      }
        
      if (nn==0){
         isneg = isneg.assign(F.neg);
         isneg= m_a.mult(
                   new DenseDoubleMatrix2D(rows, cols).assign(-2),
                         isneg);
         DoubleMatrix2D ones = new DenseDoubleMatrix2D(rows,cols);
         ones.assign(1.);
         isneg = isneg.assign(ones, F.plus);
                 Algebra m2 = new Algebra();
                 z = m2.mult(isneg, z);
      }
      
      return z;
    }
    
    /**
     * Each getter builds a new commons-math matrix from the Colt matrix. W is at the input's
     * original scale, and H has rows of unit L2 norm.
     */
    public RealMatrix getW() {return MatrixUtils.createRealMatrix(W.toArray());}
    public RealMatrix getH() {return MatrixUtils.createRealMatrix(H.toArray());}    
    public double getMSE() {return MeanSquareError;}

}
