package ch.tachyon.tunnel.host.effect;

import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.plugin.param.IParameterTransform;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.ScaleType;

import java.lang.annotation.Annotation;

/**
 * A parameter of an effect as seen by the host. The internal value is the one the plugin holds;
 * the value is the internal value passed through the parameter's transform.
 */
public interface IParameter {

    /** The Java name of the parameter, used to look it up. */
    String getName();

    String getDisplayName();

    String getDescription();

    String getUnit();

    IParameterTransform getTransform();

    /** The range of the internal value, or {@code null}. */
    Range getRange();

    ScaleType getScaleType();

    <E extends Annotation> E getAnnotation(Class<E> annoType);

    Class<?> getType();

    Object getValue(IProcessingInfo info);

    void setValue(Object value, IProcessingInfo info);

    Object getInternalValue();

    void setInternalValue(Object value);
}
