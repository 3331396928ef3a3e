/*
 * Splits each spectral bin into a long (sustained) part and a short part and gives each part its
 * own gain level. For each frame and scale, process stores the source power magnitudes and the
 * spectrum in a per-scale buffer. It then counts, per bin, how many consecutive frames stayed
 * within the variation tolerance and turns that count into a countdown state. Finally it fetches
 * the frame from length frames earlier and scales it. Per-scale state lives in SharedData, which
 * createSerialSections builds and setSerialSections fetches by name, and it is changed only inside
 * the three serial sections. WorkData is scratch space owned by each instance and built in
 * startProcessing.
 */
package ch.tachyon.sonics.effect.separation;

import ch.tachyon.sonics.effect.base.fourier.FourierProcessingType;
import ch.tachyon.sonics.effect.base.fourier.FourierSimpleEffectBase;
import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.IFourierLatency;
import ch.tachyon.sonics.effect.utils.ConcurrentFloatMatrixBuffer;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.OverTime;
import ch.tachyon.tunnel.plugin.opt.spec.SampleRates;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.plugin.param.Unit;

import java.util.BitSet;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

/**
 * Splits long and short sounds.
 */
@Category("Separation")
@Name("Length Splitter")
@Description("Split long and short sounds\n" + "(experimental)")
@SampleRates(min = 8000, max = 192000)
@OverTime(parameterName = "quality", minValue = 3)
@MultiThreading
public class LengthSplitter extends FourierSimpleEffectBase implements IFourierLatency, IHasSerialSections
{
	private final static String SERIAL_SECTIONS_NAME = LengthSplitter.class.getName();
	/**
	 * Decay factors are defined for 512 samples between frames, and createSerialSections rescales
	 * them to the actual spacing so the decay per sample stays the same.
	 */
	private final static float MAG_DECAY_512 = 0.9f;
	private final static float SHORT_DECAY = 0.8f;

	/**
	 * Per-scale working data.
	 */
	static class WorkData
	{
		/**
		 * Holds the current frame's source power magnitudes first, then the delayed frame's
		 * magnitudes once gatherResults has overwritten them.
		 */
		float[] powerMags;
		/**
		 * trackLength fills it for the current frame, then updateCurState replaces it with the
		 * countdown result that applies to the delayed frame.
		 */
		BitSet longBins;
	}
	
	/**
	 * Per-scale data shared between threads through the serial sections.
	 */
	static class SharedData
	{
		/**
		 * Delay in frames, and also the number of continuous frames a bin needs before it counts
		 * as long.
		 */
		int length;
		float magDecay;
		float shortDecay;
		
		ConcurrentFloatMatrixBuffer buffer;
		/**
		 * Per-bin count of consecutive continuous frames, reset to 0 on a break.
		 */
		int[] curLength;
		/**
		 * Per-bin countdown, reset to length on each long detection and decremented otherwise, so
		 * a bin stays marked long for length frames afterwards; these are the delayed frames that
		 * belonged to the sustained run.
		 */
		int[] curState;
		/**
		 * Per-bin reference power that the next frame is compared against, smoothed with magDecay
		 * while the bin stays continuous.
		 */
		float[] curMag;
		/**
		 * Power of the last long frame, lowered to the minimum seen while the bin is short; it
		 * starts at 0.
		 */
		float[] floorMags;
		/**
		 * Crossfade weight toward the short level, set to 1 on short frames and multiplied by
		 * shortDecay on long ones; it starts at 0, so a bin that is long from the start gets the
		 * pure long level.
		 */
		float[] shortDecays;
		
		ISerialSection ss1;
		ISerialSection ss2;
		ISerialSection ss3;
	}
	
	
	private float variationTolerance;
	private double durationSplit;
	private float longSoundsLevel;
	private float shortSoundsLevel;
	private int quality;
	private float sampleRate;
	private WorkData[] workDatas;
	private SharedData[] sharedDatas;

	
	@Order(1)
	@Range(minValue = 0, maxValue = 2, defaultValue = 1)
	public float getLongSoundsLevel()
	{
		return longSoundsLevel;
	}
	public void setLongSoundsLevel(float level)
	{
		this.longSoundsLevel = level;
	}


	@Order(2)
	@Range(minValue = 0, maxValue = 2, defaultValue = 0)
	public float getShortSoundsLevel()
	{
		return shortSoundsLevel;
	}

