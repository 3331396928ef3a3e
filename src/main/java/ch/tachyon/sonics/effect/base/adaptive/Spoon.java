/*
 * Wraps a multi-output STFT analyzer, built with a Hann analysis window, so that each call yields
 * one Cmplx spectrum. process analyzes a buffer in a single step. preProcess and postProcess split
 * the same work into two phases. preProcess pushes input and stores the returned base index in a
 * field, and postProcess must follow it to analyze from that index. Setup and serial-section calls
 * are passed straight to the analyzer.
 */
package ch.tachyon.sonics.effect.base.adaptive;

import ch.tachyon.sonics.effect.base.stft.StftAnalyzerMulti;
import ch.tachyon.sonics.effect.base.stft.WindowsFactory;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.math.Cmplx;

public class Spoon implements IHasSerialSections {

	private final StftAnalyzerMulti analyzer;

	/**
	 * Written by preProcess and read by the following postProcess; transient, so default Java
	 * serialization skips it.
	 */
	private transient int baseIndex;

	/**
	 * The name is "spoon" plus the layer number, and layer must be a valid index into
	 * info.layerInfo.
	 */
	public Spoon(SharpInfo info, int layer) {
		this("spoon" + layer, info.blockSize, info.hopSize, info.layerInfo[layer].analysisShrink,
				info.layerInfo[layer].enableEnergyCorrection);
	}

	public Spoon(String name, SharpInfo info, int layer) {
		this(name + layer, info.blockSize, info.hopSize, info.layerInfo[layer].analysisShrink,
				info.layerInfo[layer].enableEnergyCorrection);
	}

	public Spoon(String name, int blockSize, int hopSize, float analysisShrink,
			boolean energyCorrection) {
		final float[] analysisWindow = WindowsFactory.getHannWindow(blockSize, analysisShrink,
				energyCorrection);
		analyzer = new StftAnalyzerMulti(blockSize, hopSize, 1, analysisWindow, true);
		analyzer.setName(name);
	}

	public void init() {
		analyzer.init();
	}

	public Cmplx[] process(float[] input) {
		// The analyzer returns one array per output, and [0] picks the first.
		return analyzer.analyze(input)[0];
	}

	public void preProcess(float[] input, long clock) {
		baseIndex = analyzer.pushInput(input, clock);
	}

	public Cmplx[] postProcess() {
		return analyzer.analyzePushedInput(baseIndex)[0];
	}

	public int getBlockSize() {
		return analyzer.getBlockSize();
	}

	public int getHopSize() {
		return analyzer.getHopSize();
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
