/*
 * Splits a multichannel block into layers by running a chain of Knife stages, one fewer than the
 * number of layers. Each knife writes one layer into outputs[s] and a remainder into outputs[s+1].
 * That remainder becomes the next knife's input, while a source signal (the original block, or
 * melodyLess for the first knife) is passed alongside. Between knives, delay buffers shared
 * through serial sections hold back finished layers and the source copy so that layers and sources
 * line up in time. With three or more layers, createSerialSections or setSerialSections must run
 * before process, since only they fill the delayers.
 */
package ch.tachyon.sonics.effect.base.adaptive;

import ch.tachyon.sonics.effect.utils.ConcurrentDelayBuffer;
import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

public class Fork implements IHasSerialSections {

	/**
	 * Per-section pair of per-channel delays. It is attached to a serial section as user data so
	 * that setSerialSections can recover it from the pool.
	 */
	static class SharedData {
		public ConcurrentDelayBuffer[] preDelay;
		public ConcurrentDelayBuffer[] postDelay;
	}
	
	private static final String SERIAL_SECTION_NAME = Fork.class.getName();
	
	private final int nbChans;
	private final int nbLayers;
	
	private final int hopSize;
	
	/**
	 * Copy of the current input block. After each intermediate knife it is delayed in place and
	 * becomes the source for the next knife.
	 */
	private final float[][] srcBuffer;
	
	private String name = "";
	
	private final Knife[] knifes;
	private final float[][][] outputs;
	
	/**
	 * One section per knife except the last. They start as DummySerialSection placeholders until
	 * the factory or pool replaces them.
	 */
	private ISerialSection[] serialSections;
	private final SharedData[] delayers;
	
	public Fork(int nbChans, SharpInfo info) {
		this(nbChans, info, false, false, 1.85f);
	}
	
	public Fork(final int nbChans, final SharpInfo info, 
			final boolean acceptMelodyLess, final boolean noise, final float noiseCorrection) {
		this(nbChans, info, info.hopSize, acceptMelodyLess, noise, noiseCorrection);
	}
	
	public Fork(int nbChans, SharpInfo info, final int hopSize,
			final boolean acceptMelodyLess, final boolean noise, final float noiseCorrection) {
		this("", nbChans, info, hopSize, acceptMelodyLess, noise, noiseCorrection);
	}

	public Fork(final String name,
			int nbChans, SharpInfo info, final int hopSize,
			final boolean acceptMelodyLess, final boolean noise, final float noiseCorrection) {
		this.name = name;
		this.nbChans = nbChans;
		this.nbLayers = info.nbLayers;
		this.hopSize = hopSize;
		
		srcBuffer = new float[nbChans][hopSize];
		
		// N layers need N-1 knives and N-2 serial sections, clamped at 0 so that one layer gives
		// none.
		knifes = new Knife[info.nbLayers-1];
		serialSections = new ISerialSection[nonNegative(info.nbLayers-2)];
		
		outputs = new float[info.nbLayers][nbChans][hopSize];
		
		
		for(int i=0; i<knifes.length; ++i) {
			
			// A knife hop larger than the fork's block is reduced to the block size on a copy.
			KnifeInfo knifeInfo = info.knifeInfo[i]; 
			if (knifeInfo.hopSize > hopSize) {
				knifeInfo = knifeInfo.copyWithHopSize(hopSize);
			}
			// Only the first knife may accept a melodyless source, and only the last knife
			// receives the noise flag.
			knifes[i] = new Knife(nbChans, hopSize, knifeInfo, name + "layer" + i, i == 0 && acceptMelodyLess, i == knifes.length-1 && noise, noiseCorrection);
		}
		
		for (int i = 0; i < serialSections.length; ++i) {
			serialSections[i] = new DummySerialSection();
		}
		delayers = new SharedData[serialSections.length]; 
		
	}
	
	private void setupDelayers(IMtContext mtContext, int nbChans) {
		
		// prepare delayers
		for(int i=0; i<delayers.length; ++i) {
			delayers[i] = new SharedData();
			delayers[i].preDelay = new ConcurrentDelayBuffer[nbChans];
			delayers[i].postDelay = new ConcurrentDelayBuffer[nbChans];
		}
		
		for(int i=0; i<delayers.length; ++i) {
			
			// Pre-delay i carries the latency of knife i, and the copy passes through pre-delays
			// 0..i in place. This keeps the source copy aligned with the signal that reaches
			// knife i+1.
			int totalLatency = knifes[i].getLatency();
			// Room for the delay plus hopSize samples per unit of the context's maximum serial
			// skew. For example, latency 1024, hop 256 and skew 2 give 1536.
			int delayerCapacity = totalLatency + hopSize * mtContext.getSerialRunningMaxSkew();
			
			for(int chan=0; chan<nbChans; ++chan) {
				delayers[i].preDelay[chan] = new ConcurrentDelayBuffer(totalLatency, delayerCapacity, hopSize);
			}
		}

		for(int i=0; i<delayers.length; ++i) {
			
			// Layer i is held back by the latencies of all later knives so that it leaves together
			// with the last layers. Example with knife latencies L0, L1 and L2: postDelay 0 is
			// L1+L2 and postDelay 1 is L2. The last knife's two outputs need no delay.
			int totalLatency = 0;
			for(int j=i+1; j<knifes.length; ++j) {
				totalLatency += knifes[j].getLatency();
			}
			int delayerCapacity  = totalLatency + hopSize * mtContext.getSerialRunningMaxSkew();
			
			for(int chan=0; chan<nbChans; ++chan) {
				delayers[i].postDelay[chan] = new ConcurrentDelayBuffer(totalLatency, delayerCapacity, hopSize);
			}
		}
	}

