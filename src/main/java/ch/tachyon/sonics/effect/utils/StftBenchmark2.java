package ch.tachyon.sonics.effect.utils;

import ch.tachyon.sonics.effect.base.stft.StftAnalyzer;
import ch.tachyon.sonics.effect.base.stft.StftSynthesizer;

import java.util.Arrays;
import java.util.Random;

import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;

/**
 * A class that benchmarks execution of following elements:
 * <ul>
 * <li>{@link StftAnalyzer}
 * <li>Filter
 * <li>{@link StftSynthesizer}
 * </ul>
 *
 */
public class StftBenchmark2
{
	private static final int BENCHMARK_DURATION = 20;	// in s
	
	
	private static final int BLOCKS = 10000;
	
	
	private final int hopSize;
	
	/**
	 * The input. The analyzer will read 'hopSize' samples in a circular way.
	 */
	private float[] input;
	
	/**
	 * The output. The synthesizer writes its result here.
	 */
	private float[] output;
	
	private int ioIndex;
	
	private StftAnalyzer analyzer;
	
	private float[] filter;
	
	private StftSynthesizer synthesizer;
	
	private float[] ioBuffer;
	
	public StftBenchmark2( int blockSize, int overlap )
	{
		// For example, 2048 / 4 gives a hop of 512 samples.
		this.hopSize = blockSize / overlap;
		
		//
		// Create the input buffer
		//
		Random rnd = new Random();
		// 10000 hops of noise in [-0.5, 0.5). Both buffers are a whole number of hops, so the
		// copies in onePass never run past the end.
		this.input = new float[ hopSize*BLOCKS ];
		for( int i=0; i<input.length; i++ )
		{
			input[i] = rnd.nextFloat() - 0.5f;
		}
		
		this.output = new float[ hopSize*BLOCKS ];
		this.ioBuffer = new float[ hopSize ];
		
		//
		// Create the STFT analyzer and synthesize
		//
		float[] analysisWindow = new float[blockSize];
		Windows.fillWindow( analysisWindow, Windows.HannCoefs );
	
		analyzer = new StftAnalyzer( blockSize, hopSize, 1, analysisWindow, false );
		
		//
		// Create filter
		//
		filter = new float[ 1 + blockSize / 2 ];
		// A unity gain leaves the spectrum unchanged, so only the cost of the multiplication is
		// measured.
		Arrays.fill( filter, 1 );
		
		//
		// Create synthetizer
		//
		synthesizer = new StftSynthesizer( blockSize, hopSize, 1, analysisWindow, analysisWindow );
		analyzer.init();
		// The analyzer is initialised before it is handed to the synthesizer.
		synthesizer.init( analyzer );

	}
	
	private void onePass()
	{
		// Input: copy from input buffer to array
		for( int i=0; i<hopSize; i++ )
		{
			ioBuffer[i] = input[i+ioIndex];
		}
	
		// Analyze
		Cmplx[][] spectrums = analyzer.analyze( ioBuffer );
		
		// Filter
		Cmplx[] spectrum = spectrums[0];
		for( int i=0; i<spectrum.length; i++ )
		{
			spectrum[i].mul( filter[i] );
		}
		
		// Synthesize
		synthesizer.synthesize( spectrums, ioBuffer );
		
		// Output: copy from array to output buffer
		for( int i=0; i<hopSize; i++ )
		{
			output[i+ioIndex] = ioBuffer[i];
		}
		
		// Wraps back to 0 after BLOCKS hops, reusing the same input.
		ioIndex = (ioIndex+hopSize) % output.length;
	}
	
	public int benchmark()
	{
		long start = System.currentTimeMillis();
		long stop = start + (BENCHMARK_DURATION*1000);
		
		long nbPass = 0;
		while( System.currentTimeMillis() < stop  )
		{
			onePass();
			nbPass++;	
		}
		
		long duration = System.currentTimeMillis() - start;
		// Passes per second. The duration is at least 20000 ms, so it is never zero.
		return (int) ((nbPass*1000) / duration);
	}
	
	/**
	 * This method returns the number of STFT that must be performed
	 * per second in order to achieve realtime. The formula is for mono stream.
	 * The formula is simply (sampleRate+hopSize-1) / hopSize
	 * @param sampleRate in Hz
	 * @return
	 */
	public int getNbPerSecondForRealtime( int sampleRate )
	{
		// Ceiling division. At 44100 Hz with a hop of 512, this gives 44611 / 512 = 87.
		return (sampleRate + hopSize - 1) / hopSize;
	}
	
	
	public static void main( String[] args )
	{
		int BLOCK_SIZE = 2048;
		int OVERLAP = 4;
		int SAMPLE_RATE = 44100;
		
		System.out.println( "Creating benchmark..." );
		StftBenchmark2 benchmark = new StftBenchmark2( BLOCK_SIZE, OVERLAP );
		System.out.println( "Benchmark started. Duration is about " + BENCHMARK_DURATION + "s" );
		int nbPass = benchmark.benchmark();
		System.out.println();
		System.out.println( "Number of pass per second: " + nbPass );
		int nbRealtime = benchmark.getNbPerSecondForRealtime( SAMPLE_RATE );
		System.out.println( "Realtime @ " + (SAMPLE_RATE / 1000.0) + "kHz mono: " + nbRealtime );
		// A value above 1 means the analysis, filter and synthesis chain runs faster than
		// realtime.
		double ratio = ((double) nbPass) / nbRealtime;
		System.out.println( "Ratio: " + ratio + " x realtime" );
	}
}
