/*
 * In-place three-layer base effect: Fork splits each mono chunk into NB_LAYERS signals, and each
 * Spoon turns one into a spectrum. fillSource sums the spectra bin by bin, and the subclass edits
 * them given that sum. The cups then overwrite the same data array with their summed resynthesis,
 * so the output has the input's length. startProcessing must run before the serial-section methods
 * and beginProcessing.
 */
package ch.tachyon.sonics.effect.base.old;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.sonics.effect.base.adaptive.Cup;
import ch.tachyon.sonics.effect.base.adaptive.Fork;
import ch.tachyon.sonics.effect.base.adaptive.SharpInfo;
import ch.tachyon.sonics.effect.base.adaptive.Spoon;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.Arrays;

import org.welrano.common.math.Cmplx;

public abstract class MsStftSimpleEffectBase extends EffectBase
		implements ISimpleEffect,
		IStartStop, IBeginProcessing, IFixedChunkLength, ILatency, IHasSerialSections {

	private static final int NB_LAYERS = 3;
	/**
	 * One SharpInfo drives the fork, the spoons and the cups, so analysis and synthesis share the
	 * same settings.
	 */
	private static final SharpInfo SHARP_INFO = new SharpInfo(
			8f*1024,
			//layers
			NB_LAYERS,
			4,
			//layer multiplier
			1024,
			//sharpness
			3,
			44.1f*1000
	);
	private int nbBins;
	private float[][] mChan;
	private Fork fork;
	private Spoon[] spoons;
	private Cup[] cups;
	private Cmplx[][] spectrums;
	private Cmplx[] source;

	@Override
	public void startProcessing(IProcessingInfo processingInfo) {
		mChan = new float[1][];
		fork = new Fork(1, SHARP_INFO);
		spoons = new Spoon[NB_LAYERS];
		cups = new Cup[NB_LAYERS];
		for(int layer=0; layer<NB_LAYERS; ++layer) {
			spoons[layer] = new Spoon(SHARP_INFO, layer);
			cups[layer] = new Cup(SHARP_INFO, layer, null);
		}
		// One bin per frequency of a real transform of blockSize samples: a block of 1024 would
		// give 513 bins.
		nbBins = SHARP_INFO.blockSize/2+1;
		spectrums = new Cmplx[NB_LAYERS][];
		source = Cmplx.newArray(nbBins);
	}

	@Override
	public boolean canWriteFasterThanRead() {
		return true;
	}

	@Override
	public int getLatency(IoDirection ioDirection) {
		return fork.getLatency()+cups[0].getLatency();
	}

	@Override
	public int getFixedChunkLength() {
		return fork.getInputSize();
	}

	@Override
	public void beginProcessing(IProcessingInfo processingInfo) {
		fork.init();
		for(Spoon spoon : spoons) {
			spoon.init();
		}
		for(Cup cup : cups) {
			cup.init();
		}
	}

	@Override
	public void process(float[] data) {
		mChan[0] = data;
		fork.process(mChan);
		for(int layer=0; layer<NB_LAYERS; ++layer) {
			spectrums[layer] = spoons[layer].process(fork.getOutput(layer, 0));
		}
		Cmplx[] source = fillSource(spectrums);
		processSpectrum(source, spectrums);

		Arrays.fill(data, 0);
		// data was cleared only after every spectrum was computed, and each cup then writes its
		// layer into it.
		for(int layer=0; layer<NB_LAYERS; ++layer) {
			cups[layer].processAdd(spectrums[layer], data);
		}
	}

	/**
	 * Copies layer 0 and then adds each further layer into the reused source array, so its sums
	 * are only valid until the next chunk.
	 */
	private Cmplx[] fillSource(Cmplx[][] spectrums) {
		Cmplx[] spectrum = spectrums[0];
		//sum the spectrums of all layers
		for(int bin=0; bin<nbBins; ++bin) {
			source[bin].set(spectrum[bin]);
		}
		for(int layer=1; layer<NB_LAYERS; ++layer) {
			final Cmplx[] layerSpectrum = spectrums[layer];
			for(int bin=0; bin<nbBins; ++bin) {
				source[bin].add(layerSpectrum[bin]);
			}
		}
		return source;
	}

	protected abstract void processSpectrum(Cmplx[] source, Cmplx[][] spectrums);

	@Override
	public void stopProcessing() {
		// Drops the per-run objects, so startProcessing must run again before the next use.
		mChan = null;
		fork = null;
		spoons = null;
		cups = null;
	}

	@Override
	public void createSerialSections(
			ISerialSectionFactory ssFactory
	) {
		fork.createSerialSections(ssFactory);
		for(final Spoon spoon : spoons) {
			spoon.createSerialSections(ssFactory);
		}
		for(final Cup cup : cups) {
			cup.createSerialSections(ssFactory);
		}
	}

	@Override
	public void setSerialSections(ISerialSectionPool ssPool) {
		fork.setSerialSections(ssPool);
		for(final Spoon spoon : spoons) {
			spoon.setSerialSections(ssPool);
		}
		for(final Cup cup : cups) {
			cup.setSerialSections(ssPool);
		}
	}
}
