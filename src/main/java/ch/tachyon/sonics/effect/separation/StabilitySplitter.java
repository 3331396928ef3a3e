/*
 * Scales each bin of a Fourier frame by how steadily its phase advances from one step to the next:
 * bins whose phase advance barely changes get the stable level, and irregular bins get the
 * unstable level. createSerialSections builds one set of per-bin history and average buffers for
 * each scale and registers them under named serial sections. setSerialSections looks those same
 * buffers up again by name. process runs three passes per frame, each writing into one buffer set
 * and syncing its section before the next pass reads it, so the passes must stay in this order.
 * stopProcessing disposes the average buffers and drops all per-run state.
 */
package ch.tachyon.sonics.effect.separation;

import ch.tachyon.sonics.effect.base.fourier.FourierProcessingType;
import ch.tachyon.sonics.effect.base.fourier.FourierSimpleEffectBase;
import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.utils.ConcurrentAverageBuffer;
import ch.tachyon.tunnel.engine.utils.ConcurrentHistoryBuffer;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.SampleRates;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;

import org.welrano.common.math.Cmplx;
import org.welrano.common.math.FastMath;

/**
 * Separate stable sounds from unstable sounds.
 */
@Category("Separation")
@Name("Stability Splitter")
@MultiThreading
@SampleRates(min = 44100.0f, max = 48000.0f)
@Description("Split stable and unstable sounds\n(experimental)")
public class StabilitySplitter extends FourierSimpleEffectBase implements IHasSerialSections {

	@Description("Level of stable (deterministic) sounds")
	@Order(1)
	@Range(minValue = 0, maxValue = 2, defaultValue = 1)
	public float getStableLevel() {
		return stableLevel;
	}

	public void setStableLevel(float sinusLevel) {
		this.stableLevel = sinusLevel;
	}

	@Description("Level of unstable (stochastic) sounds")
	@Order(2)
	@Range(minValue = 0, maxValue = 2, defaultValue = 0)
	public float getUnstableLevel() {
		return unstableLevel;
	}

	public void setUnstableLevel(float noiseLevel) {
		this.unstableLevel = noiseLevel;
	}

	@Order(3)
	@Description("Enable higher quality mode\nProcessing will be slower")
	public boolean isHighQuality() {
		return highQuality;
	}

	public void setHighQuality(boolean highQuality) {
		this.highQuality = highQuality;
	}

	private static final int BLOCK_SIZE = 2048;
	/**
	 * 2048 / 2 + 1 = 1025 bins, the non-negative frequencies of a real 2048-point transform; every
	 * buffer array and every loop in process uses this count on every scale.
	 */
	private static final int NB_BINS = BLOCK_SIZE / 2 + 1;
	private static final int OVERLAP = 16;
	/**
	 * Each name gets the scale index appended, so every scale has its own three sections; the
	 * names built in createSerialSections and setSerialSections must match exactly.
	 */
	private static final String ANGLE_SERIAL_SECTION_NAME = StabilitySplitter.class.getName() + "#angle";
	private static final String FREQ_SERIAL_SECTION_NAME = StabilitySplitter.class.getName() + "#freq";
	private static final String AVG_SERIAL_SECTION_NAME = StabilitySplitter.class.getName() + "#avg";
	/**
	 * A bin whose deviation is below THRESHOLD1 gets only the stable level, above THRESHOLD2 only
	 * the unstable level, and in between a linear blend of the two.
	 */
	private static final float THRESHOLD1 = 0.02f;
	private static final float THRESHOLD2 = 0.03f;
	private static final int AVG_LENGTH = 5;
	private float stableLevel;
	private float unstableLevel;
	private boolean highQuality;
	/**
	 * Per-bin scratch filled by the third pass of process and read by the blend loop that follows
	 * it; allocated in startProcessing.
	 */
	private float[] diffs;
	private ProcessData[] datas;

	/**
	 * Per-scale bundle of the buffers and of the serial sections that order access to them.
	 */
	static class ProcessData {
		ConcurrentHistoryBuffer[] lastAngles;
		ConcurrentHistoryBuffer[] lastFreq;
		ConcurrentAverageBuffer[] averages;
		ISerialSection angleSS;
		ISerialSection freqSS;
		ISerialSection avgSS;
	}

	@Override
	protected FourierSpec getSpecs(IProcessingInfo info) {
		FourierSpec specs = new FourierSpec(info.getSampleRate());
		specs.setMultihop(false);
		specs.setRequiresSource(true);
		// highQuality is read only here, so changing it affects the next spec query, not a run
		// already set up.
		if (!highQuality) {
			specs.setProcessingType(FourierProcessingType.SIMPLE);
			specs.setBaseResolution(BLOCK_SIZE);
			specs.setOverlap(OVERLAP);
		} else {
			specs.setProcessingType(FourierProcessingType.LOCKED_MULTI_SCALE);
			specs.setResolution(BLOCK_SIZE, 4, 2, 4, 1, true);
		}
		return specs;
	}

