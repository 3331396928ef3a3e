package ch.tachyon.tunnel.plugin.param;

import java.lang.annotation.Annotation;

/**
 * A parameter that a plugin lists itself (see
 * {@link ch.tachyon.tunnel.plugin.opt.IDynamicMetaData}), with the annotations a getter would
 * carry.
 *
 * @param <P> the plugin type
 */
public interface ParameterInfo<P> {

    String getJavaName();

    String getDisplayName();

    /**
     * @return the parameter's annotation of that type (Range, Unit, Transform...), or null
     */
    <E extends Annotation> E getAnnotation(Class<E> annoType);

    Class<?> getType();

    Object getValue(P plugin);

    void setValue(P plugin, Object value);
}
