/*
 * Splits each bin of spectral frames into a transient part (shortx) and a steady part (longx). The
 * analysis methods turn each hop's spectra into magnitude levels. They flag bins that rise above a
 * threshold drawn from a running min/average spectrum, clean the flags with a minimum run width
 * and a spread, and update a per-bin attack level that drops at unmasked attacks and climbs back
 * each hop. The process methods then use each hop's attack level to split one channel's bins.
 * Engines and attack state persist across calls inside two serial sections, and splitMode decides
 * which analyse/process pair is usable.
 */
package ch.tachyon.sonics.effect.base.adaptive;

import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.Arrays;
import java.util.BitSet;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;
import org.welrano.common.utils.InOut;
import org.welrano.common.utils.Out;

public class TransientExtractor implements IHasSerialSections {
	
	/**
	 * Cap applied to attack levels in updateAttacks, and the start level given to every bin
	 * without an attack.
	 */
	private static final float CEIL_LEVEL = 10f;
    /**
     * Levels at or below this count as silence: split gives such bins no edge, and
     * processAttacksSplitted leaves such channels out of the ratio.
     */
    private static final float FLOOR_LEVEL = (float) AudioMath.dbToLevel(-120);
	/**
	 * In monitored analysis a bin may flag only if its own level times this factor exceeds the
	 * monitor level.
	 */
	private static final float MAX_SKEW = (float) AudioMath.dbToLevel(20);
	/**
	 * Lowers the threshold to the weak-attack threshold; a bin between the two sets only
	 * weakAttacks.
	 */
	private final float WEAK_RATIO = (float) AudioMath.dbToLevel(-5);

	private static final String SECTION_NAME_ENGINE =  TransientExtractor.class.getName() + ".engine"; 
	private static final String SECTION_NAME_ATTACK =  TransientExtractor.class.getName() + ".attack";

	/**
	 * Per-bin state carried from call to call: attackLevels is the current attack ceiling, and
	 * maskingTimes counts hops since the last reset. It is read and written only inside
	 * attackSection.
	 */
	static class AttackState {
		public float[] attackLevels;
		public int[] maskingTimes;
	}
	
	private final String name;

	private final int nbChans;
	private final int nbEngines;
	private final int minimizerLength;
	private final int averagerLength;
	private final int nbBins;

	private final int numHops;
	private final float sensitivity;
	private final double attackSpeed;
	private final int minSpan;
	private final int spread;
	private final boolean hard;
	private final float maxJump;

	private final int minMaskingTime;
	private final int maxMaskingTime; 
	
	private final float floorLevel;

	/**
	 * Split-mode magnitude buffers per hop, channel and bin. They are null in mixed mode, so only
	 * analyseSplitted, analyseMonitored and processSplitted can use them.
	 */
	private final float[][][] inpLevels;
	private final float[][][] levels;	
	/**
	 * Per-hop reference level that attack levels are scaled against: the magnitude of the channel
	 * sum in mixed mode, or the channel average in the split modes.
	 */
	private final float[][] commonLevels;
	
	/**
	 * Mixed-mode buffer for each hop's summed spectrum; null in split mode.
	 */
	private final Cmplx[][] source;

	private final BitSet[] attacks;
	private final BitSet[] weakAttacks;

	/**
	 * Fraction of each bin sent to shortx, per hop and channel; split writes it and extract reads
	 * it.
	 */
	private final float[][][] edgeRatio;

	/**
	 * Per hop and engine, the level an attack may pull the attack level down to; bins without an
	 * attack hold CEIL_LEVEL.
	 */
	private final float[][][] startLevels;
	private final float[][][] minAvg;
	/**
	 * Copy of the attack levels after each hop, because attackState keeps changing as later hops
	 * of the same call are handled.
	 */
	private final float[][] currentAttackLevels;
		
	/**
	 * Null until createSerialSections or setSerialSections runs, so no analysis may run before one
	 * of them.
	 */
	private MinAvgSpectrumBuffer[] engines;
	private AttackState attackState;
	