	@Override
	public void startProcessing(IProcessingInfo info) {
		super.startProcessing(info);
		diffs = new float[NB_BINS];
	}

	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		super.createSerialSections(factory);
		int nbScales = super.getNbScales();
		datas = new ProcessData[nbScales];
		// One ProcessData per scale, indexed by the scale argument of process.
		for (int r = 0; r < super.getNbScales(); r++) {
			ProcessData data = new ProcessData();
			datas[r] = data;
			data.lastAngles = new ConcurrentHistoryBuffer[NB_BINS];
			data.lastFreq = new ConcurrentHistoryBuffer[NB_BINS];
			for (int i = 0; i < NB_BINS; i++) {
				// Two entries are enough because process only reads offsets 0 and -1; the second
				// argument grows with the context's serial running max skew.
				data.lastAngles[i] = new ConcurrentHistoryBuffer(2, 1 + factory.getMtContext().getSerialRunningMaxSkew());
				data.lastFreq[i] = new ConcurrentHistoryBuffer(2, 1 + factory.getMtContext().getSerialRunningMaxSkew());
			}
			data.averages = new ConcurrentAverageBuffer[NB_BINS];
			for (int i = 0; i < NB_BINS; i++) {
				data.averages[i] = new ConcurrentAverageBuffer(AVG_LENGTH, AVG_LENGTH + factory.getMtContext().getSerialRunningMaxSkew());
			}
			// The buffer arrays are attached as user data so that setSerialSections can recover
			// the very same arrays by section name.
			data.angleSS = factory.createSerialSection(ANGLE_SERIAL_SECTION_NAME + r, data.lastAngles);
			data.freqSS = factory.createSerialSection(FREQ_SERIAL_SECTION_NAME + r, data.lastFreq);
			data.avgSS = factory.createSerialSection(AVG_SERIAL_SECTION_NAME + r, data.averages);
		}
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		super.setSerialSections(pool);
		// Replaces datas with views on the pooled sections; the getUserData types must match the
		// array types passed at creation.
		datas = new ProcessData[super.getNbScales()];
		for (int r = 0; r < super.getNbScales(); r++) {
			ProcessData data = new ProcessData();
			datas[r] = data;
			data.angleSS = pool.getSerialSection(ANGLE_SERIAL_SECTION_NAME + r);
			data.lastAngles = data.angleSS.getUserData(ConcurrentHistoryBuffer[].class);
			data.freqSS = pool.getSerialSection(FREQ_SERIAL_SECTION_NAME + r);
			data.lastFreq = data.freqSS.getUserData(ConcurrentHistoryBuffer[].class);
			data.avgSS = pool.getSerialSection(AVG_SERIAL_SECTION_NAME + r);
			data.averages = data.avgSS.getUserData(ConcurrentAverageBuffer[].class);
		}
	}

	@Override
	public void process(int res, int scale, Cmplx[] channel, Cmplx[] spectrum, int k, long clock0, int stepNum) {

		ProcessData data = datas[scale];
		// The angle section's clock is used for all three buffer sets within this call.
		long clock = data.angleSS.getClock();

		// first pass: store the phase angles
		for (int i = 0; i < NB_BINS; i++) {
			float angle = channel[i].phiApprox();
			data.lastAngles[i].write(angle, clock);
		}
		// The next pass reads the previous frame's angle at offset -1, so the writes must be
		// synced first.
		data.angleSS.sync();

		// second pass: phase advance since the previous step
		for (int i = 0; i < NB_BINS; i++) {
			float angle = data.lastAngles[i].read(0, clock);
			float prev = data.lastAngles[i].read(-1, clock);
			// FastMath.wrap folds the raw phase difference back into one turn, so a phase that
			// crosses the ±π boundary does not appear as a huge jump.
			float freq = (float)FastMath.wrap(angle - prev);
			data.lastFreq[i].write(freq, clock);
		}
		data.freqSS.sync();

		// third pass: change of the phase advance, fed into the running average
		for (int i = 0; i < NB_BINS; i++) {
			float freq = data.lastFreq[i].read(0, clock);
			float prev = data.lastFreq[i].read(-1, clock);
			// A steady partial advances by almost the same angle every step, so this change stays
			// near zero; noise gives large, erratic values.
			diffs[i] = Math.abs((float)FastMath.wrap(freq - prev));
			data.averages[i].push(diffs[i], clock);
		}
		data.avgSS.sync();
		for (int i = 0; i < NB_BINS; i++) {
			float avg = data.averages[i].getAverage(clock);
			// Deviation of this frame's change from its running average over the last AVG_LENGTH
			// frames.
			float variance = Math.abs(diffs[i] - avg);
			if (variance > THRESHOLD2) spectrum[i].mul(unstableLevel);
			else if (variance < THRESHOLD1) spectrum[i].mul(stableLevel);
			else {
				// Example: a deviation of 0.025 gives uRatio (0.025 - 0.02) / 0.01 = 0.5, so with
				// levels 1 and 0 the bin is scaled by 0.5.
				float uRatio = (variance - THRESHOLD1) / (THRESHOLD2 - THRESHOLD1);
				float level = uRatio * unstableLevel + (1.0f - uRatio) * stableLevel;
				spectrum[i].mul(level);
			}
		}
	}

	@Override
	public void stopProcessing() {

		super.stopProcessing();

		// Only the average buffers have dispose called; the history buffers are released by
		// dropping datas.
		for (ProcessData data : datas) {
			for (ConcurrentAverageBuffer avgBuf : data.averages) {
				avgBuf.dispose();
			}
		}
		datas = null;
		diffs = null;
	}

}
