/*
 * Applies a plugin effect to the selected time ranges of the session's current audio file, and
 * answers the plugin's processing queries while it runs. Listeners on the current file's selection
 * and channels keep the action enabled only when the file's channel count, sample rate and
 * selection suit the effect. preProcess fills an empty selection with the whole file and loads the
 * plugin; guiPreProcess needs that loaded instance to show the plugin GUI and confirm a very slow
 * quality setting. A subclass's process then calls processAllChansTogether or processChanByChan,
 * whose hooks advance a shared SelectionProcessContext. Channel count, length and chunk size given
 * to the plugin come from curSelection and chunkLength, which are only meaningful while a range is
 * being processed.
 */
package ch.tachyon.sonics.action.effect;

import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.action.transport.PlayStopAction;
import ch.tachyon.sonics.core.Effect;
import ch.tachyon.sonics.core.EffectPresets;
import ch.tachyon.sonics.data.CacheSizes;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.SessionAdapter;
import ch.tachyon.sonics.data.audio.AudioChannel;
import ch.tachyon.sonics.data.audio.AudioChannelListener;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.ISelection;
import ch.tachyon.sonics.data.selection.SelectionAdapter;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IGuiListener;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.host.effect.ISimpleEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.plugin.opt.spec.Channels;
import ch.tachyon.tunnel.plugin.opt.spec.OverTime;
import ch.tachyon.tunnel.plugin.opt.spec.SampleRates;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;
import org.welrano.common.utils.Platform;

/**
 * Base Action for applying an effect.
 * <p>
 * Acts as a Factory for actions, can show GUI and at the end updates
 * whatever it needs to
 * </p>
 * 
 */
public abstract class EffectActionBase<E extends IEffect> extends ActionBase implements IProcessingInfo {

  /**
   * Effect descriptor: supplies name, description, channel and sample-rate limits, and the bundle
   * the plugin is loaded from.
   */
  protected final Effect effect;
  /**
   * Interface passed to loadPlugin; the loaded object is cast to E on the strength of this class.
   */
  protected final Class<E> effectInterface;
  /**
   * Kept as a field so the same listener object that was added to a file's selection can later be
   * removed from it.
   */
  private final SelectionAdapter selAdapter = new SelAdapter();
  /**
   * Same single instance is added to and removed from every channel of the current file.
   */
  private final AudioChannelListener chanAdapter = new AudioChannelAdapter();
  /**
   * File whose selection and channels currently carry this action's listeners; replaced on each
   * current-file change.
   */
  protected AudioFile currentFile = null;
  private SessionAdapter sessionAdapter = null;
  /**
   * Set by preProcess, and reset to null in the finally block of both processing methods, so each
   * run loads a fresh plugin.
   */
  protected transient E effectInstance = null;
  /**
   * Non-null only while one range is being processed; getNumberOfChannels and getLength return -1
   * when it is null.
   */
  transient protected TimeRangeSelection curSelection = null;

  /**
   * Shown by guiPreProcess when the effect's OverTime parameter reaches its minimum value.
   */
  private static final String OVERLUNCH_WARNING = "<html><body>"
          + "You have set the quality to the maximum value, enabling the <b>Overlunch Mode</b>."
          + "<p><p>"
          + "This mode is <b><i>very slow</i></b>."
          + "<p>"
          + "As its name implies it, it is only useful if you need the best quality at any price,"
          + "<p>"
          + "and are ready to wait for <i>several minutes to a few hours</i> of processing."
          + "<p>"
          + "<p>" + "Note that to most people, there is little to no differences in quality between" + "<p>"
          + "the Overlunch Mode and the next lower quality setting." + "<p>"
          + "<p>Do you want to proceed with the slow, Overlunch Mode ?</body></html>";

  public EffectActionBase(Effect effect, Class<E> effectInterface) {
    super();
    this.effect = effect;
    this.effectInterface = effectInterface;
    super.setText(effect.getName());
    super.setTooltip(description2html(effect.getDescription()));
    // Starts disabled; init later enables it through updateEnabledStatus once a suitable current
    // file is present.
    setEnabled(false);
  }

  @Override
  protected String getFullTooltipText(boolean menu, boolean iconOnly) {
    // do not add any key binding to effects
    return super.getTooltip();
  }