	private ISerialSection engineSection = new DummySerialSection();
	private ISerialSection attackSection = new DummySerialSection();

	
	public TransientExtractor(
		String name,
		int numHops,
		int nbChans,
		int nbBins,
		int minimizerLength,
		int averagerLength,
		double sensitivity,
		double attackSpeed,
		int minSpan,
		int spread,
		boolean hard,
		boolean splitMode,
		float maxJump,
		float hopDuration,
		boolean masking
	) {		
		this.name = name;
		this.nbChans = nbChans;
		this.nbBins = nbBins;

		this.numHops = numHops;
		this.sensitivity = (float)AudioMath.dbToLevel(sensitivity);
		this.attackSpeed = AudioMath.dbToLevel(attackSpeed);
		this.minSpan = minSpan;
		this.spread = spread;
		this.hard = hard;
		this.maxJump = maxJump;
		// Threshold floor: -100 dB scaled by the same sensitivity factor as the thresholds.
		this.floorLevel = (float) AudioMath.dbToLevel(-100) * this.sensitivity;

		if(splitMode){
			inpLevels = new float[numHops][nbChans][nbBins];
			levels = new float[numHops][nbChans][nbBins];
			source = null;
		}else{
			inpLevels = null;
			levels = null;
			source = Cmplx.newArray(numHops, nbBins);
		}

		this.commonLevels = new float[numHops][nbBins];

		// Split modes keep one min/average engine per channel; mixed mode uses a single engine fed
		// with the channel sum.
		this.nbEngines = splitMode ? nbChans : 1;

		this.minimizerLength = minimizerLength;
		this.averagerLength = averagerLength;
		this.minAvg = new float[numHops][nbEngines][nbBins];

		this.attacks = new BitSet[numHops];
		this.weakAttacks = new BitSet[numHops];
		for(int k = 0; k < numHops; ++k) {
			attacks[k] = new BitSet(nbBins);
			weakAttacks[k] = new BitSet(nbBins);
		}
		

		this.edgeRatio = new float[numHops][nbChans][nbBins];

		this.startLevels = new float[numHops][nbEngines][nbBins];
		for(int k = 0; k < numHops; ++k) {
			for(int c = 0; c < nbEngines; ++ c) {
				Arrays.fill(startLevels[k][c], (float)AudioMath.dbToLevel(-100));
			}
		}
		
		this.currentAttackLevels = new float[numHops][nbBins];
		
		// In hops; without masking maxMaskingTime is 0, so the masked test never holds.
		this.minMaskingTime = (int)(0.004f / hopDuration);
		this.maxMaskingTime = masking ? (int)(0.020f / hopDuration) : 0;
	}
	
	public int getNbChans() {
		return nbChans;
	}

	public int getNbBins() {
		return nbBins;
	}

	
	/**
	 * Needs mixed mode, because source is null in split mode. Phase one sums the channels and
	 * measures levels. Phase two, under engineSection, flags attacks. Phase three cleans the flags
	 * and derives start levels. Phase four, under attackSection, advances the attack levels hop by
	 * hop.
	 */
	public void analyzeMixed(Cmplx[][][] channels) {
		if (channels.length != numHops)
			throw new IllegalArgumentException("Illegal number of hops");
		if (channels[0].length != nbChans)
			throw new IllegalArgumentException("Illegal number of channels");

		for(int k = 0; k < numHops; ++k) {
			attacks[k].clear();
			weakAttacks[k].clear();
			fillSum(channels[k], source[k]);
			computeLevels(source[k], commonLevels[k]);			
		}
		
		engineSection.enterSerialSection();
		for(int k = 0; k < numHops; ++k) {

			// The summed level is both compared and pushed into the engine.
			analyzeAttacks(
				engines[0], 
				minAvg[k][0], 
				commonLevels[k], 
				commonLevels[k], 
				attacks[k],
				weakAttacks[k]
			);
			
		}
		engineSection.leaveSerialSection();
		
		// Runs outside both sections because it only touches per-call buffers.
		for(int k = 0; k < numHops; ++k) {
			applyMinSpan(attacks[k]);
			applySpread(attacks[k]);
			applyMinSpan(weakAttacks[k]);
			applySpread(weakAttacks[k]);
			fillStartLevels(startLevels[k][0], minAvg[k][0], hard, attacks[k]);
		}

		attackSection.enterSerialSection();
		for(int k = 0; k < numHops; ++k) {
			
			// Decay and masking count are advanced before the hop's attacks are applied, so a mask
			// reset to minMaskingTime is seen as minMaskingTime + 1 on the next hop.
			updateAttacks(
				attackSpeed, 
				attackState.attackLevels, 
				attackState.maskingTimes
			);
				

			processAttacksMixed(
				attacks[k], 
				weakAttacks[k],
				startLevels[k], 
				attackState.attackLevels, 
				attackState.maskingTimes
			);
			
			copyAttacks(
				attackState.attackLevels, 
				currentAttackLevels[k]
			);
		}
		attackSection.leaveSerialSection();
		
	}	
	
