/*
 * Adapts a single-channel effect to a multichannel one by keeping one instance per channel, with
 * the first instance acting as the descriptor that answers metadata, GUI and timing queries. load
 * builds the instance list from the channel count. startProcessing copies the descriptor's
 * parameter values to the other instances, starts them all and may create a thread pool;
 * stopProcessing and unload tear these down in turn. When the descriptor carries the MidSide
 * annotation, subclasses wrap their processing in preProcessMidSide and postProcessMidSide.
 */
package ch.tachyon.tunnel.engine.bridges.chan;

import ch.tachyon.tunnel.common.ParameterDefinition;
import ch.tachyon.tunnel.engine.bridges.mthread.MtContext;
import ch.tachyon.tunnel.engine.utils.concurrent.ThreadPool;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IGuiListener;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.plugin.opt.spec.MidSide;

import java.io.Reader;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

public abstract class McFromScBase<MC extends IEffect, SC extends IEffect> implements IEffect {
  
  /** Descriptor target (ie. Single channel first instance) */
  protected SC descTarget;
  
  /** Factory for creating additional N-1 single channel instances */
  private IScEffectFactory<SC> scFactory;

  /**
   * Channel count taken from the processing info in load; it is also the size of targets, where
   * the list index equals the channel.
   */
  protected int nbChans;
  
  /** List of N instances */
  protected List<SC> targets;

  /** Whether mid-side preprocessing is required */
  private boolean midSide;
  
  /**
   * Created in startProcessing only when more than one thread and more than one channel are
   * available; null means subclasses process channels sequentially.
   */
  protected ThreadPool pool;

  public void init(SC descTarget, IScEffectFactory<SC> scFactory) {
    this.descTarget = descTarget;
    this.scFactory = scFactory;
    midSide = descTarget.getAnnotation(MidSide.class) != null;
  }

  /**
   * For more than two channels, first encodes adjacent pairs (0,1), (2,3) and so on, then chains
   * each channel i with i+2 in ascending order; postProcessMidSide inverts these steps in exactly
   * the reverse order.
   */
  protected void preProcessMidSide(float[][] data) {
    if (!midSide || data.length < 2) return;
     
    if (data.length != 2) {
      int nbChans = data.length;
      for (int i = 0; i < nbChans - 1; i += 2) {
        preProcessStereo(data[i], data[i + 1]);
      }
      for (int i = 0; i < nbChans - 2; i++) {
        preProcessStereo(data[i], data[i + 2]);
      }
    } else {
      float[] left = data[0];
      float[] right = data[1];
      preProcessStereo(left, right);
    }
  }
  
  /**
   * Replaces left by the mid (l + r) / 2 and right by the side (l - r) / 2, in place; for example
   * l = 3, r = 1 gives mid 2 and side 1.
   */
  private void preProcessStereo(float[] left, float[] right) {

    assert left.length == right.length;
    for (int i = 0; i < left.length; i++) {
      float l = left[i];
      float r= right[i];
      left[i] = (l + r) / 2;
      right[i] = (l - r) / 2;
    }
    
  }
  
  protected void postProcessMidSide(float[][] data) {
    if (!midSide || data.length < 2) return;

    if (data.length != 2) {
      int nbChans = data.length;
  
      // Descending i undoes the ascending chain, since each later encode step used values produced
      // by the earlier ones.
      for (int i = nbChans - 3; i >= 0 ; i--) {
        postProcessStereo(data[i], data[i + 2]);
      }
      for (int i = 0; i < nbChans - 1; i += 2) {
        postProcessStereo(data[i], data[i + 1]);
      }
    } else {
      float[] left = data[0];
      float[] right = data[1];
      postProcessStereo(left, right);
    }
  }
  
  /**
   * Inverse of preProcessStereo: mid 2 and side 1 give back left 3 and right 1.
   */
  private void postProcessStereo(float[] left, float[] right) {

    assert left.length == right.length;
    for (int i = 0; i < left.length; i++) {
      float m = left[i];
      float s = right[i];
      left[i] = m + s;
      right[i] = m - s;
    }
    
  }

  // ---------------------------
  // Delegated to the descriptor
  
  public String getName() {
    return descTarget.getName();
  }
  
  public String getCategory() {
    return descTarget.getCategory();
  }
  
  public String getClassName() {
    return descTarget.getClassName();
  }

  public abstract Class<? extends IEffect> getInterface();
  public List<IParameter> getParameters() {
    return descTarget.getParameters();
  }

  public String getDescription() {
    return descTarget.getDescription();
  }

  public Reader getDocumentation() {
    return descTarget.getDocumentation();
  }
  