	public void setShortSoundsLevel(float level)
	{
		this.shortSoundsLevel = level;
	}


	@Order(3)
	@Unit("ms")
	@Range(minValue = 50, maxValue = 2000, defaultValue = 200)
	@Scale(ScaleType.LOGARITHMIC)
	@Description("Length split point.\n" +
			"Minimum duration of a long sound\n" +
			"Maximum duration of a short sound")
	public double getDurationSplit()
	{
		return durationSplit;
	}

	public void setDurationSplit(double duration)
	{
		this.durationSplit = duration;
	}


	@Order(4)
	@Unit("dB")
	@Range(minValue = 1, maxValue = 9, defaultValue = 5)
	@Scale(value = ScaleType.LINEAR, steps=8)
	@Description("Maximum amplitude variation for a long sound\n" + 
			"An amplitude variation greater than this value is considered as a new sound")
	public float getVariationTolerance()
	{
		return variationTolerance;
	}

	public void setVariationTolerance(float tolerance)
	{
		this.variationTolerance = tolerance;
	}


	@Order(5)
	@Description("Precision of the result\n" +
			"Higher values mean less transient smearing but slower processing")
	@Range(minValue = 1, maxValue = 3, defaultValue = 2)
	public int getQuality()
	{
		return quality;
	}

	public void setQuality(int quality)
	{
		this.quality = quality;
	}


	/**
	 * Only latency and multihop are set when quality is outside 1 to 3.
	 */
	@Override
	protected FourierSpec getSpecs(IProcessingInfo info)
	{
		FourierSpec specs = new FourierSpec(info.getSampleRate());
		specs.setFourierLatency(this);
		specs.setMultihop(false);
		
		if (quality == 1)
		{
			specs.setProcessingType(FourierProcessingType.SIMPLE);
			specs.setBaseResolution(4096);
			specs.setOverlap(4);
		}
		else if(quality == 2)
		{	
			specs.setProcessingType(FourierProcessingType.LOCKED_MULTI_SCALE);
			specs.setResolution(4096, 4, 2, 4, 1, true);
			specs.setMaxSynthesisSize(4096);
			specs.setRequiresSource(true);
		}
		else if(quality == 3)
		{	
			specs.setProcessingType(FourierProcessingType.LOCKED_MULTI_SCALE);
			specs.setResolution(4096, 8, 3, 4, 1, true);
			specs.setMaxSynthesisSize(4096);
			specs.setRequiresSource(true);
		}
		
		return specs;
	}


	@Override
	public void startProcessing(IProcessingInfo info)
	{
		super.startProcessing(info);
		this.sampleRate = info.getSampleRate();
		
		int nbScales = getNbScales();
		this.workDatas = new WorkData[nbScales];
		
		for (int scaleIndex=0; scaleIndex<nbScales; scaleIndex++)
		{
			WorkData data = new WorkData();
			this.workDatas[scaleIndex] = data;
			
			int nbBins = getNbBins();
			data.powerMags = new float[nbBins];
			data.longBins = new BitSet(nbBins);
		}
	}


	/**
	 * The latency is the 'length' frames kept in the buffer.
	 */
	@Override
	public int getFourierLatency(int distanceBetweenFrames, int res, int scale)
	{
		// Delay in samples is the spacing between frames times the frames held back; sharedDatas
		// must already be set by createSerialSections or setSerialSections.
		return distanceBetweenFrames * sharedDatas[scale].length;
	}

	
	@Override
	public void process(int res, int scale, Cmplx[] source, Cmplx[] spectrum, int k, long time, int stepNum)
	{
		int nbBins = spectrum.length; 
		// A pair of magnitudes counts as continuous when ratio() of the pair is at least this
		// power ratio, which comes from the negated tolerance in dB.
		float maxRatio = (float) AudioMath.dbToPowerLevel(-this.variationTolerance);
		
		SharedData sharedData = sharedDatas[scale];
		WorkData workData = workDatas[scale];
		
		// This clock keys the frame's entry in the buffer for both the push and the later pop.
		long clock = sharedData.ss1.getClock();
		// Must come before trackLength, which reads workData.powerMags, and before gatherResults,
		// which overwrites them with the delayed values.
		pushMagnitudes(source, spectrum, nbBins, sharedData, workData, clock);
		
		// Serial section 1
		sharedData.ss1.enterSerialSection(); 
		trackLength(nbBins, maxRatio, sharedData, workData);
		sharedData.ss1.leaveSerialSection();

		// Serial section 2
		sharedData.ss2.enterSerialSection(); 
		// Runs after section 1 because it consumes the long bins that section 1 just computed.
		updateCurState(nbBins, sharedData, workData);
		sharedData.ss2.leaveSerialSection();
	       
		// Fetch the delayed spectrum and magnitudes from the buffer
		gatherResults(spectrum, nbBins, sharedData, workData, clock);
		
		// Serial section 3
		sharedData.ss3.enterSerialSection(); 
		// floorMags and shortDecays are shared per-bin state, so they are updated only inside
		// section 3.
		applyResults(spectrum, nbBins, sharedData, workData);
		sharedData.ss3.leaveSerialSection();
	}
	
	
	