	/**
	 * Needs split mode. Each channel is compared by its own engine on the source levels, but the
	 * engine is fed the input levels. Any channel flagging a bin sets it in the shared BitSets.
	 */
	public void analyseSplitted(Cmplx[][][] source, Cmplx[][][] input) {
		if (source.length != numHops)
			throw new IllegalArgumentException("Illegal number of hops");
		if (source[0].length != nbChans)
			throw new IllegalArgumentException("Illegal number of channels");
		
		for(int k = 0; k < numHops; ++k) {
			attacks[k].clear();
			weakAttacks[k].clear();
			for(int c = 0; c < nbChans; ++c) {
				if (source[k][c].length != nbBins)
					throw new IllegalArgumentException("Illegal number of bins for channel " + c);
					
				computeLevels(source[k][c], levels[k][c]);
				computeLevels(input[k][c], inpLevels[k][c]);
			}
		}
		
		// Hops must go in order inside the section, since each push changes the engine state the
		// next hop reads.
		engineSection.enterSerialSection();

		for(int k = 0; k < numHops; ++k) {

			for(int c = 0; c < nbChans; ++c) {				
				analyzeAttacks(
					engines[c], 
					minAvg[k][c], 
					levels[k][c], 
					inpLevels[k][c], 
					attacks[k],
					weakAttacks[k]
				);
			}
		}
		engineSection.leaveSerialSection();
		
		for(int k = 0; k < numHops; ++k) {
			// The channel average is formed only here, after attack detection, and serves as the
			// reference for the attack levels.
			computeCommonlevels(levels[k], commonLevels[k]);	
			applyMinSpan(attacks[k]);
			applySpread(attacks[k]);
			applyMinSpan(weakAttacks[k]);
			applySpread(weakAttacks[k]);
			
			for(int c = 0; c < nbChans; ++c) {
				fillStartLevels(startLevels[k][c], minAvg[k][c], hard, attacks[k]);
			}
		}
		

		attackSection.enterSerialSection();
		for(int k = 0; k < numHops; ++k) {
			
			updateAttacks(
				attackSpeed, 
				attackState.attackLevels, 
				attackState.maskingTimes
			);
				

			processAttacksSplitted(
				attacks[k], 
				weakAttacks[k],
				startLevels[k], 
				levels[k], 
				commonLevels[k], 
				attackState.attackLevels, 
				attackState.maskingTimes
			);
			
			
			copyAttacks(
				attackState.attackLevels, 
				currentAttackLevels[k]
			);
		}
		attackSection.leaveSerialSection();

	}