  /**
   * Escapes HTML special characters, turns newlines into breaks and bolds the first line; for
   * example "Echo\nAdds <delay>" gives "<html><body><b>Echo</b><br>Adds
   * &lt;delay&gt;</body></html>". Null or blank text returns null, which is passed to setTooltip
   * as is.
   */
  private String description2html(String description) {
    if (description == null || description.trim().equals("")) {
      return null;
    }
    boolean firstLine = true;
    StringBuilder result = new StringBuilder();
    result.append("<html><body><b>");
    for (int i = 0; i < description.length(); ++i) {
      char ch = description.charAt(i);
      if (ch == '\n') {
        // Only the first newline closes the bold tag; later newlines just add a break.
        if (firstLine) {
          result.append("</b>");
        }
        result.append("<br>");
        firstLine = false;
      }
      else if (ch == '<') {
        result.append("&lt;");
      }
      else if (ch == '>') {
        result.append("&gt;");
      }
      else if (ch == '"') {
        result.append("&quot;");
      }
      else if (ch == '&') {
        result.append("&amp;");
      }
      else {
        result.append(ch);
      }
    }
    // Text without any newline is bold throughout, so the tag is closed here instead.
    if (firstLine) {
      result.append("</b>");
    }
    result.append("</body></html>");
    return result.toString();
  }

  @Override
  protected void init() {
    // The adapter is made once, so running init again adds no second entry, and it is told the
    // current file at once, for an action made after the file opened.
    if (sessionAdapter == null) sessionAdapter = new SessionAdapter() {
      @Override
      public void currentFileChanged(Session session, AudioFile audioFile) {
        // Listeners are detached from the old file first, so its later edits no longer change this
        // action's enabled state.
        if (currentFile != null) {
          currentFile.getSelection().removeSelectionListener(selAdapter);
          for (AudioChannel channel : currentFile.getData().getChannels()) {
            channel.removeAudioChannelListener(chanAdapter);
          }
        }
        currentFile = audioFile;
        if (currentFile != null) {
          currentFile.getSelection().addSelectionListener(selAdapter);
          for (AudioChannel channel : currentFile.getData().getChannels()) {
            channel.addAudioChannelListener(chanAdapter);
          }
        }
        // The new file, or no file, may change whether the effect can run.
        updateEnabledStatus();
      }
    };
    this.session.addSessionListener(sessionAdapter);
    sessionAdapter.currentFileChanged(session, session.getCurrentFile());
  }

  @Override
  protected String getActionName() {
    return effect.getName();
  }

  @Override
  protected String getProgressTitle() {
    // Falls back to the default title when there is no file or the file has no location on disk.
    if (currentFile == null || currentFile.getFile() == null) {
      return super.getProgressTitle();
    }
    else {
      return currentFile.getFile().getName();
    }
  }

  protected void updateEnabledStatus() {
    SelectionInfo selInfo = null;
    if (currentFile != null) {
      selInfo = currentFile.getSelection();
    }
    boolean enabled = getEnabled(currentFile, selInfo);
    setEnabled(enabled);
  }

  /**
   * All rules must pass: a file with six channels is refused by an effect limited to 1..2
   * channels, and likewise for sample rates outside the effect's range. A missing file or
   * selection disables. An empty selection enables only when the file has samples, since
   * preProcess then selects the whole file. Any selection that is not a time range disables.
   */
  protected boolean getEnabled(AudioFile file, SelectionInfo selInfo) {
    if (file == null || selInfo == null) return false;

    Channels channels = effect.getChannels();
    if (channels != null) {
      if (file.getNbChannels() < channels.min() || file.getNbChannels() > channels.max()) {
        return false;
      }
    }

    SampleRates sampleRates = effect.getSampleRates();
    if (sampleRates != null) {
      if (file.getSampleRate() < sampleRates.min() || file.getSampleRate() > sampleRates.max()) {
        return false;
      }
    }
    if (selInfo.isEmpty()) {
      return file.getLength() > 0;
    }
    for (ISelection selection : selInfo.getSelections()) {
      if (!(selection instanceof TimeRangeSelection)) {
        return false;
      }
    }
    return true;
  }

  private class SelAdapter extends SelectionAdapter {
    @Override
    public void selectionChanged(SelectionInfo selectionInfo, ISelection oldSelection, ISelection newSelection,
            boolean isAdjusting) {
      // Events sent while the selection is still being adjusted are ignored, so the state is
      // recomputed once when the change ends.
      if (!isAdjusting) updateEnabledStatus();
    }
  }

  private class AudioChannelAdapter implements AudioChannelListener {
    @Override
    public void dataModified(AudioChannel channel, long startPos, long stopPos) {
    }

