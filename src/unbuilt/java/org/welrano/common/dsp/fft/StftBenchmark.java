/*
 * Times a short-time Fourier analysis and resynthesis loop. Each onePass takes one hop of random
 * input, builds a block from the retained earlier samples plus that hop, windows it, runs it
 * through a forward and backward FFT with unity gain per bin, windows it again and overlap-adds
 * one hop of output. benchmark repeats this for about twenty seconds, and main compares the pass
 * rate with the rate realtime needs.
 */
package org.welrano.common.dsp.fft;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Random;

import org.welrano.common.math.Cmplx;

public class StftBenchmark
{
	/** Duration of benchmark in seconds */
	private static final int BENCHMARK_DURATION = 20;
	
	/**
	 * input and output hold BLOCKS hops, and ioIndex wraps at their end, so the same data is
	 * replayed.
	 */
	private static final int BLOCKS = 10000;
	
	private final int blockSize;
	private final int hopSize;
	private final int olaSize;
	
	// Data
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

	public StftBenchmark(int blockSize, int overlap)
	{		
		this.blockSize = blockSize;
		// Integer division: block 2048 with overlap 4 gives hop 512 and olaSize 1536; overlap must
		// be at least 2, since an olaSize of 0 makes the ring modulos divide by zero.
		this.hopSize = blockSize / overlap;
		this.olaSize = blockSize - hopSize;
	
		// Data
		Random rnd = new Random();
		input = new float[hopSize * BLOCKS];
		for (int i = 0; i < input.length; i++)
			input[i] = rnd.nextFloat() - 0.5f;
		
		output = new float[hopSize * BLOCKS];
		
		fft = new BooFFT(blockSize / 2);
		ioBuffer = new float[hopSize];
		
		// Ring of the last olaSize input samples, with splitIndex at the oldest.
		splitBuffer = new float[olaSize];

		analysisWindow = new float[blockSize];
		Windows.fillWindow(analysisWindow, Windows.HannCoefs );
		
		synthesisWindow = new float[blockSize];
		Windows.fillWindow(synthesisWindow, Windows.HannCoefs );
		
		correctionWindow = new float[hopSize];
		Windows.fillInverseWindow(analysisWindow, synthesisWindow, correctionWindow, blockSize, hopSize);
		
		processBuffer = new float[blockSize];
		
		spectrum = Cmplx.newArray(blockSize / 2 + 1);
		
		filter = new float[blockSize / 2 + 1];
		Arrays.fill(filter, 1f);

		olaBuffer = new float[olaSize];		
	}
	
	private void onePass()
	{
		// Get the input
		for (int i = 0; i < hopSize; i++)
			ioBuffer[i] = input[i + ioIndex];
		
		// Split buffers
		for (int i = 0; i < olaSize; i++)
			processBuffer[i] = splitBuffer[(i + splitIndex) % olaSize];
		for (int i = 0; i < hopSize; i++)
			processBuffer[i + olaSize] = ioBuffer[i];
		// The new hop overwrites the oldest retained samples, which needs hopSize <= olaSize.
		for (int i = 0; i < hopSize; i++)
			splitBuffer[(i + splitIndex) % olaSize] = ioBuffer[i];
		splitIndex = (splitIndex + hopSize) % olaSize;
		
		// Analysis window
		for (int i = 0; i < blockSize; i++)
			processBuffer[i] *= analysisWindow[i];
		
		// FWD FFT
		fft.forwR2C(processBuffer, spectrum);
		
		// Do Something (here a unity filter)
		for (int i = 0; i < spectrum.length; i++)
			spectrum[i].mul(filter[i]);
		
		// BWD FFT
		fft.backC2R(spectrum, processBuffer);
		
		// Synthesis Window
		for (int i = 0; i < blockSize; i++)
			processBuffer[i] *= synthesisWindow[i];
		
		// Acc
		for (int i = 0; i < hopSize; i++)
			ioBuffer[i] = (olaBuffer[(i + olaIndex) % olaSize] + processBuffer[i]) * correctionWindow[i];
	
		// roll the ola index
		olaIndex = (olaIndex + hopSize) % olaSize;
		// After advancing, the first olaSize - hopSize slots add this block's tail, and the last
		// hop slots, just emitted, are overwritten fresh; with 512 and 1536 that is 1024 added and
		// 512 set.
		for (int i = 0; i < olaSize - hopSize; i++)
			olaBuffer[(i + olaIndex) % olaSize ] += processBuffer[i + hopSize];
		for (int i = olaSize - hopSize; i < olaSize; i++)
			olaBuffer[(i + olaIndex) % olaSize ] = processBuffer[i + hopSize];
				
		// Put the output
		for (int i = 0; i < hopSize; i++)
			output[i + ioIndex ] = ioBuffer[i];
		
		ioIndex = (ioIndex + hopSize) % output.length;
	}
	
	public int benchmark()
	{
		long start = System.currentTimeMillis();
		long stop = start + BENCHMARK_DURATION * 1000L;
		long nbPass = 0;
		while(System.currentTimeMillis() < stop)
		{
			onePass();
			nbPass++;
		}
		long duration = System.currentTimeMillis() - start; 
		// Milliseconds to passes per second, e.g. 50000 passes in 20000 ms gives 2500.
		return (int)(nbPass * 1000L / duration);
	}
	
	public int getNbPerSecondForRealtime(final int sampleRate)
	{
		// Ceiling division: 44100 Hz with hop 512 gives 87 passes per second.
		return (sampleRate + hopSize - 1) / hopSize; 
	}
	
	public static void main(String[] args)
	{
		final int BLOCK_SIZE = 2048;
		final int OVERLAP = 4;
		final int SAMPLE_RATE = 44100;
		
		System.out.println("Creating benchmark...");
		StftBenchmark benchmark = new StftBenchmark(BLOCK_SIZE, OVERLAP);
		
		System.out.println("Benchmark started. Duration is about " + BENCHMARK_DURATION + "s");
		int nbPass = benchmark.benchmark();
		System.out.println();
		System.out.println("Number of pass per second: " + nbPass);
		
		int nbRealtime = benchmark.getNbPerSecondForRealtime(SAMPLE_RATE);
		System.out.println("Realtime @ " + (SAMPLE_RATE / 1000f) + "kHz mono: " + nbRealtime);
	
		// Above 1 means the loop runs faster than realtime for one mono channel.
		double ratio = nbPass / (double)nbRealtime;
		System.out.println("Ratio: " + new DecimalFormat("#0.00").format(ratio) + " x realtime");
	}
}