	/**
	 * Needs split mode. The monitor spectra take commonLevels[k] for the engine pass, and each
	 * channel pass overwrites it, so the last channel's monitor levels remain.
	 */
	public void analyseMonitored(Cmplx[][][] channels, Cmplx[][][] monitor) {
		if (channels.length != numHops)
			throw new IllegalArgumentException("Illegal number of hops");
		if (channels[0].length != nbChans)
			throw new IllegalArgumentException("Illegal number of channels");
				
		for(int k = 0; k < numHops; ++k) {
			attacks[k].clear();
			weakAttacks[k].clear();
			for(int c = 0; c < nbChans; ++c) {
				if (channels[k][c].length != nbBins)
					throw new IllegalArgumentException("Illegal number of bins for channel " + c);
				
				computeLevels(monitor[k][c], commonLevels[k]);
				computeLevels(channels[k][c], levels[k][c]);
			}
		}	
	
		engineSection.enterSerialSection();

		for(int k = 0; k < numHops; ++k) {

			for(int c = 0; c < nbChans; ++c) {				
				analyzeAttacksMonitored(
					engines[c], 
					minAvg[k][c], 
					levels[k][c], 
					commonLevels[k], 
					attacks[k],
					weakAttacks[k]
				);
			}
		}
	
		engineSection.leaveSerialSection();
		
		for(int k = 0; k < numHops; ++k) {
			// Replaces the monitor levels with the channel average before the attack levels use
			// it.
			computeCommonlevels(levels[k], commonLevels[k]);
			applyMinSpan(attacks[k]);
			applySpread(attacks[k]);
			applyMinSpan(weakAttacks[k]);
			applySpread(weakAttacks[k]);
			
			for(int c = 0; c < nbChans; ++c) {
				fillStartLevels(startLevels[k][c], minAvg[k][c], hard, attacks[k]);
			}
		}
		

		attackSection.enterSerialSection();
		for(int k = 0; k < numHops; ++k) {
						
			updateAttacks(
				attackSpeed, 
				attackState.attackLevels, 
				attackState.maskingTimes
			);
				

			processAttacksSplitted(
				attacks[k], 
				weakAttacks[k],
				startLevels[k], 
				levels[k], 
				commonLevels[k], 
				attackState.attackLevels, 
				attackState.maskingTimes
			);
			
			
			copyAttacks(
				attackState.attackLevels, 
				currentAttackLevels[k]
			);
		}
		attackSection.leaveSerialSection();
	}
	
	
	/**
	 * Uses the levels, commonLevels and per-hop attack levels left by the last split-mode analysis
	 * to split channel chan of input into shortx and longx for every hop.
	 */
	public void processSplitted(
		Cmplx[][][] input, 
		int chan,
		Cmplx[][] shortx,  
		Cmplx[][] longx
	) {	
		for(int k = 0; k < numHops; ++k) {
			
			split(
				input[k][chan], 
				levels[k][chan], 
				commonLevels[k], 
				currentAttackLevels[k], 
				edgeRatio[k][chan]
			);
			
			extract(
				input[k][chan],  
				edgeRatio[k][chan], 
				shortx[k],  
				longx[k]
			);
		}
	}

	
	/**
	 * Because levels and commonLevels are the same array here, each bin's attack level is used
	 * directly as its crop level.
	 */
	public void processMixed(
		Cmplx[][][] input, 
		int chan, 
		Cmplx[][] shortx,  
		Cmplx[][] longx
	) {
		
		for(int k = 0; k < numHops; ++k) {
			
			split(
				input[k][chan], 
				commonLevels[k], 
				commonLevels[k], 
				currentAttackLevels[k], 
				edgeRatio[k][chan]
			);
			
			extract(
				input[k][chan],  
				edgeRatio[k][chan], 
				shortx[k],  
				longx[k]
			);
		}
	}

	
	/**
	 * Writes one magnitude estimate per bin; input must hold at least nbBins entries.
	 */
	private void computeLevels(
		Cmplx[] input, 
		@Out float[] levels
	) {
		for(int i = 0; i < nbBins; ++i) {
			levels[i] = input[i].magApprox();
		}
	}
	

	/**
	 * The sum goes into the existing source[i] objects via set and add, so the first channel is
	 * copied before the others are added.
	 */
	private void fillSum(Cmplx[][] input, Cmplx[] source) {	
			
		final Cmplx[] data0 = input[0];
		for(int i = 0; i < nbBins; ++i) {
			source[i].set(data0[i]);
		}
			
		for(int chan = 1; chan < input.length; ++chan) {
			final Cmplx[] datac = input[chan];
			for(int i = 0; i < nbBins; ++i) {
				source[i].add(datac[i]);
			}
		}
	}
	
	
	/**
	 * Flags each bin against its threshold and then pushes pushLevels, so the thresholds for this
	 * hop come from earlier hops plus any raises made in computeThreshold. minAvg is filled with
	 * the engine's per-bin levels for fillStartLevels.
	 */
	private void analyzeAttacks(
		@InOut MinAvgSpectrumBuffer engine,
		@Out float[] minAvg, 
		float[] analyzeLevels,
		float[] pushLevels,
		@Out BitSet attacks,
		@Out BitSet weakAttacks
	) {
		
		for (int i = 0; i < nbBins; i++) {
			final float threshold = computeThreshold(engine, minAvg, analyzeLevels[i], i);
			if (analyzeLevels[i] > threshold) {
				attacks.set(i);
				weakAttacks.set(i);
			} else if (analyzeLevels[i] > threshold * WEAK_RATIO) { 
				weakAttacks.set(i);
			}
		}

		engine.push(pushLevels);
	}
		

