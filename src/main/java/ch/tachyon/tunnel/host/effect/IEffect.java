package ch.tachyon.tunnel.host.effect;

import ch.tachyon.tunnel.common.ParameterDefinition;
import ch.tachyon.tunnel.host.IProcessingInfo;

import java.io.Reader;
import java.lang.annotation.Annotation;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * An effect as seen by the host. Call order: load, then any number of startProcessing /
 * stopProcessing pairs with the processing calls of the sub-interface in between, then unload.
 */
public interface IEffect {

    String getName();

    String getClassName();

    /** The host interface through which this effect is used. */
    Class<? extends IEffect> getInterface();

    String getCategory();

    List<IParameter> getParameters();

    String getDescription();

    Reader getDocumentation();

    /** An annotation of the plugin class, or {@code null}. */
    <E extends Annotation> E getAnnotation(Class<E> annoType);

    void load(IProcessingInfo info);

    JPanel createControlPanel();

    void showGui(JFrame parent, IGuiListener listener);

    void hideGui();

    <E, T> void setParameterValue(ParameterDefinition<E, T> parameter, T value);

    <E, T> T getParameterValue(ParameterDefinition<E, T> parameter);

    void setParameterValue(String name, Object value);

    Object getParameterValue(String name);

    /** The chunk length the plugin requires, or -1 if it has none. */
    int getPreferredChunkLength();

    void startProcessing(IProcessingInfo info);

    /** The number of input frames the effect needs beyond the processed range. */
    long getAdditionalInputFrames();

    boolean requiresSamplesBeforeOrAfter();

    long getRequiredSamplesBefore();

    long getRequiredSamplesAfter();

    /** The ratio of the output length to the input length. */
    float getTimeChange();

    /** The number of frames processed since startProcessing. */
    long getProcessedFrames();

    void stopProcessing();

    void unload();
}
