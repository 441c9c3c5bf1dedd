/*
 * Fits values measured at a set of pressures with a low-order polynomial in scaled pressure,
 * minimizing the RMS residual with a bounded CMA-ES search. Callers size the fitter in the
 * constructor, load pressures and per-dimension values through addValue, then call refineCMAES.
 * refineCMAES resets bounds, step sizes and the starting point, then runs the optimizer, which
 * calls back into value; value evaluates getValue at every stored point. The parameter layout
 * depends on nStates: 2 or 3 give a vector of nStates entries, and any other count gives two
 * coefficients per dimension.
 */
package com.eltalix.datachord.datasets.peaks;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.OptimizationData;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.SimpleBounds;
import org.apache.commons.math3.optim.SimpleValueChecker;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.CMAESOptimizer;
import org.apache.commons.math3.random.MersenneTwister;
import org.apache.commons.math3.random.RandomGenerator;
import org.apache.commons.math3.util.FastMath;
import org.apache.commons.math3.util.Precision;

public class PressureFitter implements MultivariateFunction
{
    /**
     * Shared by every instance and reseeded to 1 at the start of each refineCMAES call, so
     * repeated fits of the same data draw the same random sequence.
     */
    public static final RandomGenerator DEFAULT_RANDOMGENERATOR = new MersenneTwister(1);

    double[] pressures;
    double[][] values;
    final int nPoints;
    final int nDim;
    final int nStates;
    final int nSense;
    final int nPars;
    double[] lower;
    double[] upper;
    double[] sigma;
    double[] guess;
    /**
     * Pressures are multiplied by this before entering the polynomial, so p=2000 becomes a scaled
     * pressure of 2.0 and the coefficients are fitted against p/1000.
     */
    double pScale = 1.0e-3;

    public PressureFitter(int nPoints, int nDim, int nStates, int nSense) {
        this.nPoints = nPoints;
        this.nDim = nDim;
        this.nStates = nStates;
        // A single state forces nSense to 1, whatever the caller passed.
        if (nStates == 1) {
            nSense = 1;
        }
        this.nSense = nSense;

        pressures = new double[nPoints];
        values = new double[nDim][nPoints];
        // Two or three states use nStates parameters; otherwise each dimension gets a linear and a
        // quadratic coefficient, so nDim=3 gives 6 parameters.
        nPars = (nStates == 2 || nStates == 3) ? nStates : 2 * nDim;
        lower = new double[nPars];
        upper = new double[nPars];
        sigma = new double[nPars];
        guess = new double[nPars];
    }

    public void addValue(int iDim, int iPoint, double value) throws IllegalArgumentException {
        if (iDim >= nDim) {
            throw new IllegalArgumentException("dim out of bounds");
        }
        if (iPoint >= nPoints) {
            throw new IllegalArgumentException("point out of bounds");
        }
        // An iDim of -1 selects the pressure axis rather than a value dimension; only upper bounds
        // are checked, so other negative indices fail in the array access itself.
        if (iDim == -1) {
            pressures[iPoint] = value;
        } else {
            values[iDim][iPoint] = value;
        }
    }
    /**
     * Every parameter ends up with bounds [-1,1], a starting value of 0 and an initial step size
     * of 0.1.
     */
    void setBoundaries() {
        for (int k = 0; k < nPars; k++) {
            lower[k] = -1;
            upper[k] = 1;
            guess[k] = upper[k] / 2.0;
            guess[k] = 0;
            sigma[k] = upper[k] / 10.0;
        }
    }
    public double getValue(double p, int iDim, double[] opars) {
        double v = 0.0;
        if (nStates == 2) {
            double ps = p * pScale;
            v = ps * opars[iDim];
        } else if (nStates == 3) {
            double ps = p * pScale;
            double ps2 = p * p * pScale * pScale;
            v = opars[iDim] * ps + opars[iDim] * opars[2] / 2.0 * ps2;
        } else {
            v = 0;
            // Sums slope*ps + curvature*ps^2/2, taking the dimension's pair of coefficients at
            // 2*iDim and 2*iDim+1.
            for (int iState = 0; iState < 2; iState++) {
                v += Math.pow(p, iState + 1) * Math.pow(pScale, iState + 1) * opars[2 * iDim + iState] / (iState + 1);
            }
        }
        return v;
    }

    public double value(double[] opars) {
        double sumSq = 0.0;
        for (int i = 0; i < pressures.length; i++) {
            double p = pressures[i];
            for (int iDim = 0; iDim < nDim; iDim++) {
                double v = getValue(p, iDim, opars);
                double delta = values[iDim][i] - v;
                sumSq += delta * delta;
            }
        }
        // Averages the squared residuals over every point and dimension before taking the root;
        // with zero points or zero dimensions this is 0/0 and yields NaN.
        double rms = Math.sqrt(sumSq / (nPoints * nDim));
        return rms;
    }

    public PointValuePair refineCMAES(final int nSteps, double stopFitness, double lambdaMul, int diagOnly,
            boolean useDegrees) {
        double fitness = value(guess);
        // Overwrites guess, sigma and the bounds, so the search always starts from zero regardless
        // of any earlier state.
        setBoundaries();
        DEFAULT_RANDOMGENERATOR.setSeed(1);
        // The default CMA-ES population of 4+3ln(n) is scaled by lambdaMul: for n=2, 4+3*0.693
        // rounds to 6, and lambdaMul 1.5 gives 9.
        int lambda = (int) (lambdaMul * FastMath.round(4 + 3 * FastMath.log(guess.length)));
        // Arguments are the iteration cap, the stop fitness, active CMA on, diagOnly iterations
        // with a diagonal-only covariance, no feasibility rechecks, the shared generator,
        // statistics on, and a convergence checker with tiny relative and absolute thresholds.
        CMAESOptimizer optimizer = new CMAESOptimizer(nSteps, stopFitness, true,
            diagOnly, 0, DEFAULT_RANDOMGENERATOR, true,
            new SimpleValueChecker(100 * Precision.EPSILON, 100 * Precision.SAFE_MIN));
        PointValuePair result = null;
        try {
            result = optimizer.optimize(new CMAESOptimizer.PopulationSize(lambda),
                        new CMAESOptimizer.Sigma(sigma),
                        new MaxEval(2000000),
                        new ObjectiveFunction(this),
                        GoalType.MINIMIZE,
                        new SimpleBounds(lower, upper),
                        new InitialGuess(guess));
        } catch (Exception e) {
            // Any optimizer failure is printed and the method returns null, so callers must check
            // the result.
            e.printStackTrace();
        }
        return result;
    }

}