	/**
	 * Like analyzeAttacks, but a bin may flag only while its channel level is within MAX_SKEW of
	 * the monitor. The engine tracks the monitor levels.
	 */
	private void analyzeAttacksMonitored(
		@InOut MinAvgSpectrumBuffer engine,
		@Out float[] minAvg, 
		float[] levels,
		float[] monitorLevels,
		@Out BitSet attacks,
		@Out BitSet weakAttacks
	) {

		for (int i = 0; i < nbBins; i++) {
			// Called for every bin, even ones the skew test rejects, because it keeps the minAvg
			// look-ahead and the raises going in bin order.
			final float threshold = computeThreshold(engine, minAvg, levels[i], i);
			float level = levels[i];
			if (level * MAX_SKEW > monitorLevels[i]) { 
				if (level > threshold) {
					attacks.set(i);
					weakAttacks.set(i);
				} else if (level > threshold * WEAK_RATIO) { 
					weakAttacks.set(i);
				}
			}
		}

		
		engine.push(monitorLevels);
	}
	
	
	/**
	 * Bins must be handled in increasing order: bin i reads the minAvg[i] stored during bin i-1,
	 * and bin i+1's value is fetched here. The threshold is sensitivity times the largest of the
	 * pre-raise level of this bin, the post-raise level of the previous bin and the level of the
	 * next bin, and it never goes below floorLevel.
	 */
	private float computeThreshold(@InOut MinAvgSpectrumBuffer engine, @Out float[] minAvg, float level, int i) {
		
		// minAvg of this bin, as fetched while handling the previous bin
		float minAvgLevel = i == 0 ? engine.getMinAvgLevel(0) : minAvg[i];
		
		// Example: with minAvgLevel 0.01, maxJump 4 and level 0.1, 0.04 < 0.1, so the engine bin
		// is raised by 0.06; the threshold still uses 0.01.
		if(minAvgLevel * maxJump < level) {
			float raise = level - minAvgLevel * maxJump;
			engine.raiseBy(i, raise);
		}
		
		// get minAvg 
		minAvg[i] = engine.getMinAvgLevel(i);
	
		// take the larger of this threshold and the threshold of the previous bin
		float threshold = minAvgLevel * sensitivity;
		if(i > 0) {
			float thresholdPrev = minAvg[i-1] * sensitivity;
			if(thresholdPrev > threshold) {
				threshold = thresholdPrev;
			}
		}
		
		// get threshold of the next bin
		if(i < nbBins - 1) {
			float nextLevel = engine.getMinAvgLevel(i+1);
			minAvg[i+1] = nextLevel;
			float thresholdNext = nextLevel * sensitivity;
			if(thresholdNext > threshold) {
				threshold = thresholdNext;
			}
		}
	
		
		if(threshold < floorLevel) {
			threshold = floorLevel;
		}
		
		return threshold;
	}
		

	/**
	 * Averages the channel levels per bin; with 2 channels at 0.4 and 0.2 the result is 0.3.
	 */
	private void computeCommonlevels(float[][] levels, @Out float[] commonLevels) {

		float correction = 1f / nbChans;
		
		for (int i = 0; i < nbBins; i++) {
			commonLevels[i] = levels[0][i] * correction;
		}

		for (int chan = 1; chan < nbChans; chan++) {
			for (int i = 0; i < nbBins; i++) {
				commonLevels[i] += levels[chan][i] * correction;
			}
		}

	}

	
	/**
	 * Clears runs of set bits shorter than minSpan. A run starting at bin 0 is measured from
	 * -(minSpan+1)/2. A run still open at the last bin is kept.
	 */
	private void applyMinSpan(@InOut BitSet attacks) {
		if (minSpan > 1) {
			int start = -1;
			for (int i = 0; i < nbBins; i++) {
				boolean isShort = attacks.get(i);
				if (isShort) {
					if (start < 0)
						start = i;
				} else if (start >= 0) {
					int s = start;
					// Example: with minSpan 4, s becomes -2, so a run over bins 0..1 has span 4
					// and stays, while a run over bins 5..6 has span 2 and is cleared.
					if (s == 0)
						s = - (minSpan+1) / 2;
					int span = i - s;
					if (span < minSpan) {
						attacks.clear(start, i);
					}
					start = -1;
				}
			}
		}
	}
	

