/*
 * Times a full STFT loop on random noise: analysis window, real FFT, per-bin filter, inverse FFT,
 * synthesis window and overlap-add. Each onePass consumes hopSize new samples. It joins them to
 * the last olaSize samples held in a circular split buffer to form one block, then emits hopSize
 * finished samples. benchmark repeats onePass for BENCHMARK_DURATION seconds, wrapping around the
 * input and output arrays, and reports passes per second. main compares that rate with the passes
 * per second needed to keep up with a 44.1 kHz mono stream.
 */
package org.welrano.common.dsp.fft;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Random;

import org.welrano.common.math.Cmplx;

/* 
 * Quick test of the execution speed of a stft (analysis, fft, filtering, ifft, synthesis, overlap add)
 */

public class StftBenchmark {

    private static final int BENCHMARK_DURATION = 20; //in sec

    private static final int BLOCKS = 10000;

    private final int blockSize;
    private final int hopSize;
    private final int olaSize;

    private float[] input;
    private float[] output;
    private int ioIndex;

    private BooFFT fft;

    private float[] ioBuffer;
    private float[] splitBuffer;
    private int splitIndex;

    private float[] analysisWindow;
    private float[] synthesisWindow;
    private float[] correctionWindow;

    private float[] processBuffer;

    private Cmplx[] spectrum;
    private float[] filter;


    private float[] olaBuffer;
    private int olaIndex;


    public StftBenchmark(int blockSize, int overlap) {
        this.blockSize = blockSize;
        // With main's values, 2048 / 4 gives a 512-sample hop and 1536 samples of overlap.
        this.hopSize = blockSize / overlap;
        this.olaSize = blockSize - hopSize;

        Random rnd = new Random();
        input = new float[hopSize * BLOCKS];
        for (int i = 0; i < input.length; i++) {
            input[i] = rnd.nextFloat() - 0.5f;
        }
		output = new float[hopSize * BLOCKS];
        // Requested at blockSize/2, while forwR2C takes blockSize real samples and fills
        // blockSize/2+1 bins, 1025 for a 2048 block.
        fft = BooFFT.getInstance(blockSize / 2);
        ioBuffer = new float[hopSize];
        splitBuffer = new float[olaSize];

        analysisWindow = new float[blockSize];
        Windows.fillWindow(analysisWindow, Windows.HannCoefs);

        synthesisWindow = new float[blockSize];
        Windows.fillWindow(synthesisWindow, Windows.HannCoefs);

	correctionWindow = new float[hopSize];
        Windows.fillInverseWindow(analysisWindow, synthesisWindow, correctionWindow, blockSize, hopSize );

        processBuffer = new float[blockSize];

        spectrum = Cmplx.newArray(blockSize / 2 + 1);

        filter = new float[blockSize / 2 + 1];
        // A filter of all ones leaves the spectrum unchanged, so the pass measures only the cost
        // of the per-bin multiply.
        Arrays.fill(filter, 1.0f);

        olaBuffer = new float[olaSize];
    }

    private void onePass() {
        //read input into inner buffer
        for (int i = 0; i < hopSize; i++) {
            ioBuffer[i] = input[i + ioIndex];
        }
        //mix split buffer with input
        for (int i = 0; i < olaSize; i++) {
            // splitIndex marks the oldest held sample, so this copies the previous olaSize inputs
            // in time order. With 1536 and 512, it cycles through 0, 512, 1024, 0.
            processBuffer[i] = splitBuffer[(i + splitIndex) % olaSize];
        }
        for (int i = 0; i < hopSize; i++) {
            processBuffer[i + olaSize] = ioBuffer[i];
        }
        //update split buffer with not mixed data
        for (int i = 0; i < hopSize; i++) {
            // Runs after the copy above so that the oldest hop is read before the new input
            // overwrites it.
            splitBuffer[(i + splitIndex) % olaSize] = ioBuffer[i];
        }
        splitIndex = (splitIndex + hopSize) % olaSize;

        //apply analysis window
        for (int i = 0; i < blockSize; i++) {
            processBuffer[i] *= analysisWindow[i];
        }

        //do fft
        fft.forwR2C(processBuffer, spectrum);

        //do some processing
        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i].mul(filter[i]);
        }

        //do ifft
        fft.backC2R(spectrum, processBuffer);

        //apply synthesis window
        for (int i = 0; i < blockSize; i++) {
            processBuffer[i] *= synthesisWindow[i];
        }

        //overlap add
        for (int i = 0; i < hopSize; i++) {
            // The olaSize slots starting at olaIndex already hold the overlapped tails of earlier
            // frames. Their first hopSize values are complete once the new frame's head is added,
            // and the sum is scaled by the correction window.
            ioBuffer[i] = (olaBuffer[(i + olaIndex) % olaSize] + processBuffer[i]) * correctionWindow[i];
        }
        olaIndex = (olaIndex + hopSize) % olaSize;
        // After the index advances, the first olaSize-hopSize slots (1024 here) still overlap with
        // later frames, so they accumulate.
        for (int i = 0; i < olaSize - hopSize; i++) {
            olaBuffer[(i + olaIndex) % olaSize] += processBuffer[i + hopSize];
        }
        // These last hopSize slots are the ones just emitted, so they are overwritten with the new
        // frame's tail instead of being added to.
        for (int i = olaSize - hopSize; i < olaSize; i++) {
            olaBuffer[(i + olaIndex) % olaSize] = processBuffer[i + hopSize];
        }

        //write to output buffer
        for (int i = 0; i < hopSize; i++) {
            output[i + ioIndex] = ioBuffer[i];
        }

        // input and output both hold exactly BLOCKS hops, so wrapping on output.length also keeps
        // reads from input in bounds.
        ioIndex = (ioIndex + hopSize) % output.length;
    }

    public int benchmark() {
        long start = System.currentTimeMillis();
        long stop = start + BENCHMARK_DURATION * 1000;
        long nbPass = 0;
        while (System.currentTimeMillis() < stop) {
            onePass();
            nbPass++;
        }
        long duration = System.currentTimeMillis() - start;
        // Scales the count to passes per second from a duration in milliseconds; for example,
        // 100000 passes in 20000 ms gives 5000.
        return (int) ((nbPass * 1000) / duration);
    }

    public int getNbPerSecondForRealtime(int sampleRate) {
        // Rounds up, so that a partial hop still needs a pass: (44100 + 511) / 512 = 87 for a
        // 512-sample hop.
        return (sampleRate + hopSize - 1) / hopSize;
    }

    public static void main(String[] args) {
        final int BLOCK_SIZE = 2048;
        final int OVERLAP = 4;
        final int SAMPLE_RATE = 44100;

	System.out.println("Creating benchmark...");
        StftBenchmark benchmark = new StftBenchmark(BLOCK_SIZE, OVERLAP);
        System.out.println("Benchmark started. Duration is about " + BENCHMARK_DURATION + "s");
        int nbPass = benchmark.benchmark();
        System.out.println();
        System.out.println("Number of pass per second: " + nbPass);
        int nbRealtime =  benchmark.getNbPerSecondForRealtime(SAMPLE_RATE);
        System.out.println("Realtime @ 44.1kHz mono: " + nbRealtime);
        double ratio = (double)nbPass / nbRealtime;
        System.out.println("Ratio: " + new DecimalFormat("#0.00").format(ratio) + " x realtime");
    }
}
