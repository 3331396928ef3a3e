/*
 * Splits each frame's spectrum into two parts through a transient extractor and keeps one of them
 * in the spectrum. getSpecs sizes the transform from the block and hop logs, and startProcessing
 * builds the extractor and a scratch spectrum from the current parameters. For every frame,
 * process first analyses the spectrum, then writes the kept part back into it and the other part
 * into the scratch array. The serial-section hooks forward to the extractor, so they depend on
 * startProcessing having created it.
 */
package ch.tachyon.sonics.effect.separation;

import ch.tachyon.sonics.effect.base.adaptive.TransientExtractor;
import ch.tachyon.sonics.effect.base.fourier.FourierProcessingType;
import ch.tachyon.sonics.effect.base.fourier.FourierSimpleEffectBase;
import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.PowerOfTwoTransform;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.plugin.param.Transform;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

@Category("Separation")
@Name("Knife Splitter")
@Description("Split long and short sounds")
@MultiThreading
public class KnifeSplitter extends FourierSimpleEffectBase implements IHasSerialSections {

	/**
	 * Logs base 2 of the transform resolution and the hop.
	 */
	private int blockSizeLog = 7;
	private int hopSizeLog = 5;
	private int minimizerLength = 24;
	private int averagerLength = 20;
	private double sensitivity = 5;
	private double attackSpeed = 1;
	private int minSpan = 15;
	private int spread = 3;
	private boolean hard = false;
	/**
	 * Given in dB and converted to a linear level before the extractor receives it.
	 */
	private float maxJump = 50;

	/**
	 * This is read in process on every frame, so a change applies at once, whereas the extractor
	 * settings are copied only when processing starts.
	 */
	private boolean keepLong;

	private TransientExtractor engine;
	/**
	 * Scratch spectrum that receives the part not kept; it is overwritten each frame, and this
	 * class never reads it.
	 */
	private Cmplx[] dropx;

	@Range(minValue = 4, maxValue = 16)
	@Transform(PowerOfTwoTransform.class)
	@Order(0)
	public int getBlockSizeLog() {
		return blockSizeLog;
	}

	public void setBlockSizeLog(int blockSize) {
		this.blockSizeLog = blockSize;
	}

	@Range(minValue = 2, maxValue = 14)
	@Transform(PowerOfTwoTransform.class)
	@Order(1)
	public int getHopSizeLog() {
		return hopSizeLog;
	}

	public void setHopSizeLog(int hopSize) {
		this.hopSizeLog = hopSize;
	}

	@Range(minValue = 2, maxValue = 50)
	@Order(2)
	public int getMinimizerLength() {
		return minimizerLength;
	}

	public void setMinimizerLength(int minimizerLength) {
		this.minimizerLength = minimizerLength;
	}

	@Range(minValue = 2, maxValue = 50)
	@Order(3)
	public int getAveragerLength() {
		return averagerLength;
	}

	public void setAveragerLength(int averagerLength) {
		this.averagerLength = averagerLength;
	}

	@Range(minValue = -20, maxValue = 30)
	@Order(4)
	public double getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(double sensitivity) {
		this.sensitivity = sensitivity;
	}

	@Scale(ScaleType.LOGARITHMIC)
	@Range(minValue = 0.1, maxValue = 10)
	@Order(6)
	public double getAttackSpeed() {
		return attackSpeed;
	}

	public void setAttackSpeed(double attackSpeed) {
		this.attackSpeed = attackSpeed;
	}

	@Range(minValue = 1, maxValue = 50)
	@Order(7)
	public int getMinSpan() {
		return minSpan;
	}

	public void setMinSpan(int minSpan) {
		this.minSpan = minSpan;
	}

	@Range(minValue = 0, maxValue = 20)
	@Order(8)
	public int getSpread() {
		return spread;
	}

	public void setSpread(int spread) {
		this.spread = spread;
	}

	@Order(9)
	public boolean isHard() {
		return hard;
	}

	public void setHard(boolean hard) {
		this.hard = hard;
	}

	@Range(minValue = 1, maxValue = 120)
	@Order(10)
	public float getMaxJump() {
		return maxJump;
	}

	public void setMaxJump(float maxJump) {
		this.maxJump = maxJump;
	}

	@Order(11)
	public boolean isKeepLong() {
		return keepLong;
	}

	public void setKeepLong(boolean keepLong) {
		this.keepLong = keepLong;
	}

	@Override
	protected FourierSpec getSpecs(IProcessingInfo info) {
		FourierSpec specs = new FourierSpec();
		specs.setProcessingType(FourierProcessingType.SIMPLE);
		specs.setBaseResolution(1 << blockSizeLog);
		// The overlap is the resolution divided by the hop; the defaults give 128 / 32 = 4.
		specs.setOverlap((1 << blockSizeLog) / (1 << hopSizeLog));
		specs.setMultihop(false);
		return specs;
	}

	@Override
	public void startProcessing(IProcessingInfo info) {
		super.startProcessing(info);
		// Parameter values are captured here, so later setter changes reach the extractor only
		// after processing restarts. The hop duration passed is the input hop divided by the
		// sample rate. The final flag is true when there are at most 129 bins.
		engine = new TransientExtractor("knife", 1, 1, getNbBins(), minimizerLength, averagerLength, sensitivity,
				attackSpeed, minSpan, spread, hard, true, (float) AudioMath.dbToLevel(maxJump),
				super.getInputHopSize() / info.getSampleRate(), getNbBins() <= 129);
		dropx = Cmplx.newArray(getNbBins());
	}

	@Override
	public void stopProcessing() {
		super.stopProcessing();
		engine = null;
		dropx = null;
	}

	@Override
	public void process(int res, int scale, Cmplx[] source, Cmplx[] spectrum, int k, long clock, int step) {
		// The extractor's methods take three-level arrays, so the spectrum is wrapped as the
		// single entry of a single group. The same wrapper is passed as both arguments.
		Cmplx[][][] data = new Cmplx[][][] { { spectrum } };
		engine.analyseSplitted(data, data);
		// keepLong swaps the output slots: with it, the spectrum is the second slot; otherwise it
		// is the first, and dropx takes the other.
		if (keepLong) {
			engine.processSplitted(data, 0, new Cmplx[][] { dropx }, new Cmplx[][] { spectrum });
		} else {
			engine.processSplitted(data, 0, new Cmplx[][] { spectrum }, new Cmplx[][] { dropx });
		}
	}

	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		// Each hook calls the base class first and then the extractor, which is non-null only
		// between startProcessing and stopProcessing.
		super.createSerialSections(factory);
		engine.createSerialSections(factory);
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		super.setSerialSections(pool);
		engine.setSerialSections(pool);
	}
}