	/**
	 * Widens every run by spread bins on each side: the forward pass extends upward and the
	 * backward pass extends downward. With spread 2, a lone bit 5 becomes 3..7.
	 */
	private void applySpread(@InOut BitSet attacks) {
		if (spread <= 0)
			return;
	
		int count = 0;
		for (int i = 0; i < nbBins; i++) {
			if (attacks.get(i))
				count = spread;
			else if (count > 0) {
				attacks.set(i);
				--count;
			}
		}
		for (int i = nbBins - 1; i >= 0; i--) {
			if (attacks.get(i))
				count = spread;
			else if (count > 0) {
				attacks.set(i);
				--count;
			}
		}
	}
	

	/**
	 * Every bin gets CEIL_LEVEL except attack bins. In hard mode each run of attack bins gets the
	 * mean of its minAvg values; otherwise each attack bin gets its own minAvg.
	 */
	private void fillStartLevels(
		@Out float[] startLevels, 
		float[] minAvg, 
		boolean hard, 
		BitSet attacks
	) {
		Arrays.fill(startLevels, CEIL_LEVEL);
		
		if (hard) {
			float sumLevel = 0;
			int startBin = -1;
			// Runs one past the end so that a run reaching the last bin is still closed and
			// written; for example, minAvg 0.1, 0.2 and 0.3 over a run give 0.2 to all three bins.
			for (int i = 0; i <= nbBins; i++) {
				if (i < nbBins && attacks.get(i)) {
					if (startBin < 0) {
						startBin = i;
						sumLevel = 0;
					}

					float level = minAvg[i];
					
					sumLevel += level;
					
				} else if (startBin >= 0) {
					for (int j = startBin; j < i; j++) {
						startLevels[j] = sumLevel / (i - startBin);
					}
					startBin = -1;
				}
			}
		} else {
			for (int i = 0; i < nbBins; i++) {
				if (attacks.get(i)) {
					startLevels[i] = minAvg[i];
					
				}
			}
		}
	}

	
	/**
	 * Each hop, multiplies every attack level by attackSpeed, capped at CEIL_LEVEL, so the ceiling
	 * recovers after an attack pulled it down, and counts one more hop of masking time.
	 */
	private void updateAttacks(
		double attackSpeed,
		@InOut float[] commonAttackLevels,
		@InOut int[] maskingTimes
	) {
		for (int i = 0; i < nbBins; i++) {
			commonAttackLevels[i] *= attackSpeed;
			if (commonAttackLevels[i] > CEIL_LEVEL)
				commonAttackLevels[i] = CEIL_LEVEL;
			
			maskingTimes[i]++;
		}
		

	}


