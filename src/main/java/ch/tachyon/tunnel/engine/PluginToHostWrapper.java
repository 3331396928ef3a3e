/*
 * Adapts a plugin object to the host's IEffect contract. Metadata (name, category, description,
 * documentation) comes from annotations on the base target's class, and parameters come either
 * from the plugin's own IDynamicMetaData list or from bean members found on its class. The
 * lifecycle is load, then any number of startProcessing/beginProcessing/stopProcessing runs, then
 * unload; the loaded and started flags enforce this order. The hostInfo, pluginInfo and storage
 * fields are shared state, and the bridge is rebuilt whenever a different IProcessingInfo object
 * arrives. Subclasses drive the actual audio calls through the protected helpers for chunk sizing,
 * input history, sanity checks and frame counting.
 */
package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.common.ParameterDefinition;
import ch.tachyon.tunnel.engine.bridges.mthread.IProcessedFramesMonitor;
import ch.tachyon.tunnel.engine.bridges.mthread.MtBase;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionHandler;
import ch.tachyon.tunnel.engine.gui.EffectControlPanel;
import ch.tachyon.tunnel.engine.gui.EffectDialog;
import ch.tachyon.tunnel.engine.storage.PluginStorage;
import ch.tachyon.tunnel.engine.utils.AnnotationUtils;
import ch.tachyon.tunnel.engine.utils.DoubleConverter;
import ch.tachyon.tunnel.engine.utils.bean.ClassInfo;
import ch.tachyon.tunnel.engine.utils.bean.MemberInfo;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IGuiListener;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.IDynamicMetaData;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Documentation;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.spec.IRequiredBeforeAfter;
import ch.tachyon.tunnel.plugin.opt.thread.DummyMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.plugin.param.ParameterInfo;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.utils.Debug;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Subclasses implement the public init by calling the protected init with their concrete
 * processing target and host interface.
 */
public abstract class PluginToHostWrapper<P extends IPlugin> implements IEffect {

    /**
     * Used when neither the plugin nor the host reports a positive preferred chunk length.
     */
    protected final static int DEFAULT_CHUNK_LENGTH = 2048;
    /**
     * Used when the host reports a negative maximum chunk length.
     */
    protected final static int DEFAULT_MAX_LENGTH = 8192;

    /**
     * Target for metadata, parameters, load/unload, latency and serial-section creation.
     */
    protected IPlugin baseTarget;
    /**
     * Target for start/stop/begin callbacks and for frame monitoring; it may be a different object
     * from baseTarget.
     */
    protected P processingTarget;

    /**
     * Passed into every ProcessingInfoBridge built by load, startProcessing and beginProcessing.
     */
    private IMtContext mtContext;
    private Class<? extends IEffect> hostInterface;
    private Properties properties;
    /**
     * Built lazily by getParameters() and then reused for the wrapper's whole lifetime.
     */
    private List<IParameter> parameters;
    private EffectDialog dialog = null;

    /**
     * Plugin-side view of hostInfo; the two are always replaced together, so they never refer to
     * different host infos.
     */
    private ProcessingInfoBridge pluginInfo;
    private IProcessingInfo hostInfo;
    private PluginStorage storage;
    /**
     * Reset by startProcessing and set by beginProcessing, so beginIfWorth begins at most once per
     * run unless beginProcessing is called directly again.
     */
    private boolean hasBegun;

    private AtomicLong processedFrames = new AtomicLong();
    /**
     * False when the processing target keeps the counter itself, so that processed() does not
     * count frames twice.
     */
    private boolean handleMonitoring;

    private boolean loaded = false;
    private boolean started = false;

    /**
     * Ring buffer of copied input arrays, allocated only when a plugin with serial sections
     * requests input history; null otherwise.
     */
    private float[][] inputs;
    private float[][] wrappedInputs;
    /**
     * Next slot of inputs to overwrite; it wraps modulo inputs.length.
     */
    private int inputIndex;

    public abstract void init(IPlugin baseTarget, IPlugin processingTarget, IMtContext mtContext,
            Properties properties);