    @Override
    public void channelSizeChanged(AudioChannel channel, long oldSize, long newSize) {
      // Only a change to or from zero length can alter getEnabled; for example 0 to 4800 triggers
      // an update, while 4800 to 9600 does not.
      if ((oldSize == 0) != (newSize == 0)) {
        updateEnabledStatus();
      }
    }

    @Override
    public void transactionStateChanged(AudioChannel channel, boolean running) {
    }
  }

  /**
   * Creates the best action for the effect
   */
  public static EffectActionBase<?> createActionFor(Effect effect) {
    // Matches the plugin's host interface by exact equality, so a sub-interface of one of these
    // types falls through to the exception.
    Class<? extends IEffect> pluginInterface = effect.getHostInterface();
    if (pluginInterface.equals(ISimpleEffect.class)) {
      return new ApplyMultiChanEffectAction(effect);
    }
    else if (pluginInterface.equals(ISingleChanEffect.class)) {
      return new ApplySingleChanEffectAction(effect);
    }
    else if (pluginInterface.equals(ISingleChanPullEffect.class)) {
      return new ApplyPullEffectAction(effect);
    }
    else if (pluginInterface.equals(ISingleChanPushEffect.class)) {
      return new ApplyPushEffectAction(effect);
    }
    else if (pluginInterface.equals(IPushEffect.class)) {
      return new ApplyMultiChanPushEffectAction(effect);
    }
    else {
      throw new UnsupportedOperationException("Unhandled interface type: " + effect.getHostInterface());
    }
  }

  @Override
  protected boolean preProcess(ActionEvent e) throws Exception {
    // make sure the selection is correct and is filled
    SelectionInfo selInfo = currentFile.getSelection();
    // With nothing selected, the whole file on all channels is selected, so the processing loops
    // always have at least one range.
    if (selInfo.isEmpty()) {
      // make sure a selection is in effect
      TimeRangeSelection selection = new TimeRangeSelection(selInfo, 0, currentFile.getLength(), currentFile
              .getAllChannelsMask());
      selInfo.addSelection(selection);
    }
    // load plugin so it can allocate various resources
    try {
      // Unchecked cast: the bundle is asked for effectInterface, which this action was built with.
      effectInstance = (E) effect.getBundle().loadPlugin(this.effectInterface,
              effect.getClassName());
      if (effectInstance != null) {
        // The plugin gets this action as its IProcessingInfo, so its later queries are answered by
        // the methods below.
        effectInstance.load(this);
        // then, restore default parameters value
        try {
          EffectPresets.loadEffectSessionDefaults(effect.getBundle(),
                  effectInstance);
        }
        catch (Exception ex) {
          // A failure to restore stored parameter values is only logged; the effect still runs
          // with its own defaults.
          Debug.warn("Failed to restore the previous parameter values for effect {0}",
                  effect.getName());
          Debug.warn(ex);
        }
      }
    }
    finally {
      // The loader is released in every case, including when loadPlugin throws.
      effect.getBundle().releaseLoader();
    }
    // abort if failed
    return effectInstance != null;
  }