	private void processAttacksMixed(
		BitSet attacks, 
		BitSet weakAttacks,
		float[][] startLevels, 
		@InOut float[] commonAttackLevels, 
		@InOut int[] maskingTimes
	) {

		for (int i = 0; i < nbBins; i++) {
			int maskingTime = maskingTimes[i];
			// Example: with minMaskingTime 2 and maxMaskingTime 10, after a reset to 2 the next
			// hops see 3 through 9 as masked, and 10 and above as unmasked.
			boolean masked = maskingTime > minMaskingTime && maskingTime < maxMaskingTime;

			// The attack level can only drop, to the start level of the single engine.
			if (attacks.get(i) && ! masked) {
				float newLevel = startLevels[0][i];
				if (newLevel < commonAttackLevels[i]) {
					commonAttackLevels[i] = newLevel;
				}
			}
			

			
			// An unmasked attack starts a new mask, and a weak attack inside a mask restarts it,
			// so dense activity keeps the bin masked.
			if(attacks.get(i) && ! masked || weakAttacks.get(i) && masked) {
				maskingTimes[i] = minMaskingTime;
			}
			

		}

	}

	
	/**
	 * Same masking rules as processAttacksMixed, but the new level is commonLevels times the
	 * smallest start-to-level ratio across channels that are above silence, and never more than
	 * commonLevels itself.
	 */
	private void processAttacksSplitted(
		BitSet attacks, 
		BitSet weakAttacks,
		float[][] startLevels, 
		float[][] levels,
		float[] commonLevels, 
		@InOut float[] commonAttackLevels, 
		@InOut int[] maskingTimes) {
		
		for (int i = 0; i < nbBins; i++) {
			int maskingTime = maskingTimes[i];
			boolean masked = maskingTime > minMaskingTime && maskingTime < maxMaskingTime;
			
			if (attacks.get(i) && ! masked) {
				
				float minRatio = 1f;
				
				for (int chan = 0; chan < nbChans; chan++) {
					float startLevel = startLevels[chan][i];
					
					if (levels[chan][i] > FLOOR_LEVEL) {
						
						float ratio = startLevel / levels[chan][i];
						if (ratio < minRatio)
							minRatio = ratio;
					}
					
				}
				// Example: with channel ratios 0.2/0.8 = 0.25 and 0.5/0.5 = 1, minRatio is 0.25,
				// so a commonLevel of 0.5 gives 0.125.
				float newLevel = commonLevels[i] * minRatio;
				if (newLevel < commonAttackLevels[i]) {
					commonAttackLevels[i] = newLevel;
				}
			}
			
			

			if(attacks.get(i) && ! masked || weakAttacks.get(i) && masked) {
				maskingTimes[i] = minMaskingTime;
			}
		}
		
	}

	
	private void copyAttacks(
		float[] commonAttackLevels,
		@Out float[] currentAttackLevels
	) {
		System.arraycopy(commonAttackLevels, 0, currentAttackLevels, 0, nbBins);
	}

	
	/**
	 * The crop level is the bin level scaled by attackLevel/commonLevel. The part of the input
	 * magnitude above it, as a fraction of that magnitude, becomes the edge ratio, which lies in
	 * [0, 1).
	 */
	private void split(
		Cmplx[] input,
		float[] levels,
		float[] commonLevels,
		float[] currentAttackLevels, 
		@Out float[] edgeRatio
	) {

		for (int i = 0; i < nbBins; i++) {
			if(commonLevels[i] > FLOOR_LEVEL) {
				float ratio = currentAttackLevels[i] / commonLevels[i];
				final float attackLevel = levels[i] * ratio; 

				final float level = input[i].magApprox();

				if(level > attackLevel) {
					float cropped = attackLevel;
					// Example: with a crop level of 0.2 and a magnitude of 1.0, the edge ratio is
					// 0.8.
					edgeRatio[i] = (level - cropped)/ level;
				} else {
					
					edgeRatio[i] = 0;
				}
			} else {
				edgeRatio[i] = 0;
			}
		}
	}
	

	/**
	 * Scales each bin by edge into shortx and by 1 - edge into longx, so the two always add back
	 * to the input; the magnitude split from the example above is 0.8 and 0.2.
	 */
	private void extract(
		Cmplx[] input,
		float[] edgeRatio,
		Cmplx[] shortx, 
		Cmplx[] longx
	) {
		for (int i = 0; i < nbBins; i++) {
			final float edge = edgeRatio[i];
			final float rest = 1 - edge;
			final Cmplx data = input[i];
			shortx[i].set(data.re * edge, data.im * edge);
			longx[i].set(data.re * rest, data.im * rest);
		}
	}


	/**
	 * Builds fresh engines and attack state, with attack levels starting at -100 dB and masking
	 * times at 0. Each is registered as the user data of its section, keyed by the class name plus
	 * name.
	 */
	@Override
    public void createSerialSections(ISerialSectionFactory factory) {
		engines = new MinAvgSpectrumBuffer[nbEngines]; 
		for(int i = 0; i < nbEngines; ++i) {
			engines[i] = new MinAvgSpectrumBuffer(
				nbBins, 
				minimizerLength,
				averagerLength
			);
		}
		
		attackState = new AttackState();
		attackState.attackLevels = new float[nbBins];
		attackState.maskingTimes = new int[nbBins];
		Arrays.fill(attackState.attackLevels,  (float) AudioMath.dbToLevel(-100));

		engineSection = factory.createSerialSection(SECTION_NAME_ENGINE + "." + name, engines);
		attackSection = factory.createSerialSection(SECTION_NAME_ATTACK + "." + name, attackState);	
	}

    /**
     * Looks up sections under the same keys that createSerialSections uses and takes engines and
     * attack state from their user data, so this instance works on the state stored under those
     * keys.
     */
    @Override
    public void setSerialSections(ISerialSectionPool pool) {	
		engineSection = pool.getSerialSection(SECTION_NAME_ENGINE + "." + name);
		attackSection = pool.getSerialSection(SECTION_NAME_ATTACK + "." + name);
		
		engines = (MinAvgSpectrumBuffer[])engineSection.getUserData();
		attackState = (AttackState)attackSection.getUserData();
    }
}
