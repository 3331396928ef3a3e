package ch.tachyon.sonics.effect.scientific;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.ITimeLocal;
import ch.tachyon.tunnel.plugin.opt.thread.Live;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.plugin.param.Sweepable;
import ch.tachyon.tunnel.plugin.param.Unit;

import java.util.Random;

/**
 * Bit Quantizer.
 */
@Category("Scientific")
@Name("Bit Quantizer")
@Description("Simulate quantization by the given number of bits")
@Live
@MultiThreading
public class BitQuantizer extends EffectBase implements ISimpleEffect,
	IStartStop, ITimeLocal {

    public static enum ShapingType {
	NONE("No Shaping"), ERROR("Error Correction"), ATH("ATH Shape");

	private final String name;

	private ShapingType(String name) {
	    this.name = name;
	}

	@Override
	public String toString() {
	    return name;
	}
    }

    /** iir coefficients according to the target curve. */
    private final double[] bCoeffs = { 2.2061, -0.4706, -0.2534, -0.6214 };
    /** iir coefficients according to the target curve. */
    private final double[] aCoeffs = { -1.0587, -0.0676, 0.6054, 0.2738 };
    /** Number of quantization bits. */
    private float bits = 8;
    /** Dither active. */
    private boolean dither = false;
    private ShapingType shaping = ShapingType.NONE;
    /** Dither randomizer. */
    private Random rnd;
    /** Current quantization multiplier. */
    private double multiplier;
    /** Current error for error correction. */
    private double curError;
    /** Previous filter inputs. */
    private double[] xOld;
    /** Previous filter outputs. */
    private double[] yOld;

    /**
     * Getter for number of bits.
     * 
     * @return Number of bits
     */
    @Sweepable
    @Order(1)
    @Unit("bits")
    @Scale(ScaleType.CUBEROOT)
    @Range(defaultValue = 8, minValue = 0.1, maxValue = 24)
    @Name("Quantization")
    @Description("Number of quantization bits")
    public float getBits() {
	return this.bits;
    }

    /**
     * Setter for number of bits.
     * 
     * @param bits
     *            Number of bits
     */
    public void setBits(float bits) {
	this.bits = bits;
	// For example, 8 bits give 256, making one quantization step 1/256 of a unit sample, and 0.1
	// bits give about 1.07. The multiplier is only set here.
	multiplier = (float) Math.pow(2.0, bits);
    }

    /**
     * Getter for dither active.
     * 
     * @return Dither active
     */
    @Sweepable
    @Order(2)
    @Name("Dither")
    @Description("Whether to add dither")
    public boolean isDither() {
	return this.dither;
    }

    /**
     * Setter for dither active.
     * 
     * @param dither
     *            Dither active
     */
    public void setDither(boolean dither) {
	this.dither = dither;
    }

    /**
     * Getter for noise shape type.
     * 
     * @return Value of Noise shape type
     */
    @Sweepable
    @Order(3)
    @Name("Noise Shaping")
    @Description("Frequency curve to apply to the dither noise")
    public ShapingType getShaping() {
	return this.shaping;
    }

    /**
     * Setter for noise shape type.
     * 
     * @param shaping
     *            Value of Noise shape type
     */
    public void setShaping(ShapingType shaping) {
	this.shaping = shaping;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startProcessing(IProcessingInfo procInfo) {
	// Error feedback and filter history restart from zero for each run. The history arrays exist
	// whatever the shaping, since the shaping is sweepable and may become ATH during the run.
	rnd = new Random();
	curError = 0.0;
	xOld = new double[4];
	yOld = new double[4];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRequiredFramesBefore(IProcessingInfo procInfo) {
	return 5;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRequiredFramesAfter(IProcessingInfo procInfo) {
	return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(float[] data) {
	for (int i = 0; i < data.length; i++) {
	    // Subtracts the previous sample's quantization error. With NONE, curError is never
	    // updated, so this stays 0.
	    double noise = -curError;

	    // Add dither
	    if (dither) {
		// The difference of two uniform values gives triangular noise in (-1, 1), scaled to at
		// most one quantization step, e.g. 1/256 at 8 bits.
		noise += (rnd.nextDouble() - rnd.nextDouble()) / multiplier;
	    }

	    // Compute ATH noise shape
	    if (shaping == ShapingType.ATH) {
		double res = 0.0;
		xOld[0] = noise;
		for (int j = 0; j < 4; j++) {
		    // Four feed-forward taps on the noise plus feedback from the four previous outputs.
		    // yOld[0] still holds the previous output at this point.
		    res += (bCoeffs[j] * xOld[j]) + (aCoeffs[j] * yOld[j]);
		}
		// Shifts from the top down so each slot is copied before it is overwritten.
		for (int j = 3; j > 0; j--) {
		    xOld[j] = xOld[j - 1];
		    yOld[j] = yOld[j - 1];
		}
		// Gives the current input a weight of 1; the feedback terms are divided as well.
		res /= bCoeffs[0];
		yOld[0] = res;
		noise = res;
	    }

	    // Add noise to signal
	    final double input = data[i] + noise;
	    // Quantify
	    double value = input * multiplier;
	    // (int) truncates toward zero, so adding or subtracting 0.5 first rounds half away from
	    // zero: 2.5 becomes 3 and -2.5 becomes -3.
	    value = (value >= 0) ? (int) (value + 0.5) : (int) (value - 0.5);
	    if (multiplier > 1) {
		value /= multiplier;
	    }
	    // Compute error
	    if (shaping != ShapingType.NONE) {
		// The error includes the added noise, because input already contains it.
		curError = value - input;
	    }
	    // Store result
	    data[i] = (float) value;
	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopProcessing() {
	rnd = null;
	xOld = null;
	yOld = null;
    }
}