    protected void init(IPlugin baseTarget, P processingTarget,
            Class<?> hostInterface, IMtContext mtContext,
            Properties properties) {
        this.baseTarget = baseTarget;
        this.processingTarget = processingTarget;
        // Unchecked cast; the caller must pass an IEffect subtype.
        this.hostInterface = (Class<? extends IEffect>) hostInterface;
        this.mtContext = mtContext;
        this.properties = properties;
    }

    public IPlugin getBaseTarget() {
        return baseTarget;
    }

    public P getProcessingTarget() {
        return processingTarget;
    }

    public String getName() {
        Name nameAnno = getAnnotation(Name.class);
        if (nameAnno != null) {
            return nameAnno.value();
        }
        // Return nicer version of class name
        return convertName(baseTarget.getClass().getSimpleName());
    }

    /**
     * Convert a plugin name into a more readable title.
     *
     * Capital letters are preceded by a space, except the first character
     * and a capital letter directly following one that got a space prefix.
     */
    static String convertName(String name) {
        // Trace of "MyEQFilter": M and y append with the flag false, E gets a space and sets the
        // flag, Q clears it without a space, and F gets a space again.
        StringBuilder result = new StringBuilder();
        // Starts true so the first character never gets a leading space.
        boolean upperCase = true;
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);

            if (Character.isUpperCase(ch) && !upperCase) {
                result.append(' ');
                upperCase = true;
            } else {
                upperCase = false;
            }