  @Override
  protected boolean guiPreProcess(ActionEvent e) throws Exception {
    // Loops while the user declines the slow-mode warning, showing the GUI again each time.
    boolean redo = false;
    do {
      // second: show GUI
      final AtomicBoolean result = new AtomicBoolean(false);
      effectInstance.showGui(
              controller.getFrame(),
              new IGuiListener() {
                @Override
                public void setPreviewing(boolean value) {
                }

                @Override
                public void setByPass(boolean value) {
                }

                @Override
                public void process() {
                  result.set(true);
                  effectInstance.hideGui();
                }

                @Override
                public void cancel() {
                  result.set(false);
                  effectInstance.hideGui();
                }
              });
      // Read right after showGui returns; it stays false unless the process callback ran.
      boolean cont = result.get();
      if (!cont) {
        // Cancelling the GUI aborts the action and returns focus to the play/stop control.
        PlayStopAction.requestFocus();
        return false;
      }
      // The annotated parameter becomes a number: a Number as is, an enum by its ordinal, anything
      // else 0. For an enum quality whose last constant has ordinal 4 and minValue 4, choosing
      // that constant brings up the confirmation dialog.
      OverTime overTime = effectInstance.getAnnotation(OverTime.class);
      if (overTime != null) {
        Number value = 0;
        Object paramValue = effectInstance.getParameterValue(overTime.parameterName());
        if (paramValue instanceof Number) {
          value = (Number) paramValue;
        }
        else if (paramValue instanceof Enum<?>) {
          value = ((Enum<?>) paramValue).ordinal();
        }
        if (value.doubleValue() >= overTime.minValue()) {
          redo = false;
          int choice = JOptionPane.showConfirmDialog(controller.getFrame(),
                  OVERLUNCH_WARNING, "Confirm Overlunch Mode",
                  JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
          // Any answer other than yes, including closing the dialog, reopens the GUI.
          if (choice != JOptionPane.YES_OPTION) {
            redo = true;
          }
        }
        else {
          redo = false;
        }
      }
    } while (redo);

    // finally, save parameter values so that they are reset to defaults
    // at the next session
    try {
      // Stored only after the user confirmed, so the next run's preProcess restores these values;
      // a failure is only logged.
      EffectPresets.storeEffectSessionDefaults(effect.getBundle(),
              effectInstance);
    }
    catch (Exception ex) {
      Debug.warn(
              "Failed to save the parameter values for effect {0}:\n{1}",
              effect.getName(), ex);
    }
    // and back to play or stop
    PlayStopAction.requestFocus();
    return true;
  }

  @Override
  abstract protected boolean process(ActionEvent e, IProgressMonitor progress) throws Exception;

  /**
   * When true, a successful run replaces the selection with the ranges actually processed.
   */
  abstract protected boolean changesSelection();

  /**
   * Applies the effect to a multi-channel selection in one pass.
   * 
   * @param progress
   *          progress monitor
   */
  protected final boolean processAllChansTogether(IProgressMonitor progress) throws IOException {
    // Each time range, taken in sorted order, is processed once across all its selected channels
    // through the processSelectionAllChans hook. All edits are committed together at the end or
    // rolled back together.
    SelectionProcessContext context = new SelectionProcessContext();
    Debug.info("Applying effect {0}", effect2string(effectInstance));
    progress.setText("Applying \"{0}\" to the selection...", effect.getName());
    AudioFile file = session.getCurrentFile();
    // process each selected range
    context.audio = file.getData();
    SelectionInfo sInfo = file.getSelection();
    context.total = sInfo.getLength();
    context.done = 0;
    List<ISelection> processed = new ArrayList<ISelection>();
    context.processedStop = 0;
    BitSet processedChanSet = new BitSet();
    // Lowered for the whole run and restored in the finally block.
    Platform.lowerPriority();
    try {
      progress.reset();
      for (ISelection selection : sInfo.getSortedSelections()) {
        // Non-time-range selections are skipped here, although getEnabled already refuses to
        // enable the action for them.
        if (!(selection instanceof TimeRangeSelection)) continue; // skip since
        // not
        // supported
        TimeRangeSelection trSel = (TimeRangeSelection) selection;
        context.start = trSel.getStartPosition();
        context.length = trSel.getStopPosition() - trSel.getStartPosition();
        context.allChanSet = trSel.getChannels();
        context.curChanSet = context.allChanSet;
        if (context.curChanSet.isEmpty()) { // ignore selections with no
          // channel
          // at all
          continue;
        }
        // The hook advances processedStop as it writes, so it may end before or after the
        // selection's stop if the effect changes the length.
        context.processedStop = context.start;
        processedChanSet = context.curChanSet;
        context.nbChannels = context.curChanSet.cardinality();
        curSelection = trSel;
        // Each range gets its own start/stop pair; stopProcessing runs even when the hook throws.
        effectInstance.startProcessing(this);
        long additionalFrames = effectInstance.getAdditionalInputFrames();
        try {
          processSelectionAllChans(progress, context);
        }
        finally {
          effectInstance.stopProcessing();
        }
        // Records what was really written: start to processedStop on the range's channels.
        TimeRangeSelection curProcessed = new TimeRangeSelection(sInfo, context.start, context.processedStop, processedChanSet);
        processed.add(curProcessed);
        // Progress counts the range plus the extra input frames the plugin asked for; for example
        // a 1000-frame range with 64 extra frames adds 1064.
        context.done += context.length + additionalFrames;
        curSelection = null;
      }
      context.audio.commit();
      if (changesSelection()) {
        file.getSelection().clear();
        file.getSelection().addSelections(processed);
      }
      super.logActionSuccessful(file, effect.getName());
      return false;
    }
    catch (OperationAbortedException ex) {
      // Cancel undoes everything. A stop keeps the finished work, commits it, adds the partial
      // range if any frames were written, and replaces the selection even when changesSelection is
      // false.
      if (ex.isCancel()) {
        context.audio.rollback(progress);
        super.logActionWarning(file, effect.getName(), "cancelled");
        return false;
      }
      else {
        context.audio.commit();
        if (context.processedStop > context.start) {
          TimeRangeSelection curProcessed = new TimeRangeSelection(sInfo, context.start, context.processedStop,
                  processedChanSet);
          processed.add(curProcessed);
        }
        file.getSelection().clear();
        file.getSelection().addSelections(processed);
        super.logActionWarning(file, effect.getName(), "stopped");
        return false;
      }
    }
    catch (Exception ex) {
      Debug.error(ex);
      context.audio.rollback(progress);
      return false;
    }
    finally {
      // Runs on every exit: the plugin is unloaded and dropped, priority is restored, and the
      // selection and view are brought back into a coherent state.
      curSelection = null;
      effectInstance.unload();
      effectInstance = null;
      Platform.normalPriority();
      file.getSelection().cleanup();
      file.getView().ensureCoherent();
    }
  }

  /**
   * Default throws; a subclass that calls processAllChansTogether must override this hook.
   */
  protected void processSelectionAllChans(IProgressMonitor progress, SelectionProcessContext context) throws IOException,
          OperationAbortedException {
    throw new AbstractMethodError();
  }

  /**
   * Applies the effect to a multi-channel selection, using the
   * {@link #processSelectionOneChan(SelectionProcessContext, IProgressMonitor)}
   * calls.
   * 
   * @param progress
   *          progress monitor
   */
  protected boolean processChanByChan(IProgressMonitor progress) throws IOException {
    // Like processAllChansTogether, but each selected channel of a range is processed separately
    // through processSelectionOneChan, with its own startProcessing/stopProcessing pair.
    Debug.info("Applying effect {0}", effect2string(effectInstance));
    progress.setText("Applying \"{0}\" to the selection...", effect.getName());
    SelectionProcessContext context = new SelectionProcessContext();
    // process each selected range
    AudioFile file = session.getCurrentFile();
    context.audio = file.getData();
    SelectionInfo sInfo = file.getSelection();
    context.total = sInfo.getLength();
    context.done = 0;
    List<ISelection> processed = new ArrayList<ISelection>();
    BitSet processedChanSet = new BitSet();
    Platform.lowerPriority();
    try {
      progress.reset();
      // Net length change of earlier ranges. Since ranges are sorted, if the first 1000-frame
      // range becomes 1500 frames, the next range selected at 3000 is processed from 3500.
      long cumulatedShift = 0;
      for (ISelection selection : sInfo.getSortedSelections()) {
        if (!(selection instanceof TimeRangeSelection)) continue; // skip since
        // not
        // supported
        TimeRangeSelection trSel = (TimeRangeSelection) selection;
        context.start = trSel.getStartPosition() + cumulatedShift;
        context.length = trSel.getStopPosition() - trSel.getStartPosition();
        context.allChanSet = trSel.getChannels();
        // Zero-based index of the channel within the current range, available to the hook.
        context.chanNum = 0;
        processedChanSet = new BitSet();
        // Walks the set channel bits in ascending order; nextSetBit returns -1 after the last one.
        int chan = context.allChanSet.nextSetBit(0);
        while (chan >= 0) {
          // A fresh single-bit set each time, so the hook sees exactly one channel.
          context.curChanSet = new BitSet();
          context.curChanSet.set(chan);
          context.nbChannels = 1;
          // Reset for every channel, so after the loop it holds the last channel's end.
          context.processedStop = context.start;
          processedChanSet.set(chan);
          // process each channel
          curSelection = trSel;
          effectInstance.startProcessing(this);
          long additionalFrames = effectInstance.getAdditionalInputFrames();
          try {
            processSelectionOneChan(context, progress);
          }
          finally {
            effectInstance.stopProcessing();
          }
          // Counted per channel, so a 1000-frame range on two channels adds at least 2000.
          context.done += context.length + additionalFrames;
          context.chanNum++;
          chan = context.allChanSet.nextSetBit(chan + 1);
        }
        // The recorded range and the shift below both use the last channel's processedStop.
        TimeRangeSelection curProcessed = new TimeRangeSelection(sInfo, context.start, context.processedStop, processedChanSet);
        processed.add(curProcessed);
        curSelection = null;
        // update the shift caused by varying lengths
        cumulatedShift += context.processedStop - context.start - context.length;
      }
      context.audio.commit();
      if (changesSelection()) {
        file.getSelection().clear();
        file.getSelection().addSelections(processed);
      }
      super.logActionSuccessful(file, effect.getName());
      return false;
    }
    catch (OperationAbortedException ex) {
      if (ex.isCancel()) {
        context.audio.rollback(progress);
        super.logActionWarning(file, effect.getName(), "cancelled");
        return false;
      }
      else {
        context.audio.commit();
        if (context.processedStop > context.start) {
          TimeRangeSelection curProcessed = new TimeRangeSelection(sInfo, context.start, context.processedStop,
                  processedChanSet);
          processed.add(curProcessed);
        }
        file.getSelection().clear();
        file.getSelection().addSelections(processed);
        super.logActionWarning(file, effect.getName(), "stopped");
        return false;
      }
    }
    catch (Exception ex) {
      Debug.error(ex);
      context.audio.rollback(progress);
      return false;
    }
    finally {
      curSelection = null;
      effectInstance.unload();
      effectInstance = null;
      Platform.normalPriority();
      file.getSelection().cleanup();
      file.getView().ensureCoherent();
    }
  }

  /**
   * Default throws; a subclass that calls processChanByChan must override this hook.
   */
  protected void processSelectionOneChan(SelectionProcessContext context, IProgressMonitor progress) throws IOException,
          OperationAbortedException {
    throw new AbstractMethodError();
  }

  /**
   * Builds a log string such as "Name[A=1,B=2]" from each parameter's display name and value.
   */
  private String effect2string(IEffect effect) {
    StringBuilder result = new StringBuilder();
    result.append(effect.getName());
    result.append("[");
    boolean isFirst = true;
    for (IParameter param : effect.getParameters()) {
      if (!isFirst) result.append(",");
      isFirst = false;
      result.append(param.getDisplayName());
      result.append("=");
      // The cast makes append use its Object overload for any value type.
      result.append((Object) param.getValue(this));
    }
    result.append("]");
    return result.toString();
  }

  @Override
  public int getNumberOfChannels() {
    if (this.curSelection == null) return -1;
    return this.curSelection.getChannels().cardinality();
  }

  @Override
  public float getSampleRate() {
    // NaN when no file is current.
    if (this.currentFile == null) return Float.NaN;
    return this.currentFile.getSampleRate();
  }

  @Override
  public int getQuantization() {
    // Always reports 24, whatever the file's own format.
    return 24;
  }

  /**
   * Set by negociateFixedChunkLength, or lazily by getProcessingChunkLength.
   */
  protected transient int chunkLength;

  @Override
  public final int getMaxChunkLength(int pluginOptimalChunkLength) {
    // Accepts the plugin's optimum only within the host's min..max block sizes; say with limits
    // 256..65536, 1024 is kept while 100 becomes the host's default block size.
    if (pluginOptimalChunkLength >= CacheSizes.getAudioProcessingMinBlockSize()
            && pluginOptimalChunkLength <= CacheSizes.getAudioProcessingMaxBlockSize()) {
      return pluginOptimalChunkLength;
    }
    else {
      return CacheSizes.getAudioProcessBlockSize();
    }
  }

  @Override
  public final int getHostPreferredChunkLength() {
    return CacheSizes.getAudioProcessBlockSize();
  }

  @Override
  public final int negociateFixedChunkLength(int pluginOptimalChunkLength) {
    // Same rule as getMaxChunkLength, but the result is also stored for getProcessingChunkLength.
    if (pluginOptimalChunkLength >= CacheSizes.getAudioProcessingMinBlockSize()
            && pluginOptimalChunkLength <= CacheSizes.getAudioProcessingMaxBlockSize()) {
      this.chunkLength = pluginOptimalChunkLength;
    }
    else {
      this.chunkLength = CacheSizes.getAudioProcessBlockSize();
    }
    return this.chunkLength;
  }

  /**
   * @return the max chunk length for processing.
   */
  final protected int getProcessingChunkLength() {
    // A value of zero or less means no negotiation has happened yet, so the host default is stored
    // and used.
    if (this.chunkLength <= 0) {
      this.chunkLength = CacheSizes.getAudioProcessBlockSize();
    }
    return this.chunkLength;
  }

  @Override
  public long getLength() {
    if (this.curSelection == null) return -1;
    // Span from the bounding start to the bounding stop of the range being processed, or -1
    // outside processing.
    return this.curSelection.getBoundingStopPosition() - this.curSelection.getBoundingStartPosition();
  }
}