	public void init() {
		for(Knife knife : knifes) {
			knife.init();
		}
	}
	
	private static int nonNegative(int value) {
		return value < 0 ? 0 : value;
	}

	public int getInputSize() {
		return hopSize;
	}

	public void process(float[][] input) {
		process(input, null);
	}
	
	public void process(final float[][] inputBlock, final float[][] melodyLess) {
		
		if (inputBlock.length != nbChans) {
			throw new IllegalArgumentException("Illegal number of channels");
		}
		
		for(int chan=0; chan<nbChans; ++chan) {
			if (inputBlock[chan].length != hopSize) {
				throw new IllegalArgumentException("Illegal block size");
			}
			System.arraycopy(inputBlock[chan], 0, srcBuffer[chan], 0, hopSize);
		}
		
		float[][] input = inputBlock;
		float[][] source = melodyLess == null ? srcBuffer : melodyLess;
		
		if (knifes.length > 0) {
			for(int s=0; s<knifes.length; ++s) {
				// A separate melodyless source is used only for the first knife, through
				// processMonitored.
				if (s == 0 && melodyLess != null) {
					knifes[s].processMonitored(source, input, outputs[s], outputs[s+1]);
				} else {
					knifes[s].process(source, input, outputs[s], outputs[s + 1]);
				}
				
				input = outputs[s+1];
				
				// Only knives followed by another knife have delayers; the last knife's outputs
				// are already final.
				if (s < delayers.length) {
					
					// Both delays are pushed under the same clock, the section is synced, and then
					// the data is popped into the same arrays, so outputs[s] and srcBuffer are
					// replaced by delayed data.
					final long delayerClock = serialSections[s].getClock();
					
					for(int chan=0; chan<nbChans; ++chan) {
						delayers[s].postDelay[chan].push(outputs[s][chan], delayerClock);
					}
	
					for(int chan=0; chan<nbChans; ++chan) {
						delayers[s].preDelay[chan].push(srcBuffer[chan], delayerClock);
					}
					 
					serialSections[s].sync();
					
					for(int chan=0; chan<nbChans; ++chan) {
						delayers[s].postDelay[chan].pop(outputs[s][chan], delayerClock);
					}
					
					for(int chan=0; chan<nbChans; ++chan) {
						delayers[s].preDelay[chan].pop(srcBuffer[chan], delayerClock);
					}
					
				}
				
				// From the second knife on, the source is the delayed copy of the original block,
				// even when melodyLess was given.
				source = srcBuffer;
			}		
		} else {
			// just copy inputs as output
			for (int chan = 0; chan < nbChans; chan++) {
				System.arraycopy(input[chan], 0, outputs[0][chan], 0, input[chan].length);
			}
		}
	}
	
	public float[] getOutput(int layer, int chan) {
		return outputs[layer][chan];
	}
	
	/**
	 * Returns references to the internal arrays, which the next process call overwrites.
	 */
	public float[][] getOutputs(int chan) {
		final float[][] result = new float[nbLayers][];
		for(int layer=0; layer<nbLayers; ++layer) {
			result[layer] = outputs[layer][chan];
		}
		return result;
	}

	/**
	 * Sum of all knife latencies, which is what the last layers carry. Earlier layers are padded
	 * to match by the post delays.
	 */
	public int getLatency() {
		int total = 0;
		for(Knife knife : knifes) {
			total += knife.getLatency();
		}
		return total;
	}

	public int getNbChans() {
		return nbChans;
	}

	public int getNbLayers() {
		return nbLayers;
	}

	public int getNbKnifes() {
		return knifes.length;
	}

	/**
	 * Returns the number of bins of the spectrums of the given knife.
	 */
	public int getNbBins(int knife) {
		return knifes[knife].getNbBins();
	}

	public void createSerialSections(final ISerialSectionFactory factory) {
		// Delay buffers are built first so that each section created below can carry its
		// SharedData.
		setupDelayers(factory.getMtContext(), nbChans);
		for(Knife knife : knifes) {
			knife.createSerialSections(factory);
		}
		for (int i = 0; i < serialSections.length; ++i) {
			serialSections[i] = factory.createSerialSection(SERIAL_SECTION_NAME + name + i, delayers[i]);
		}
	}

	public void setSerialSections(final ISerialSectionPool pool) {
		for(Knife knife : knifes) {
			knife.setSerialSections(pool);
		}
		for (int i = 0; i < serialSections.length; ++i) {
			serialSections[i] = pool.getSerialSection(SERIAL_SECTION_NAME + name + i);
			// Takes the delay buffers from the user data of the sections found by name, instead of
			// building new ones.
			delayers[i] = (SharedData) serialSections[i].getUserData();
		}
	}
	
}