            result.append(ch);
        }
        return result.toString();
    }

    public String getClassName() {
        return baseTarget.getClass().getName();
    }

    public Class<? extends IEffect> getInterface() {
        return hostInterface;
    }

    public String getCategory() {
        Category categoryAnno = getAnnotation(Category.class);
        if (categoryAnno != null) {
            return categoryAnno.value();
        }
        return null;
    }

    public List<IParameter> getParameters() {
        // The list is bound to baseTarget, so parameter reads and writes act on that object and
        // not on processingTarget.
        if (parameters == null) {
            parameters = getParameters(baseTarget);
        }
        return parameters;
    }

    private List<IParameter> getParameters(IPlugin target) {
        List<IParameter> result = new ArrayList<IParameter>();
        // The dynamic path keeps the order of the plugin's own list and is not sorted.
        if (target instanceof IDynamicMetaData) {
            IDynamicMetaData specs = (IDynamicMetaData) target;
            List<ParameterInfo<IPlugin>> pInfos = specs.getParameters();
            for (ParameterInfo<IPlugin> pInfo : pInfos) {
                ParameterInfoParameter<IPlugin> param = new ParameterInfoParameter<IPlugin>(target, pInfo);
                result.add(param);
            }
        } else {
            ClassInfo info = new ClassInfo(target.getClass());
            // Each bean member becomes a parameter that can consult the wrapper's properties under
            // the member's name.
            for (MemberInfo property : info.getMembers()) {
                PropertyParameter<IPlugin> param =
                        new PropertyParameter<IPlugin>(target, property, properties, property.getName());
                result.add(param);
            }

            // Sort by order
            Collections.sort(result, new Comparator<IParameter>() {
                public int compare(IParameter o1, IParameter o2) {
                    PropertyParameter<?> p1 = (PropertyParameter<?>) o1;
                    PropertyParameter<?> p2 = (PropertyParameter<?>) o2;
                    return p1.getOrder() - p2.getOrder();
                }
            });
        }
        return result;
    }

    public String getDescription() {
        Description descrAnno = getAnnotation(Description.class);
        if (descrAnno != null) {
            return descrAnno.value();
        }
        return null;
    }

    public <E extends Annotation> E getAnnotation(Class<E> annoType) {
        // The properties are passed along so the lookup can take them into account, not only the
        // annotations present on the class.
        return AnnotationUtils.getAnnotation(baseTarget.getClass(), annoType, properties);
    }

    public Reader getDocumentation() {
        Documentation docAnno = getAnnotation(Documentation.class);
        if (docAnno != null) {
            // The resource path is resolved relative to the plugin class, as
            // Class.getResourceAsStream does; the caller owns and must close the returned reader.
            InputStream stream = baseTarget.getClass().getResourceAsStream(docAnno.value());
            try {
                return new InputStreamReader(stream, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                // Every Java platform must support UTF-8, so this exception is only rethrown
                // unchecked.
                throw new RuntimeException(ex);
            }
        } else {
            return null;
        }
    }

    // Effect lifetime

    public void load(IProcessingInfo info) {
        // A wrapper can be loaded only once until unload() resets the flag.
        if (loaded) {
            throw new IllegalStateException("load() has already be invoked.");
        }

        // Storage is created before the bridge because the bridge holds a reference to it.
        storage = new PluginStorage(baseTarget.getClass());
        hostInfo = info;
        pluginInfo = new ProcessingInfoBridge(info, storage, mtContext);

        // The plugin's load callback runs before the defaults are applied, so any value it sets
        // for a parameter with a default is overwritten afterwards.
        if (baseTarget instanceof ILoadUnload) {
            ILoadUnload nav = (ILoadUnload) baseTarget;
            nav.load(pluginInfo);
        }

        setParameterDefaults();
        
        loaded = true;
    }
    
    /**
     * When the plugin is loaded, it's parameters are initialized to their default value, if they have one.
     */
    private void setParameterDefaults() {
        // A parameter gets a default only when it has a Range whose default is not NaN; NaN means
        // no default. The double is converted to the parameter's own type, and it is set with
        // setInternalValue, which takes no host info.
        for (IParameter parameter : getParameters()) {
            Range range = parameter.getRange();
            if (range != null) {
                Class<?> type = parameter.getType();
                double defValue = range.defaultValue();
                if (!Double.isNaN(defValue)) {
                    parameter.setInternalValue(DoubleConverter.fromDouble(defValue, type));
                }
            }
        }
    }

    public JPanel createControlPanel() {
        // These state checks are assertions, so they have effect only when assertions are enabled.
        checkLoaded();
        checkStarted(false);

        return new EffectControlPanel(this, hostInfo);
    }

    public void showGui(JFrame parent, IGuiListener listener) {
        checkLoaded();
        checkStarted(false);

        // The reference is kept so hideGui can close this dialog; calling showGui again replaces
        // the reference without closing the earlier dialog.
        dialog = new EffectDialog(parent, this, hostInfo, listener);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    public void hideGui() {
        checkLoaded();
        checkStarted(false);

        if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
            dialog = null;
        }
    }

    // Data

    public <E, T> void setParameterValue(ParameterDefinition<E, T> parameter, T value) {
        checkLoaded();
        setParameterValue(parameter.getName(), value);
    }

    public <E, T> T getParameterValue(ParameterDefinition<E, T> parameter) {
        checkLoaded();
        // Unchecked cast; the stored value must actually be of type T.
        return (T) getParameterValue(parameter.getName());
    }

    public void setParameterValue(String name, Object value) {
        checkLoaded();
        // Linear search on the lazily built list; the first parameter whose name matches wins, and
        // an unknown name throws.
        for (IParameter param : getParameters()) {
            if (param.getName().equals(name)) {
                param.setValue(value, hostInfo);
                return;
            }
        }

        throw new IllegalArgumentException("Unknown parameter \"" + name + "\"");
    }

    public Object getParameterValue(String name) {
        checkLoaded();
        for (IParameter param : getParameters()) {
            if (param.getName().equals(name)) {
                return param.getValue(hostInfo);
            }
        }

        throw new IllegalArgumentException("Unknown parameter \"" + name + "\"");
    }

    // Chunking

    public int getPreferredChunkLength() {
        // Returns the plugin's fixed length converted through pluginInfo.adaptPluginLength, or -1
        // when the plugin does not ask for a fixed length.
        checkStarted(true);

        if (baseTarget instanceof IFixedChunkLength) {
            IFixedChunkLength fc = (IFixedChunkLength) baseTarget;
            return pluginInfo.adaptPluginLength(fc.getFixedChunkLength());
        } else {
            return -1;
        }
    }

    protected int getActualMaxChunkLength(IProcessingInfo info) {
        // The host computes the maximum from the actual chunk length; a negative answer falls back
        // to 8192.
        int result = info.getMaxChunkLength(getActualChunkLength());
        if (result < 0) {
            result = DEFAULT_MAX_LENGTH;
        }
        return result;
    }

    protected int getActualChunkLength() {
        // Fallback chain example: the plugin reports -1 and the host reports 0, so the result is
        // 2048.
        int result = getPreferredChunkLength();
        if (result <= 0) {
            result = hostInfo.getHostPreferredChunkLength();
        }
        if (result <= 0) {
            result = DEFAULT_CHUNK_LENGTH;
        }
        return result;
    }

    // Processing
    private void checkStarted(boolean value) {
        // Called with true for methods valid only during a run and with false for GUI methods that
        // must not run during one.
        if (value) {
            assert started : "This method can only be invoked bewteen startProcessing() and stopProcessing()";
        } else {
            assert !started : "This method cannot be invoked bewteen startProcessing() and stopProcessing()";
        }
    }

    private void checkLoaded() {
        assert loaded : "This method can only be invoked between load() and unload()";
    }

    public void startProcessing(final IProcessingInfo info) {
        if (!loaded) {
            throw new IllegalStateException("This plugin has not been loaded(). Please call load() first!");
        }

        // Unlike the assertion checks, these violations always throw.
        if (started) {
            throw new IllegalStateException("This plugin has already been started. "
                    + "You may want to call stopProcessing() first to restart it");
        }

        // The host info is compared by identity; a new info object gets a fresh bridge that reuses
        // the same storage.
        if (info != hostInfo) {
            hostInfo = info;
            pluginInfo = new ProcessingInfoBridge(info, storage, mtContext);
        }

        // Per-run channel storage, destroyed again in stopProcessing.
        storage.createChannelStorage();

        if (processingTarget instanceof IStartStop) {
            IStartStop nav = (IStartStop) processingTarget;
            nav.startProcessing(pluginInfo);
        }

        // When the processing target does not handle serial sections itself, a plugin that has
        // them gets dummy sections and a dummy context so its serial-section code still runs.
        if (!(processingTarget instanceof ISerialSectionHandler)) {
            if (baseTarget instanceof IHasSerialSections) {
                MultiThreading mtAnno = baseTarget.getClass().getAnnotation(MultiThreading.class);
                // The warning is emitted only with assertions enabled, only when the annotation is
                // missing, and only when the interface is declared directly on the plugin class,
                // since getInterfaces lists no inherited ones.
                if (mtAnno == null && getClass().desiredAssertionStatus()) {
                    boolean hasIt = false;
                    for (Class<?> intf : baseTarget.getClass().getInterfaces()) {
                        if (intf.equals(IHasSerialSections.class)) {
                            hasIt = true;
                            break;
                        }
                    }
                    if (hasIt) {
                        Debug.warn("Plugin "
                                + baseTarget.getClass()
                                + " implements IHasSerialSection, but lacks the @MultiThreading annotation.\n"
                                + "The engine will supply dummy ISerialSection implementations to make it work. "
                                + "However, you way want to check if this makes sense.");
                    }
                }

                // This local dummy context shadows the field and is what the factory hands out.
                final IMtContext mtContext = new DummyMtContext();

                ((IHasSerialSections) baseTarget).createSerialSections(new ISerialSectionFactory() {
                    public void ensureMinInputHistorySize(int value) {
                        // History slots are counted per channel; for example, 2 frames of history
                        // with 2 channels give 4 slots. The info argument is used here, not
                        // hostInfo.
                        inputs = new float[value * info.getNumberOfChannels()][];
                        inputIndex = 0;
                    }

                    public ISerialSection createSerialSection(String name, Object arg) {
                        ISerialSection section = new DummySerialSection(name, arg);
                        return section;
                    }

                    public ch.tachyon.tunnel.plugin.IProcessingInfo getProcessingInfo() {
                        return pluginInfo;
                    }

                    public IMtContext getMtContext() {
                        return mtContext;
                    }
                });
            }
        }

        // Per-run state: begin is needed again and the frame counter restarts at zero.
        hasBegun = false;
        processedFrames.set(0);
        handleMonitoring = true;
        // A self-monitoring processing target receives the shared counter and updates it itself,
        // so processed() stops adding.
        if (processingTarget instanceof IProcessedFramesMonitor) {
            ((IProcessedFramesMonitor) processingTarget).setCounter(processedFrames);
            handleMonitoring = false;
        }

        started = true;
    }

    public boolean isParallelized() {
        // Only an MtBase processing target can report parallel execution; any other target counts
        // as not parallelized.
        if (processingTarget instanceof MtBase) {
            MtBase base = (MtBase) processingTarget;
            return base.isParallelized();
        }
        
        return false;
    }

    protected int getLatency(IoDirection ioDirection) {
        checkStarted(true);

        // Plugins without ILatency report zero latency in both directions.
        if (baseTarget instanceof ILatency) {
            ILatency la = (ILatency) baseTarget;
            return la.getLatency(ioDirection);
        }
        return 0;
    }

    public long getAdditionalInputFrames() {
        checkStarted(true);
        return getLatency(IoDirection.INPUT);
    }

    public boolean requiresSamplesBeforeOrAfter() {
        return baseTarget instanceof IRequiredBeforeAfter;
    }

    public long getRequiredSamplesBefore() {
        checkStarted(true);

        if (baseTarget instanceof IRequiredBeforeAfter) {
            IRequiredBeforeAfter before = (IRequiredBeforeAfter) baseTarget;
            // Each query passes the current plugin-side info, so the answer can depend on the
            // current run's settings.
            return before.getRequiredSamplesBefore(pluginInfo);
        }
        return 0;
    }

    public long getRequiredSamplesAfter() {
        checkStarted(true);

        if (baseTarget instanceof IRequiredBeforeAfter) {
            IRequiredBeforeAfter after = (IRequiredBeforeAfter) baseTarget;
            return after.getRequiredSamplesAfter(pluginInfo);
        }
        return 0;
    }

    public float getTimeChange() {
        checkStarted(true);

        // Ratio of output latency to input latency; for example, 100 in and 50 out give 0.5, and
        // an input latency of 0 gives 1 to avoid dividing by zero.
        int latencyIn = getLatency(IoDirection.INPUT);
        int latencyOut = getLatency(IoDirection.OUTPUT);
        if (latencyIn == 0) {
            return 1f;
        }

        return (float) latencyOut / latencyIn;
    }

    public void beginProcessing(IProcessingInfo info) {
        checkStarted(true);

        // Same identity check as in startProcessing, so begin can switch to a new host info in the
        // middle of a run.
        if (info != hostInfo) {
            hostInfo = info;
            pluginInfo = new ProcessingInfoBridge(info, storage, mtContext);
        }

        if (processingTarget instanceof IBeginProcessing) {
            IBeginProcessing nav = (IBeginProcessing) processingTarget;
            nav.beginProcessing(pluginInfo);
        }
        hasBegun = true;
    }

    protected void beginIfWorth() {
        // Lets subclasses begin lazily with the current host info when the host never called
        // beginProcessing.
        if (!hasBegun) {
            beginProcessing(hostInfo);
        }
    }

    /**
     * When history is active, the input is copied into the current ring slot and the copy is
     * returned, so arrays handed out earlier keep their content until their slot comes round
     * again. A slot is reallocated only when the length changes. With 4 slots the index runs 0, 1,
     * 2, 3, 0.
     */
    protected float[] wrapInput(float[] input) {
        if (inputs != null) {
            if (inputs[inputIndex] == null || inputs[inputIndex].length != input.length) {
                inputs[inputIndex] = new float[input.length];
            }
            System.arraycopy(input, 0, inputs[inputIndex], 0, input.length);
            input = inputs[inputIndex];
            inputIndex = ((inputIndex + 1) % inputs.length);
        }
        return input;
    }

    protected float[][] wrapInput(float[][] input) {
        if (inputs == null) {
            return input;
        } else {
            // The outer array is reused across calls, so its contents are overwritten on the next
            // call.
            if (wrappedInputs == null || wrappedInputs.length != input.length) {
                wrappedInputs = new float[input.length][];
            }

            for (int c = 0; c < input.length; c++) {
                wrappedInputs[c] = wrapInput(input[c]);
            }

            return wrappedInputs;
        }
    }

    protected boolean isSane(float[][] data, boolean in) {
        // All checks are assertions; with assertions disabled this overload always returns true.
        assert data.length > 0 : "Illegal zero-channel data. At least one channel is required";

        int nbFrames = 0;
        for (int chan = 0; chan < data.length; chan++) {
            if (chan == 0) {
                nbFrames = data[chan].length;
            } else {
                assert (nbFrames == data[chan].length) : "Illegal data: number of samples does not match in all "
                        + "channels";
            }
            assert (isSane(data[chan], in));
        }
        return true;
    }

    protected boolean isSane(float[] data, boolean in) {
        // Stops at the first infinite or NaN sample, and returns false for it even when assertions
        // are disabled.
        for (float v : data) {
            if (Float.isInfinite(v) || Float.isNaN(v)) {
                if (in) {
                    assert (false) :
                            "Infinite or NaN value supplied by the host";
                } else {
                    assert (false) :
                            "Infinite or NaN value produced by the plugin";
                }
                return false;
            }
        }
        return true;
    }

    protected void unwrapInput(float[] wrapped, float[] initial) {
        // Copies the plugin's output back into the caller's array only when wrapInput substituted
        // a ring-buffer copy; wrapped.length elements are copied.
        if (wrapped != initial) {
            System.arraycopy(wrapped, 0, initial, 0, wrapped.length);
        }
    }

    protected void processed(long nbFrames) {
        // Counts frames only when the processing target does not keep the counter itself.
        if (handleMonitoring) {
            processedFrames.addAndGet(nbFrames);
        }
    }

    public long getProcessedFrames() {
        return processedFrames.get();
    }

    public void stopProcessing() {
        if (!started) {
            throw new IllegalStateException("stopProcessing() invoked without a matching call to startProcessing()");
        }

        // The plugin's stop callback runs before the input history and channel storage are
        // released.
        if (processingTarget instanceof IStartStop) {
            IStartStop nav = (IStartStop) processingTarget;
            nav.stopProcessing();
        }

        // Dropping the history makes wrapInput pass inputs through unchanged until a later run
        // requests history again.
        inputs = null;
        wrappedInputs = null;
        storage.destroyChannelStorage();

        started = false;
    }

    // Lifetime : unload
    public void unload() {
        // Only the loaded flag is checked, so unload can be reached while a run is still started.
        if (!loaded) {
            throw new IllegalStateException("unload() invoked without a matching load() call");
        }

        if (baseTarget instanceof ILoadUnload) {
            ILoadUnload nav = (ILoadUnload) baseTarget;
            nav.unload();
        }

        // Cleared so that a later load() builds a new storage and a new bridge.
        hostInfo = null;
        pluginInfo = null;
        storage = null;

        loaded = false;
    }

    // Helpers
    protected IProcessingInfo getHostInfo() {
        return hostInfo;
    }

    protected ch.tachyon.tunnel.plugin.IProcessingInfo getPluginInfo() {
        return pluginInfo;
    }

    protected boolean needsRebuffering() {
        return needsRebuffering(true);
    }

    protected boolean needsRebuffering(boolean latencyCorrection) {
        // Any latency in either direction forces rebuffering when latency correction is requested.
        if (latencyCorrection && (getLatency(IoDirection.INPUT) > 0 || getLatency(IoDirection.OUTPUT) > 0)) {
            return true;
        }

        int pluginChunkSize = getPreferredChunkLength();
        // Without a fixed plugin chunk length, only the latency check applies.
        if (pluginChunkSize <= 0) {
            return false;
        }
        // Rebuffering is needed when the host cannot agree to the plugin's length; for example,
        // the plugin asks for 512 and the host negotiates 1024.
        if (pluginChunkSize != hostInfo.negociateFixedChunkLength(pluginChunkSize)) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        // Calls getName(), so annotation lookup and name conversion run every time this string is
        // built.
        return "IEffect Wrapper [" + "name=" + getName()
                + ",class=" + baseTarget.getClass().getName()
                + "," + "interface=" + hostInterface.getSimpleName() + "]";
    }
}
