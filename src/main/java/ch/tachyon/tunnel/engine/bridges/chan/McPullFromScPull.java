/*
 * Presents N instances of a single-channel pull effect as one multichannel pull effect. Each
 * instance pulls input from its own CollectingSource. When a channel's queue is empty, one block
 * for all channels is read from the shared multichannel source, mid-side encoded and queued per
 * channel, all under processLock. With a pool, process runs a double-buffered pipeline in which
 * each call returns the batch launched by the previous call while the next batch computes.
 */
package ch.tachyon.tunnel.engine.bridges.chan;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.engine.utils.concurrent.Task;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.utils.Monitor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.AudioFormat;

public class McPullFromScPull extends McFromScBase<IPullEffect, ISingleChanPullEffect> implements IPullEffect {

  /**
   * One queue of pending input blocks per channel; offsets holds how far each channel has consumed
   * its head block.
   */
  private List<Queue<float[]>> inputs;
  private int[] offsets;

  private ProcessOneChanTask[][] tasks;
  
  class CollectingSource implements ISingleChanAudioSource {

    private final AudioFormat format;
    private final int chan;
    
    public CollectingSource(AudioFormat format, int chan) {
			super();
			this.format = format;
			this.chan = chan;
		}

		public AudioFormat getAudioFormat() {
      return format;
    }

    /**
     * Copies queued samples into target until it is full or no input remains, returning the count
     * copied; a request for 100 with 60 left in the head block takes those 60, frees the emptied
     * block, then continues with the next block, fetching one sized 40 if the queue is empty.
     */
    public int readSamples(float[] target) {
      int remaining = target.length;
      int result = 0;
      synchronized (processLock) {
        while (remaining > 0) {
          
          if (inputs.get(chan).isEmpty()) {
            fetchNextInputBlock(remaining);
          }          
          if (inputs.get(chan).isEmpty()) {
            break;
          }
          
          float[] block = inputs.get(chan).peek();
          int amount = Math.min(remaining, block.length - offsets[chan]);
          
          System.arraycopy(block, offsets[chan], target, result, amount);
          remaining -= amount;
          result += amount;
          offsets[chan] += amount;
          if (offsets[chan] >= block.length) {
            assert offsets[chan] == block.length;
            float[] toFree = inputs.get(chan).remove();
            freePool.add(toFree);
            offsets[chan] = 0;
          }
        };
      }
      return result;
    }
    
  }
  
  private CollectingSource[] sources;

  private volatile IMultiChanAudioSource mcSource;
  
  private final Object processLock = new Monitor("McPullFromScPull#process");

  private Queue<float[]> freePool;

  /**
   * Channel arrays handed to the multichannel source; its entries end up in the queues, so each
   * fetch refills it with fresh or recycled arrays.
   */
  private transient float[][] block;

  
  @Override
  public Class<? extends IEffect> getInterface() {
    return IPullEffect.class;
  }

  public boolean canWriteFasterThanRead() {
    return descTarget.canWriteFasterThanRead();
  }
  
  void fetchNextInputBlock(int suggestedLength) {
    float[] chanBlock;
    
    // Fill the array if more temporary work data is needed
    for (int chan = 0; chan < nbChans; chan++) {
      // A recycled array is reused only when its length equals the requested length.
      chanBlock = freePool.poll();
      if (chanBlock == null || chanBlock.length != suggestedLength) {
        chanBlock = new float[suggestedLength];
      }
      block[chan] = chanBlock;
    }
    
    int read = mcSource.readSamples(block);
    if (read == 0) return;
    // A short read is trimmed into arrays of exactly read samples, so reading 30 of 100 queues
    // 30-sample blocks.
    if (read < suggestedLength) {
      float[][] tail = new float[nbChans][read];
      for (int chan = 0; chan < nbChans; chan++) {
        System.arraycopy(block[chan], 0, tail[chan], 0, read);
      }
      block = tail;
    }
    super.preProcessMidSide(block);
    for (int chan = 0; chan < nbChans; chan++) {
      inputs.get(chan).add(block[chan]);
    }
  }
 
  class ProcessOneChanTask extends Task {
    private final int chan;
    private float[] output;
    private int result;
    
    public ProcessOneChanTask(int chan) {
			super();
			this.chan = chan;
		}

