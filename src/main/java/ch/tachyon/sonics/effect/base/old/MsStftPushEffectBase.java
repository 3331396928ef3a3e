/*
 * Two-layer push effect base: Fork splits each mono input chunk into NB_LAYERS signals, and each
 * Spoon turns one into a spectrum. fillSource sums the spectra bin by bin into the shared source
 * array, and the subclass edits the layer spectra given that sum. Each Cup adds its resynthesis
 * into an output buffer twice the chunk length, which is cropped for a shorter chunk.
 * startProcessing builds and allocates everything, so it must come before the serial-section
 * methods and beginProcessing.
 */
package ch.tachyon.sonics.effect.base.old;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.sonics.effect.base.adaptive.Cup;
import ch.tachyon.sonics.effect.base.adaptive.Fork;
import ch.tachyon.sonics.effect.base.adaptive.SharpInfo;
import ch.tachyon.sonics.effect.base.adaptive.Spoon;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.Arrays;

import org.welrano.common.math.Cmplx;

public abstract class MsStftPushEffectBase extends EffectBase
		implements IPushEffect, IStartStop, IBeginProcessing, IFixedChunkLength,
		ILatency, IHasSerialSections {

	private static final int NB_LAYERS = 2;
	private static final SharpInfo SHARP_INFO_IN = new SharpInfo(
			5.5f*1000,
			//layers
			NB_LAYERS,
			5.3f,
			//layer multiplier
			5.5f*1000,
			//sharpness
			16,
			false,
			//fudge
			2f,
			44.1f*1000
	);
	/**
	 * Synthesis settings come from the analysis settings through halfOverlapCopy(2), so spoons and
	 * cups use different SharpInfo.
	 */
	private static final SharpInfo SHARP_INFO_OUT = SHARP_INFO_IN.halfOverlapCopy(2);
	private static final int OUT_MUL = 2;
	private int nbBins;
	private float[][] mChan;
	private Fork fork;
	private Spoon[] spoons;
	private Cup[] cups;
	private Cmplx[][] spectrums;
	private Cmplx[] source;
	private float[] output;

	@Override
	public void startProcessing(IProcessingInfo processingInfo) {
		mChan = new float[1][];
		fork = new Fork(1, SHARP_INFO_IN);
		spoons = new Spoon[NB_LAYERS];
		cups = new Cup[NB_LAYERS];
		for(int layer=0; layer<NB_LAYERS; ++layer) {
			spoons[layer] = new Spoon(SHARP_INFO_IN, layer);
			cups[layer] = new Cup(SHARP_INFO_OUT, layer, null);
		}
		// One bin per frequency of a real transform of blockSize samples: a block of 1024 would
		// give 513 bins.
		nbBins = SHARP_INFO_IN.blockSize/2+1;
		spectrums = new Cmplx[NB_LAYERS][];
		source = Cmplx.newArray(nbBins);
		// Holds OUT_MUL output samples per input sample; process clears it before the cups fill
		// it, so nothing from the previous chunk remains.
		output = new float[fork.getInputSize()*OUT_MUL];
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

	protected int getNbBins() {
		return spoons[0].getBlockSize()/2+1;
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
	public void process(float[] inChan, int overlappingOutputTn, final ISingleChanAudioSink outChan) {
		mChan[0] = inChan;
		fork.process(mChan);
		for(int layer=0; layer<NB_LAYERS; ++layer) {
			spectrums[layer] = spoons[layer].process(fork.getOutput(layer, 0));
		}
		// The returned array is the field reused every chunk, so its values are only valid until
		// the next process call.
		Cmplx[] source = fillSource(spectrums);
		processSpectrum(source, spectrums);


		//crop the output when a shorter chunk was pushed
		Arrays.fill(output, 0);
		for(int layer=0; layer<NB_LAYERS; ++layer) {
			cups[layer].processAdd(spectrums[layer], output);
		}
		// With 1024 input samples and overlappingOutputTn 256, only the first 256*2048/1024 = 512
		// output samples are written.
		if(overlappingOutputTn==inChan.length) {
			outChan.writeSamples(output);
		} else {
			final float[] lastOutput = new float[overlappingOutputTn*output.length/inChan.length];
			System.arraycopy(output, 0, lastOutput, 0, lastOutput.length);
			outChan.writeSamples(lastOutput);
		}
	}

	/**
	 * Copies layer 0 and then adds each further layer, so a bin ends as the complex sum over all
	 * layers; the spectra themselves are left unchanged.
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
