/*
 * Implements the Tcl command "audio play vectorName ?options?", which turns a named vector into
 * sound. By default the vector values are placed dwellTime × dwMul seconds apart, fitted with a
 * cubic spline and resampled at 16000 Hz. With -swmode they instead set the amplitude of a
 * ten-second rising sine tone. Either way the doubles go to a new AudioSynthesizer, the
 * interpreter result is set to the requested and filled frame counts, and playback starts without
 * waiting for it to end.
 */
package com.eltalix.datachord.audio;

import com.eltalix.datachord.math.VecMat;
import tcl.lang.ArgOptions;

import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.apache.commons.math3.exception.OutOfRangeException;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclIndex;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;

public class AudioSynthesizerCmd implements Command {

    private final static String[] validCmds = {
            "play",
    };
    private final static int OPT_PLAY = 0;
    AudioSynthesizer audioSynth = null;

    @Override
    public void cmdProc(Interp interp, TclObject[] argv)
            throws TclException {
        // Tcl errors pass through unchanged; any other exception is printed and rethrown as a
        // TclException prefixed with the first two arguments.
        try {
            cmdProc2(interp, argv);
        } catch (TclException tclE) {
            throw tclE;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TclException(interp, argv[0] + " " + argv[1] + " " + e.getMessage());
        }
    }

    public void cmdProc2(Interp interp, TclObject[] argv)
            throws TclException {

        if (argv.length < 2) {
            throw new TclNumArgsException(interp, 1, argv,
                    "option arg ?arg ...?");
        }

        // The returned index is the match's position in validCmds, so 0 selects "play".
        final int opt = TclIndex.get(interp, argv[1], validCmds,
                "option", 0);

        switch (opt) {
            case OPT_PLAY:
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv, "vectorName ? options ?");
                }
                VecMat vecMat = VecMat.get(argv[2].toString());
                if (vecMat == null) {
                    throw new TclException(interp, "Vector " + argv[2].toString() + " doesn't exist");
                }
                ArgOptions argOptions = new ArgOptions(interp, argv, 2);
                double dwMul = 1.0;
                dwMul = argOptions.get("-dwmul",dwMul);
                int nChannels = 2;
                nChannels = argOptions.get("-nchannels",nChannels);
                boolean swMode = false;
                swMode = argOptions.get("-swmode");
                double[] y = vecMat.getReal();
                double[] x = new double[y.length];
                int n = y.length;
                for (int i = 0; i < n; i++) {
                    // With dwellTime 0.001 and dwMul 2 the knots sit at 0, 0.002 and 0.004 s. The
                    // spline interpolator needs strictly increasing knots and at least three
                    // points.
                    x[i] = i * vecMat.dwellTime * dwMul;
                }


                SplineInterpolator splineInterp = new SplineInterpolator();
                PolynomialSplineFunction psF = splineInterp.interpolate(x, y);

                double sampleRate = 16000;

                // totalTime runs one step past the last knot at (n − 1) × step, so the final
                // sample times fall outside the spline's domain. For example, n 100 with step
                // 0.001 gives 1600 samples, but the knots end at 0.099 s, so only about the first
                // 1585 can be evaluated.
                double totalTime = vecMat.dwellTime * dwMul * n;
                int nSamples = (int) (totalTime * sampleRate);
                double[] audioData = new double[nSamples * nChannels];
                int nPlayed = 0;
                int iData = 0;
                if (!swMode) {
                    for (int i = 0; i < nSamples; i++) {
                        double time = i / sampleRate;
                        try {
                            if (nChannels == 1) {
                                audioData[iData++] = psF.value(time);
                            } else {
                                // pan from the first channel to the second over the duration
                                double f = (double) i / (nSamples - 1);
                                audioData[iData++] = psF.value(time) * (1.0 - f);
                                audioData[iData++] = psF.value(time) * f;
                            }
                        } catch (OutOfRangeException e) {
                            // The first time past the last knot ends the loop, so nPlayed counts
                            // only the frames actually filled and the rest of the array stays
                            // zero.
                            break;
                        }
                        nPlayed++;
                    }
                } else {
                    audioData = genSineWaveSweep(y, nChannels);
                    // The sweep always yields 160000 frames, whatever the vector's length.
                    nPlayed = audioData.length / nChannels;

                }
                audioSynth = new AudioSynthesizer(audioData, nPlayed, nChannels);
                // The result is set before playback starts; the two numbers differ when the spline
                // loop stopped early.
                interp.setResult(nSamples + " " + nPlayed);

                audioSynth.playData();
                return;
            default:
                throw new TclException(interp, "Invalid option");
        }
    }

    /**
     * Builds a 10-second tone at 16000 Hz whose amplitude at each moment is the absolute value of
     * the vector entry for that stretch of the sweep.
     */
    double[] genSineWaveSweep(double[] y, int nChannels) {
        double sweepTime = 10;
        double sampleRate = 16000;
        int nSamples = (int) (sweepTime * sampleRate);
        double[] audioData = new double[nSamples * nChannels];
        double freq1 = 500;
        double freq2 = 1000;
        int iData = 0;
        for (int i = 0; i < nSamples; i++) {
            // f runs from 0 up to just under 1, so j always stays inside y; with 4 values, each
            // one governs 2.5 s.
            double f = (double) i / nSamples;
            int j = (int) Math.floor(f * y.length);
            // Only half the frequency span is added, so freq climbs from 500 toward 750 Hz.
            // Because f × sweepTime equals i / 16000, the sine argument is elapsed seconds × 2π ×
            // freq.
            double freq = freq1 + f * (freq2 - freq1) / 2;
            if (nChannels == 1) {
                audioData[iData++] = Math.abs(y[j]) * Math.sin(f * sweepTime * 2 * Math.PI * freq);
            } else {
                // Uses the same pan as the spline mode: full weight on the first channel at the
                // start and on the second at the end.
                audioData[iData++] = Math.abs(y[j]) * Math.sin(f * sweepTime * 2 * Math.PI * freq) * (1.0 - f);
                audioData[iData++] = Math.abs(y[j]) * Math.sin(f * sweepTime * 2 * Math.PI * freq) * f;
            }
        }
        return audioData;
    }
}
