/*
 * Runs a short-time Fourier analysis of one SharpInfo layer through StftAnalyzer with a Hann
 * window shrunk by that layer's analysis shrink. process analyzes a buffer in one call.
 * Alternatively preProcess pushes input and stores the returned index in baseIndex, and
 * postProcess analyzes from that index, so each postProcess must follow its preProcess.
 * Serial-section setup is passed straight to the analyzer.
 */
package ch.tachyon.sonics.effect.base.adaptive;

import ch.tachyon.sonics.effect.base.stft.StftAnalyzer;
import ch.tachyon.sonics.effect.base.stft.WindowsFactory;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.math.Cmplx;

public class Spoon implements IHasSerialSections {
	private final StftAnalyzer analyzer;
	
	private transient int baseIndex;
	
	public Spoon(SharpInfo info, int layer) {
		// The analyzer name is the layer number appended to "spoon", e.g. layer 2 gives "spoon2".
		this("spoon" + layer,
				info.blockSize, info.hopSize, info.layerInfo[layer].analysisShrink, info.layerInfo[layer].enableEnergyCorrection);		
	}
	
	public Spoon(String name, SharpInfo info, int layer) {
		this(name + layer,
				info.blockSize, info.hopSize, info.layerInfo[layer].analysisShrink, info.layerInfo[layer].enableEnergyCorrection);		
	}
	
	public Spoon(String name, int blockSize, int hopSize, float analysisShrink, boolean energyCorrection) {				
		final float[] analysisWindow = WindowsFactory.getHannWindow(blockSize, analysisShrink, energyCorrection);		
		analyzer = new StftAnalyzer(blockSize, hopSize, 1, analysisWindow, true);
		analyzer.setName(name);
	}
	
	public void init() {
		analyzer.init();
	}
	
	public Cmplx[] process(float[] input) {
		final Cmplx[][] spectrums = analyzer.analyze(input);
		// Only the first spectrum of the analyzer's result is returned.
		final Cmplx[] spectrum = spectrums[0];
		return spectrum;
	}
	
	public void preProcess(float[] input, long clock) {
		this.baseIndex = analyzer.pushInput(input, clock);
	}
	
	public Cmplx[] postProcess() {
		// Uses the index saved by the latest preProcess. Being transient, it is not kept through
		// serialization.
		final Cmplx[][] spectrums = analyzer.analyzePushedInput(baseIndex);
		final Cmplx[] spectrum = spectrums[0];
		return spectrum;
	}
	
	public int getBlockSize() {
		return analyzer.getBlockSize();
	}
	
	public int getHopSize() {
		return analyzer.getHopSize();
	}
	
	public int getAnalysisLatency() {
		return analyzer.getAnalysisLatency();
	}
	
	public Cmplx[][] getSpectrums() {
		return analyzer.getSpectrums();
	}

	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		analyzer.createSerialSections(factory);
	}
	
	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		analyzer.setSerialSections(pool);
	}
}