  public <E extends Annotation> E getAnnotation(Class<E> annoType) {
    return descTarget.getAnnotation(annoType);
  }

  // ----------------------
  // Channel to N instances
  
  private static IProcessingInfo wrap(IProcessingInfo info, int chanIndex) {
    // Gives each instance the stream info tagged with its own channel index and the total channel
    // count.
    return new OneChanProcessingInfo(info, chanIndex, info.getNumberOfChannels());
  }

  /**
   * Loads the descriptor as channel 0, then asks the factory for one copy per remaining channel
   * with the descriptor as template, loading each with its own index; 3 channels yield targets
   * [descriptor, copy1, copy2].
   */
  public void load(IProcessingInfo info) {

    descTarget.load(wrap(info, 0));
    nbChans = info.getNumberOfChannels();
    if (nbChans <= 0) throw new IllegalArgumentException("Invalid number of channels: " + nbChans);
    targets = new ArrayList<SC>(nbChans);
    targets.add(descTarget);
    for (int chan = 1; chan < nbChans; chan++) {
      SC chanTarget = scFactory.create(descTarget, info);
      chanTarget.load(wrap(info, chan));
      targets.add(chanTarget);
    }
  }
  
  public JPanel createControlPanel() {
    return descTarget.createControlPanel();
  }
  
  public void showGui(JFrame parent, IGuiListener listener) {
    descTarget.showGui(parent, listener);
  }
  public void hideGui() {
    descTarget.hideGui();
  }

  /**
   * Setters broadcast to every instance so all channels stay configured alike, while getters read
   * only the descriptor.
   */
  public <P, T> void setParameterValue(ParameterDefinition<P, T> parameter, T value) {
    for (SC target: targets) {
      target.setParameterValue(parameter, value);
    }
  }
  
  public <P, T> T getParameterValue(ParameterDefinition<P, T> parameter) {
    return descTarget.getParameterValue(parameter);
  }
  
  public void setParameterValue(String name, Object value) {
    for (SC target: targets) {
      target.setParameterValue(name, value);
    }
  }
  public Object getParameterValue(String name) {
    return descTarget.getParameterValue(name);
  }

  public int getPreferredChunkLength() {
    return descTarget.getPreferredChunkLength();
  }

  /**
   * Parameter values are copied by position from the descriptor to every other instance before
   * starting; the assertions require both parameter lists to match in size and names.
   */
  public void startProcessing(IProcessingInfo info) {
    for (int chan = 1; chan < nbChans; chan++) {
      SC chanTarget = targets.get(chan);
      // Copy parameter values
      List<IParameter> srcParameters = descTarget.getParameters();
      List<IParameter> dstParameters = chanTarget.getParameters();
      assert srcParameters.size() == dstParameters.size() : "Target and its copy do not have the same number of parameters";
      for (int i = 0; i < srcParameters.size(); i++) {
        assert srcParameters.get(i).getName().equals(dstParameters.get(i).getName()): "Target parameters do not match copy parameters";
        dstParameters.get(i).setInternalValue(srcParameters.get(i).getInternalValue());
      }
    }
    for (int chan = 0; chan < nbChans; chan++) {
      targets.get(chan).startProcessing(wrap(info, chan));
    }
    MtContext mtContext = new MtContext(); 
    // The thread count is the smaller of channel count and available threads, so 2 channels and 8
    // threads give a pool of 2.
    if (mtContext.getNbThreads() > 1 && nbChans > 1) {
      pool = new ThreadPool("Channel", Math.min(nbChans, mtContext.getNbThreads()));
    }
  }

  public long getAdditionalInputFrames() {
    return descTarget.getAdditionalInputFrames();
  }

  public boolean requiresSamplesBeforeOrAfter() {
    return descTarget.requiresSamplesBeforeOrAfter();
  }

  public long getRequiredSamplesBefore() {
    return descTarget.getRequiredSamplesBefore();
  }

  public long getRequiredSamplesAfter() {
    return descTarget.getRequiredSamplesAfter();
  }

  public float getTimeChange() {
    return descTarget.getTimeChange();
  }

  public long getProcessedFrames() {
    return descTarget.getProcessedFrames();
  }

  public void stopProcessing() {
    for (SC target: targets) {
      target.stopProcessing();
    }
    if (pool != null) {
      pool.dispose();
    }
    pool = null;
  }

  /**
   * Unloading clears targets and nbChans, so load must run again before any setter or processing
   * call.
   */
  public void unload() {
    for (SC target: targets) {
      target.unload();
    }
    targets = null;
    nbChans = 0;
  }
}
