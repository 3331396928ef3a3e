/*
 * Adapts a plugin's ParameterInfo to the host-side parameter interface and binds it to one plugin
 * instance. Description, unit, range, scale and transform are read from annotations on the
 * ParameterInfo, with fallbacks when they are absent. Values flow two ways: getValue reads the raw
 * field and applies the transform to numbers, while setValue untransforms and then goes through
 * setInternalValue, which enforces the @Range bounds before writing.
 */
package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.engine.utils.DoubleConverter;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.param.IParameterTransform;
import ch.tachyon.tunnel.plugin.param.ParameterInfo;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.plugin.param.Transform;
import ch.tachyon.tunnel.plugin.param.Unit;

import java.lang.annotation.Annotation;

public class ParameterInfoParameter<P extends IPlugin> implements IParameter {

    private final P plugin;
    private final ParameterInfo<P> target;

    public ParameterInfoParameter(P plugin, ParameterInfo<P> target) {
        this.plugin = plugin;
        this.target = target;
    }

    @Override
    public String getName() {
        return target.getJavaName();
    }

    @Override
    public String getDisplayName() {
        return target.getDisplayName();
    }

    @Override
    public String getDescription() {
        // Returns null when the parameter carries no @Description; getUnit behaves the same way
        // with @Unit.
        Description description = target.getAnnotation(Description.class);
        if (description == null) {
            return null;
        } else {
            return description.value();
        }
    }

    @Override
    public String getUnit() {
        Unit unit = target.getAnnotation(Unit.class);
        if (unit == null) {
            return null;
        } else {
            return unit.value();
        }
    }

    @Override
    public IParameterTransform getTransform() {
        Transform transformAnno = target.getAnnotation(Transform.class);
        if (transformAnno != null) {
            try {
                // A fresh transform object is created by reflection on every call, so the class
                // named in @Transform needs an accessible no-argument constructor; both failure
                // cases are rethrown unchecked, naming the parameter and the plugin.
                return transformAnno.value().newInstance();
            } catch (InstantiationException ex) {
                throw new RuntimeException("Cannot instanciate "
                        + transformAnno.value() + " specified by the @Transform"
                        + " annotation on parameter \"" + this.getDisplayName()
                        + "\" of the plugin \"" + plugin.getClass().getName()
                        + "\"", ex);
            } catch (IllegalAccessException ex) {
                throw new RuntimeException("Cannot instanciate "
                        + transformAnno.value() + " specified by the @Transform"
                        + " annotation on parameter \"" + this.getDisplayName()
                        + "\" of the plugin \"" + plugin.getClass().getName()
                        + "\"", ex);
            }
        } else {
            return IdentityTransform.getInstance();
        }
    }

    @Override
    public Range getRange() {
        // Null means the parameter has no bounds, and setInternalValue then skips its range check.
        return target.getAnnotation(Range.class);
    }

    @Override
    public ScaleType getScaleType() {
        Scale scale = target.getAnnotation(Scale.class);
        if (scale != null) {
            return scale.value();
        } else {
            // Parameters without @Scale are treated as linear.
            return ScaleType.LINEAR;
        }
    }

    @Override
    public <E extends Annotation> E getAnnotation(Class<E> type) {
        return target.getAnnotation(type);
    }

    @Override
    public Class<?> getType() {
        return target.getType();
    }

    @Override
    public Object getValue(IProcessingInfo info) {
        Object value = getInternalValue();
        if (value instanceof Number) {
            // Only Number values pass through the transform; other types are returned as stored.
            // The host-side info is wrapped in a ProcessingInfoBridge because the transform
            // expects the plugin-side IProcessingInfo type.
            value = getTransform().transform((Number) value,
                    new ProcessingInfoBridge(info));
        }
        return value;
    }

    @Override
    public void setValue(Object value, IProcessingInfo info) {
        if (value instanceof Number) {
            // This is the inverse of getValue: the host-facing value is mapped back to internal
            // form before the range check, so the bounds apply to the untransformed value.
            value = getTransform().untransform((Number) value,
                    new ProcessingInfoBridge(info));
        }
        setInternalValue(value);
    }

    @Override
    public Object getInternalValue() {
        return target.getValue(plugin);
    }

    @Override
    public void setInternalValue(Object value) {
        Range range = getRange();
        if (range != null) {
            Class<?> type = getType();
            // The value is compared as a double and the bounds are inclusive: with @Range min 0
            // and max 1, a value of 1 is accepted while 1.5 throws. The message shows the bounds
            // converted back to the parameter's own type.
            double internalValue = DoubleConverter.toDouble(value, type);
            if (internalValue < range.minValue()
                    || internalValue > range.maxValue()) {
                throw new IllegalArgumentException("Value out of range: "
                        + value + "; " + "range: [" + DoubleConverter.fromDouble(range.minValue(), type) 
                        + " - " + DoubleConverter.fromDouble(range.maxValue(), type) + "]");
            }
        }
        target.setValue(plugin, value);
    }
}
