/*
 * Provides a single-scale, single-resolution Fourier engine by pairing an StftAnalyzer and an
 * StftSynthesizer built from the specs. setSpecs must come before startProcessing, which chooses
 * the hops per chunk and builds both; serial sections are then created or set, before
 * beginProcessing initializes them, because the analyzer's createSerialSections expects no ring
 * yet. Each process call analyzes a chunk, lets the spectrum processor edit every hop's spectrum
 * in place, and synthesizes the edited spectra into the output. stopProcessing drops all state.
 */
package ch.tachyon.sonics.effect.base.stft;

import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.IFourierEngine;
import ch.tachyon.sonics.effect.base.fourier.IPostFftProcessor;
import ch.tachyon.sonics.effect.base.fourier.ISpectrumProcessor;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.math.Cmplx;

public class StftFourierEngine implements IFourierEngine
{
	private FourierSpec specs;
	private StftAnalyzer analyzer;
	private StftSynthesizer synthesizer;
	private float[] output;

	@Override
	public void setSpecs(FourierSpec specs)
	{
		this.specs = specs;
	}

	@Override
	public void startProcessing(IProcessingInfo info)
	{
		final int hopSize = specs.getInputHopSize();
		int numHops = 1;
		// Without multihop there is one hop per chunk and no chunk length is negotiated.
		if(specs.getMultihop()){
			if(specs.getPreferredHopSize() != null){
				//try to maintain preferred hop size
				int chunkLength = specs.getPreferredHopSize();
				// E.g. hop 256, preferred 1000: 3 hops ask for 768; a host answer of 1024 becomes
				// 4 hops, while an answer not divisible by the hop keeps 3.
				numHops = chunkLength/hopSize; 
				if (numHops < 1){
					numHops = 1;
				}
				int ioSize = hopSize * numHops;
				int negotiatedSize = info.negociateFixedChunkLength(ioSize);
				if(negotiatedSize %hopSize == 0){
					numHops = negotiatedSize/hopSize;
				}
			}else{
				// The negotiated answer is not read back here; numHops stays as derived from the
				// host's preferred length, or 1 if that is not positive.
				int chunkLength = info.getHostPreferredChunkLength();
				if(chunkLength > 0){
					//try maximizing hop size (ie. minimize num hops)
					numHops = chunkLength/hopSize;
					if(numHops < 1){
						numHops = 1;
					}
				}
				int ioSize = hopSize * numHops;
				info.negociateFixedChunkLength(ioSize);
			}
		}		
		final IPostFftProcessor postFftProcessor = specs.getPostFftProcessor();
		
		analyzer = new StftAnalyzer(specs.getBaseResolution(), hopSize,
				numHops, specs.getAnalysisWindow(), true);
		synthesizer = new StftSynthesizer(specs.getBaseResolution(),
				specs.getOutputHopSize(), numHops,
				specs.getModifiedWindow(), specs.getSynthesisWindow(),
				specs.getSynthesisShrink(), true) {
			// Runs the post-FFT processor on each time-domain block produced by the inverse FFT.
			@Override
			protected void backwardFFT(Cmplx[] spectrum, float[] output)
			{
				super.backwardFFT(spectrum, output);
				if (postFftProcessor != null) {
					postFftProcessor.postProcess(output);
				}
			}
		};
	}
	
	@Override
	public int getFixedChunkLength()
	{
		return analyzer.getInputSize();
	}

	@Override
	public int getLatency()
	{
		// Adds half a block scaled by the stretch, rounded: block 1024 at time scale 1.5 adds 256.
		int result = synthesizer.getLatency()
				+ (int) (synthesizer.getBlockSize() / 2.0f * (specs.getTimeScale() - 1) + 0.5f);
		if (specs.getFourierLatency() != null) {
			result += specs.getFourierLatency().getFourierLatency(
					synthesizer.getHopSize(), 0, 0);
		}
		return result;
	}
	
	@Override
	public int getNbScales()
	{
		return 1;
	}

	@Override
	public int getNbResolutions()
	{
		return 1;
	}
	
	@Override
	public int getNbBins(int layer)
	{
		return getNbBins();
	}

	@Override
	public int getNbBins()
	{
		return specs.getFftResolution()/2 + 1;
	}

	@Override
	public int getEffectiveResolution(int layer)
	{
		return specs.getBaseResolution();
	}

	@Override
	public int getNumHops(int scale)
	{
		return analyzer.getNumHops();
	}

	@Override
	public int getInputHopSize()
	{
		return analyzer.getInputSize();
	}
	
	@Override
	public int getDistanceBetweenFrames(int res)
	{
		return analyzer.getHopSize();
	}

	@Override
	public void beginProcessing(IProcessingInfo info)
	{
		analyzer.init();
		synthesizer.init(analyzer);
		// A time-scaled output differs in length from the input, e.g. 768 samples at scale 1.5
		// give 1152; otherwise synthesis writes back into the input array.
		if (specs.getTimeScale() != 1) {
			output = new float[(int)(getFixedChunkLength() * specs.getTimeScale() + 0.5f)];
		}
	}

	@Override
	public float[] process(float[] input, final ISpectrumProcessor processor)
	{
		// The clock is read before analyze; frame numbers run as clock * numHops + k, so clock 10
		// with 3 hops numbers this call's frames 30 to 32.
		final long clock = analyzer.getClock();
		final int numHops = analyzer.getNumHops();
		
		Cmplx[][] spectrums = analyzer.analyze(input);
		assert spectrums.length == numHops;

		// Input and output spectrum are the same array, so the processor's edits are what
		// synthesize receives.
		for (int k = 0; k < spectrums.length; k++) {
			//TODO use real frame discontinuity info
			processor.process(0, 0, spectrums[k], spectrums[k], 
					k, clock * numHops + k);
		}

		float[] output = this.output == null? input : this.output;
		synthesizer.synthesize(spectrums, output);

		return output;
	}

	@Override
	public void stopProcessing()
	{
		analyzer = null;
		synthesizer = null;
		output = null;
		specs = null;
	}
	
	@Override
	public void createSerialSections(ISerialSectionFactory factory)
	{
		analyzer.createSerialSections(factory);
		synthesizer.createSerialSections(factory);
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool)
	{
		analyzer.setSerialSections(pool);
		synthesizer.setSerialSections(pool);
	}

}