    void setup(float[] output) {
      this.output = output;
    }
    
    public int getResult() {
			return result;
		}

		@Override
    public void run() {
      result = targets.get(chan).process(sources[chan], output);
    }

  }
  
  @Override
  public void startProcessing(IProcessingInfo info) {
    super.startProcessing(info);
    
    sources = new CollectingSource[nbChans];
    tasks = new ProcessOneChanTask[2][nbChans];
    inputs = new ArrayList<Queue<float[]>>(nbChans);
    offsets = new int[nbChans];
    AudioFormat format = new AudioFormat(info.getSampleRate(), info.getQuantization(), nbChans, true, false);
    for (int chan = 0; chan < nbChans; chan++) {
      sources[chan] = new CollectingSource(format, chan);
      tasks[0][chan] = new ProcessOneChanTask(chan);
      tasks[1][chan] = new ProcessOneChanTask(chan);
      inputs.add(new LinkedList<float[]>());
    }
    if (pool != null) {
      work = new float[2][][];
    }
    freePool = new ConcurrentLinkedQueue<float[]>();
    block = new float[nbChans][];
  }

  private transient int curBuffer = 0;
  private transient CountDownLatch latch;
  private transient float[][][] work;

  public int process(IMultiChanAudioSource multiChanAudioSource, float[][] output) {
    if (output.length != nbChans) throw new IllegalArgumentException("Wrong number of channels. Found output.length = " + output.length + ", expected: " + nbChans);
    assert targets.size() == nbChans;
    
    this.mcSource = multiChanAudioSource;
    
    int result = 0;
    
    if (pool != null) {
      // Async processing
      int nbBuffers = latch == null ? 2 : 1; 
      for (int k = 0; k < nbBuffers; k++) {
        if (work[curBuffer] == null || work[curBuffer].length != output.length || work[curBuffer][0].length != output[0].length) {
          work[curBuffer] = new float[output.length][output[0].length];
        }
        for (int chan = 0; chan < nbChans; chan++) {
          tasks[curBuffer][chan].setup(work[curBuffer][chan]);
        }
        // wait for the previous iteration to complete
        if (latch != null) {
          await(latch);
        }
        // launch the new iteration
        latch = pool.submit(tasks[curBuffer]);
        curBuffer = 1 - curBuffer;
      }
      
      // Copy results to output array
      for (int chan = 0; chan < nbChans; chan++) {
        // Every channel must return the same sample count, otherwise processing fails with
        // IllegalStateException.
        int r = tasks[curBuffer][chan].getResult();
        if (chan == 0) {
          result = r;
        } else if (result != r) {
          throw new IllegalStateException("Plugin " + descTarget.getClassName() + " returned an inconsistent number of samples accross channels." +
          " Channel 0 returned " + result + " samples and channel " + chan + " returned " + r + " samples");
        }
      }

      if (result > 0) {
        for (int chan = 0; chan < nbChans; chan++) {
          System.arraycopy(work[curBuffer][chan], 0, output[chan], 0, result);
        }
      }

    } else {
      // Synchronous processing
      for (int chan = 0; chan < nbChans; chan++) {
        int r = targets.get(chan).process(sources[chan], output[chan]);
        if (chan == 0) {
          result = r;
        } else if (result != r) {
          throw new IllegalStateException("Plugin " + descTarget.getClassName() + " returned an inconsistent number of samples accross channels." +
              " Channel 0 returned " + result + " samples and channel " + chan + " returned " + r + " samples");
        }
      }
    }
    super.postProcessMidSide(output);
    
    return result;
  }

  static void await(CountDownLatch latch) {
    try {
      latch.await();
    } catch (InterruptedException ex) {
      // FIXME: restaure interrupted state.
      throw new RuntimeException(ex);
    }
  }
  
  public void stopProcessing() {
    // Waits for the batch still running from the last process call before stopping the instances
    // it uses.
    if (latch != null) {
      await(latch);
    }
    super.stopProcessing();
    inputs = null;
    sources = null;
    tasks = null;
    offsets = null;
    work = null;
    // Clearing curBuffer and latch makes the next session prime two batches again.
    curBuffer = 0;
    latch = null;
    freePool = null;
    block = null;
  }

}