	private void pushMagnitudes(Cmplx[] source, Cmplx[] spectrum, int nbBins, SharedData sharedData, WorkData workData, long clock)
	{
		for (int i=0; i<nbBins; i++)
		{
			// Detection uses the source's magnitudes, while the spectrum is what gets buffered and
			// scaled.
			workData.powerMags[i] = source[i].powerMag();
		}
		
		sharedData.buffer.push(workData.powerMags, spectrum, clock);
	}
	
	private void trackLength(int nbBins, float maxRatio, SharedData sharedData, WorkData workData)
	{
		for (int i=0; i<nbBins; i++)
		{
			float prevMag = sharedData.curMag[i];
			float nextMag = getPowerMag(workData, i);
			
			boolean continuous = (ratio(prevMag, nextMag) >= maxRatio);
			
			if (!continuous)
			{
				// On a break, a match in an adjacent bin still counts, so a partial that drifts by
				// one bin keeps its length; only the better neighbour is tested, and a tie goes to
				// i+1.
				float nextMagU = getPowerMag(workData, i-1);
				float nextMagD = getPowerMag(workData, i+1);
				
				float ratioU = ratio(prevMag, nextMagU);
				float ratioD = ratio(prevMag, nextMagD);

				if (ratioU > ratioD)
				{
					if (ratioU >= maxRatio)
					{
						continuous = true;
					}
				}
				else
				{
					if (ratioD >= maxRatio)
					{
						continuous = true;
					}
				}
			}
			
			if (continuous)
			{
				sharedData.curLength[i]++;
				// With magDecay 0.9, curMag 1 and nextMag 2 give 1*0.9 + 2*0.1 = 1.1.
				sharedData.curMag[i] = sharedData.curMag[i] * sharedData.magDecay + nextMag * (1-sharedData.magDecay);
			}
			else 
			{
				sharedData.curLength[i] = 0;
				sharedData.curMag[i] = nextMag;
			}
			
			// A bin is long once it has been continuous for length frames in a row.
			workData.longBins.set(i, sharedData.curLength[i] >= sharedData.length);
		}
	}

	private void updateCurState(int nbBins, SharedData sharedData, WorkData workData)
	{
		for (int i=0; i<nbBins; i++)
		{
			if (workData.longBins.get(i))
			{
				sharedData.curState[i] = sharedData.length;
			}
			else if (sharedData.curState[i] > 0)
			{
				sharedData.curState[i]--;
			}
			
			workData.longBins.set(i, sharedData.curState[i] > 0);
		}
	}

	private void gatherResults(Cmplx[] spectrum, int nbBins, SharedData sharedData, WorkData workData, long clock)
	{
		// Offset -length fetches the frame pushed length frames before this clock, together with
		// its stored magnitudes.
		sharedData.buffer.pop(-sharedData.length, spectrum, workData.powerMags, clock);
	}

