/*
 * Presents N instances of a single-channel effect as one multichannel simple effect that changes
 * its channel arrays in place. The base class loads the instances and may create a thread pool in
 * startProcessing, after which this class builds one task per channel, so process only works
 * between startProcessing and stopProcessing. Each process call checks the buffer, applies the
 * mid-side encode, runs each channel's instance on its own array either inline or on the pool, and
 * then decodes the same arrays.
 */
package ch.tachyon.tunnel.engine.bridges.chan;

import ch.tachyon.tunnel.engine.utils.concurrent.Task;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.ISimpleEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;

public class McEffectFromScEffect extends McFromScBase<ISimpleEffect, ISingleChanEffect> implements ISimpleEffect {
  
  @SuppressWarnings("hiding")
  class ProcessOnChanTask extends Task {
    private final int chan;
    private float[] input;
    
    public ProcessOnChanTask(int chan) {
			super();
			this.chan = chan;
		}
    
    void setup(float[] input) {
      this.input = input;
    }

    @Override
    public void run() {
      targets.get(chan).process(input);
    }
    
  }
  
  @Override
  public Class<? extends IEffect> getInterface() {
    return ISimpleEffect.class;
  }

  private ProcessOnChanTask[] tasks;


  public int getLatency() {
    return descTarget.getLatency();
  }

  public void startProcessing(IProcessingInfo info) {
    super.startProcessing(info);
    tasks = new ProcessOnChanTask[nbChans];
    for (int chan = 0; chan < nbChans; chan++) {
      tasks[chan] = new ProcessOnChanTask(chan);
    }
  }

  public void process(float[][] samples) {
    if (samples.length != nbChans) throw new IllegalArgumentException("Wrong number of channels. Found samples.length = " + samples.length + ", excpected: " + nbChans);
    assert targets.size() == nbChans;
    super.preProcessMidSide(samples);
    int nbFrames = 0;
    // Check that the same number of samples are present in all channels
    for (int chan = 0; chan < nbChans; chan++) {
      if (chan == 0) nbFrames = samples[chan].length;
      else {
        if (nbFrames != samples[chan].length) throw new IllegalArgumentException("Number of samples is not the same in all channels, Channel 0 has " + nbFrames + " samples and channel " + chan + " has " + samples[chan].length);
      }
      tasks[chan].setup(samples[chan]);
    }
    // Launch the processing
    if (pool == null) {
      // Without a pool, channels run one after another on the calling thread.
      for (Task task: tasks) {
        task.run();
      }
    } else {
      pool.executeAndWait(tasks);
    }
    super.postProcessMidSide(samples);
  }
  
  public void stopProcessing() {
    super.stopProcessing();
    tasks = null;
  }

}
