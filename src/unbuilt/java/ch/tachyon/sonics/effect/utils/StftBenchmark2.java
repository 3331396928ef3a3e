/*
 * Measures how many STFT analysis and resynthesis passes per second this machine can run, and
 * compares that with the pass rate needed to process mono audio in real time. The constructor
 * fills a random noise input of BLOCKS hops and builds a Hann-windowed analyzer, a synthesizer
 * linked to it and an all-ones filter. Each pass copies one hop into a shared buffer, analyzes it,
 * scales the bins by the filter, synthesizes back into that same buffer and stores it, then
 * advances a wrapping index. main runs passes for about BENCHMARK_DURATION seconds and prints the
 * ratio.
 */
package ch.tachyon.sonics.effect.utils;

import ch.tachyon.sonics.effect.base.stft.IStftAnalyzer;
import ch.tachyon.sonics.effect.base.stft.IStftSynthesizer;
import ch.tachyon.sonics.effect.base.stft.StftAnalyzerSingle;
import ch.tachyon.sonics.effect.base.stft.StftSynthesizerSingle;

import java.util.Arrays;
import java.util.Random;

import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;

public class StftBenchmark2 {

    private static final int BENCHMARK_DURATION = 20; // 20s
    private static final int BLOCKS = 10000;

    private final int hopSize;
    private float[] input;
    private float[] output;
    private int ioIndex;
    private IStftAnalyzer analyzer;
    private float[] filter;
    private IStftSynthesizer synthesizer;
    private float[] ioBuffer;

    public StftBenchmark2(final int blockSize, final int overlap) {
        // Integer division: a block of 2048 with overlap 4 gives a hop of 512 samples per pass.
        hopSize = blockSize / overlap;
        final Random rnd = new Random();
        input = new float[hopSize * BLOCKS];
        for (int i = 0; i < input.length; i++) {
            input[i] = rnd.nextFloat() - 0.5f;
        }
        output = new float[hopSize * BLOCKS];
        ioBuffer = new float[hopSize];

        final float[] analysisWindow = new float[blockSize];
        Windows.fillWindow(analysisWindow, Windows.HannCoefs);

        analyzer = new StftAnalyzerSingle(blockSize, hopSize, 1, analysisWindow);
        // One gain per spectrum bin, so 1025 gains for a block of 2048. onePass indexes it by bin
        // position, so the spectrum must not be longer. All gains are 1.0, so filtering only adds
        // its cost.
        filter = new float[blockSize / 2 + 1];
        Arrays.fill(filter, 1.0f);
        synthesizer = new StftSynthesizerSingle(blockSize, overlap, 1, analysisWindow, analysisWindow, 1.0f, false,
                (StftAnalyzerSingle) analyzer);
    }

    private void onePass() {
        // Get samples
        for (int i = 0; i < hopSize; i++) {
            ioBuffer[i] = input[i + ioIndex];
        }

        // Analyze
        final Cmplx[][] spectrums = analyzer.analyze(ioBuffer);

        // Apply filter
        final Cmplx[] spectrum = spectrums[0];
        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i].mul(filter[i]);
        }

        // Synthesize
        synthesizer.synthesize(spectrums, ioBuffer);

        // Store output
        for (int i = 0; i < hopSize; i++) {
            output[i + ioIndex] = ioBuffer[i];
        }

        // Input and output both hold hopSize * BLOCKS samples, so after 10000 passes the index
        // returns to 0 and the same noise is replayed.
        ioIndex = (ioIndex + hopSize) % output.length;
    }

    public int benchmark() {
        final long start = System.currentTimeMillis();
        final long stop = start + (BENCHMARK_DURATION * 1000);
        long nbPass = 0;
        while (System.currentTimeMillis() < stop) {
            onePass();
            nbPass++;
        }
        final long duration = System.currentTimeMillis() - start;
        // Passes per millisecond times 1000. The loop runs for about 20000 ms, so duration is not
        // zero.
        return (int) (nbPass * 1000 / duration);
    }

    /**
     * Return the amount of pass that needs to take place per second, for the
     * given block size and overlap. This doesn't take scheduling into account,
     * so a lot of headroom need to be kept!
     *
     * @return The amount of time {@link #onePass()} needs to be run each second
     *         to achieve realtime.
     */
    public int getNbPerSecondForRealtime(final int sampleRate) {
        // Ceiling division: (44100 + 511) / 512 = 87, since 86 hops of 512 would cover fewer than
        // 44100 samples.
        return (sampleRate + hopSize - 1) / hopSize;
    }

    public static void main(final String[] args) {
        final int BLOCK_SIZE = 2048;
        final int OVERLAP = 4;
        final int SAMPLE_RATE = 44100;

        System.out.println("Creating benchmark...");
        final StftBenchmark2 benchmark = new StftBenchmark2(BLOCK_SIZE, OVERLAP);
        System.out.println("Benchmark started. Duration is about " + BENCHMARK_DURATION + "s");
        final int nbPass = benchmark.benchmark();
        System.out.println();
        System.out.println("Number of pass per second: " + nbPass);
        final int nbRealtime = benchmark.getNbPerSecondForRealtime(SAMPLE_RATE);
        System.out.println("Realtime @ 44.1kHz mono: " + nbRealtime);
        // A value above 1 means passes run faster than real time needs.
        final double ratio = (double) nbPass / (double) nbRealtime;
        System.out.println("Ratio: " + ratio + " x realtime");
    }
}