	private void applyResults(Cmplx[] spectrum, int nbBins, SharedData sharedData, WorkData workData)
	{
		for (int i=0; i<nbBins; i++)
		{
			if (workData.longBins.get(i))
			{
				// Enhanced masking
				float shortRatio = (float) sharedData.shortDecays[i] * sharedData.shortDecay;
				sharedData.shortDecays[i] = shortRatio;
				spectrum[i].mul( longSoundsLevel * (1-shortRatio) 
						+ shortSoundsLevel * shortRatio );
				
				sharedData.floorMags[i] = workData.powerMags[i];
			}
			else
			{
				// Enhanced masking
				sharedData.floorMags[i] = Math.min(sharedData.floorMags[i], workData.powerMags[i]);
				float longRatio = 1;
				// Near-silent bins keep longRatio 1 rather than divide by a tiny power.
				if (workData.powerMags[i] > Float.MIN_NORMAL)
					longRatio = sharedData.floorMags[i] / workData.powerMags[i];
				spectrum[i].mul( longSoundsLevel * longRatio
						+ shortSoundsLevel * (1-longRatio) );
				
				sharedData.shortDecays[i] = 1;
			}
		}
	}

	
	/**
	 * Bins out of range read as 0, so a missing neighbour at either edge of the spectrum gives
	 * ratio 0.
	 */
	private float getPowerMag(WorkData data, int binIndex)
	{
		if (binIndex >= 0 && binIndex < data.powerMags.length)
			return data.powerMags[binIndex];
		return 0;
	}
	
	/**
	 * Returns the smaller value over the larger, so 2 and 1 give 0.5; it returns 0 when the larger
	 * value is not positive, so two silent values give 0.
	 */
	private static float ratio(float curMag, float otherMag)
	{
		if (curMag > otherMag)
			return (curMag <= 0) ? 0 : otherMag / curMag;
		else
			return (otherMag <= 0) ? 0 : curMag / otherMag;
	}

	
	@Override
	public void stopProcessing()
	{
		super.stopProcessing();
		this.sharedDatas = null;
		this.workDatas = null;
	}


	@Override
	public void createSerialSections(ISerialSectionFactory factory)
	{
		super.createSerialSections(factory);
		
		int nbScales = getNbScales();
		this.sharedDatas = new SharedData[nbScales];
		for (int scaleIndex=0; scaleIndex<nbScales; scaleIndex++)
		{
			SharedData data = new SharedData();
			this.sharedDatas[scaleIndex] = data;
			
			int nbBins = getNbBins();
			// Split duration in frames, rounded: 200 ms at 44100 Hz with 1024 samples between
			// frames gives 8.61, which becomes 9; this reads the sampleRate stored by
			// startProcessing.
			data.length = (int) 
					(durationSplit * sampleRate / 1000 / getDistanceBetweenFrames(scaleIndex) + 0.5);
			// For example, 1024 samples between frames gives a ratio of 2 and a magDecay of 0.9^2
			// = 0.81.
			float ratio = getDistanceBetweenFrames(scaleIndex) / 512.0f;
			data.magDecay = (float)Math.pow(MAG_DECAY_512, ratio);
			data.shortDecay = (float)Math.pow(SHORT_DECAY, ratio);	
			
			// Capacity covers the delay of length frames plus the maximum serial-running skew that
			// the multithreading context reports.
			data.buffer = new ConcurrentFloatMatrixBuffer(
					nbBins, 
					data.length + factory.getMtContext().getSerialRunningMaxSkew());
			data.curLength = new int[nbBins];
			data.curState = new int[nbBins];
			data.curMag = new float[nbBins];
			data.floorMags = new float[nbBins];
			data.shortDecays = new float[nbBins];
			
			// Section names combine the scale index and the section number so that
			// setSerialSections can look them up.
			data.ss1 = factory.createSerialSection(SERIAL_SECTIONS_NAME + "." + scaleIndex + ".1", data);
			data.ss2 = factory.createSerialSection(SERIAL_SECTIONS_NAME + "." + scaleIndex + ".2", data);
			data.ss3 = factory.createSerialSection(SERIAL_SECTIONS_NAME + "." + scaleIndex + ".3", data);
		}
	}


	@Override
	public void setSerialSections(ISerialSectionPool pool)
	{
		super.setSerialSections(pool);
		
		int nbScales = getNbScales();
		this.sharedDatas = new SharedData[nbScales];
		for (int scaleIndex=0; scaleIndex<nbScales; scaleIndex++)
		{
			// Other instances reach the SharedData built in createSerialSections through section
			// 1's user data, so all threads of a scale share one state; ss2 and ss3 come with it.
			ISerialSection ss1 = pool.getSerialSection(SERIAL_SECTIONS_NAME + "." + scaleIndex + ".1");
			this.sharedDatas[scaleIndex] = (SharedData)ss1.getUserData(SharedData.class);
		}
	}
}
