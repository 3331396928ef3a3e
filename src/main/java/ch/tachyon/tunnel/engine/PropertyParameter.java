/*
 * Exposes one plugin property described by a MemberInfo as a host parameter. Every metadata query
 * (name, order, description, unit, range, scale, transform) goes through getAnnotation, which
 * prefers a real annotation on the reader method and otherwise builds one from properties keyed by
 * the prefix plus the annotation's simple name. getValue and setValue apply the transform to
 * numeric values, using a fresh ProcessingInfoBridge around the host info. They then delegate to
 * getInternalValue and setInternalValue, which call the reader or writer by reflection;
 * setInternalValue checks the range and the value's class before writing.
 */
package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.engine.utils.DoubleConverter;
import ch.tachyon.tunnel.engine.utils.DynamicAnnotationHandler;
import ch.tachyon.tunnel.engine.utils.PropertiesAnnotationHandler;
import ch.tachyon.tunnel.engine.utils.bean.MemberInfo;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.param.IParameterTransform;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.plugin.param.Transform;
import ch.tachyon.tunnel.plugin.param.Unit;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Implementation of {@link IParameter} built from a {@link MemberInfo}. The actual
 * operations are performed by reflection calls on the real plugin object. Annotations
 * can also be supplied through properties.
 * 
 * @param <P> the plugin type
 */
public class PropertyParameter<P extends IPlugin> implements IParameter
{
  private final P plugin;

  private final Properties properties;

  private final String propertyPrefix;

  private final Method reader;

  private final Method writer;

  private final Class<?> type;

  private final String javaName;

  private final String displayName;

  private final int order;

  public PropertyParameter(P plugin,
                           MemberInfo property,
                           Properties properties,
                           String propertyPrefix)
  {
    this.plugin = plugin;
    this.reader = property.getReader();
    this.writer = property.getWriter();
    this.type = property.getType();
    this.properties = properties;
    this.propertyPrefix = propertyPrefix;

    String propName = property.getName();
    javaName = propName;
    // getAnnotation reads only reader, properties and propertyPrefix, so those fields must be
    // assigned above before displayName and order are computed here.
    Name nameAnno = getAnnotation(Name.class);
    if (nameAnno != null)
    {
      displayName = nameAnno.value();
    }
    else
    {
      // Without @Name the first letter is upper-cased before conversion, so "gain" is passed to
      // convertName as "Gain".
      displayName = PluginToHostWrapper.convertName(propName.substring(0, 1).toUpperCase()
                                                    + propName.substring(1));
    }
    Order orderAnno = getAnnotation(Order.class);
    if (orderAnno != null)
    {
      order = orderAnno.value();
    }
    else
    {
      // Without @Order every parameter gets order 0.
      order = 0;
    }
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public String getName()
  {
    return javaName;
  }

  public int getOrder()
  {
    return order;
  }

  public Class<?> getType()
  {
    return type;
  }
  
  public String getDescription()
  {
    Description description = getAnnotation(Description.class);
    if (description != null)
    {
      return description.value();
    }
    else
    {
      return null;
    }
  }

  public String getUnit()
  {
    Unit unit = getAnnotation(Unit.class);
    if (unit != null)
    {
      return unit.value();
    }
    else
    {
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  public IParameterTransform getTransform()
  {
    // A new transform instance is created on each call, so each getValue or setValue builds one.
    // The class needs an accessible no-argument constructor; otherwise the reflection failure is
    // rethrown as a RuntimeException naming the parameter and the plugin.
    Transform transformAnno = getAnnotation(Transform.class);
    if (transformAnno != null)
    {
      try
      {
        return (IParameterTransform) transformAnno.value().newInstance();
      }
      catch (InstantiationException ex)
      {
        throw new RuntimeException("Cannot instanciate " + transformAnno.value()
                                    + " specified by the @" + Transform.class.getSimpleName()
                                    + " annotation on parameter \"" + displayName + "\" of the plugin \""
                                    + plugin.getClass().getName() + "\"", ex);
      }
      catch (IllegalAccessException ex)
      {
        throw new RuntimeException("Cannot instanciate " + transformAnno.value()
                                    + " specified by the @" + Transform.class.getSimpleName()
                                    + " annotation on parameter \"" + displayName + "\" of the plugin \""
                                    + plugin.getClass().getName() + "\"", ex);
      }
    }
    else
    {
      // Without @Transform, values pass through the identity transform.
      return IdentityTransform.getInstance();
    }
  }

  public Range getRange()
  {
    // Returns null when neither the reader nor the properties supply a Range; setInternalValue
    // then skips its range check.
    return getAnnotation(Range.class);
  }

  public ScaleType getScaleType()
  {
    Scale scale = getAnnotation(Scale.class);
    if (scale != null)
    {
      return scale.value();
    }
    else
    {
      // Without @Scale the parameter is treated as linear.
      return ScaleType.LINEAR;
    }
  }

  @SuppressWarnings("unchecked")
  public <E extends Annotation> E getAnnotation(Class<E> annoType)
  {
    // Only the reader method's annotations are consulted, and a real annotation takes precedence
    // over any property-supplied one.
    E result = reader.getAnnotation(annoType);
    if (result != null)
    {
      return result;
    }
    else if (isAnnoPropertyPresent(annoType))
    {
      // With propertyPrefix "gain", a Range annotation is built from the keys under "gain.Range".
      return DynamicAnnotationHandler.newAnnotation(annoType,
                                                    new PropertiesAnnotationHandler(annoType,
                                                                                    properties,
                                                                                    propertyPrefix + "."
                                                                                    + annoType.getSimpleName()));
    }
    else
    {
      return null;
    }
  }

  private boolean isAnnoPropertyPresent(Class<?> annoType)
  {
    String prefix = propertyPrefix + "." + annoType.getSimpleName();
    for (Object key : properties.keySet())
    {
      String keyStr = String.valueOf(key);
      // A key matches when it equals the prefix or continues it with a dot. For prefix
      // "gain.Range", the keys "gain.Range" and "gain.Range.minValue" match, but "gain.RangeMax"
      // does not. All keys are scanned on every lookup.
      if (keyStr.equals(prefix) || keyStr.startsWith(prefix + "."))
      {
        return true;
      }
    }
    return false;
  }

  public Object getValue(IProcessingInfo info)
  {
    // Only Number values are transformed; other values, including a null from a failed read, are
    // returned unchanged.
    Object value = this.getInternalValue();
    if (value instanceof Number)
    {
      value = getTransform().transform((Number) value,
                                       new ProcessingInfoBridge(info));
    }
    return value;
  }

  public void setValue(Object value, IProcessingInfo info)
  {
    if (value instanceof Number)
    {
      // untransform converts the host value back to the plugin's scale before it is written,
      // mirroring getValue.
      value = getTransform().untransform((Number) value,
                                         new ProcessingInfoBridge(info));
    }
    setInternalValue(value);
  }

  /**
   * Returns the raw value read by a reflection call on the plugin, without applying the
   * transform used by {@link #getValue(IProcessingInfo)}.
   */
  public Object getInternalValue()
  {
    try
    {
      // Reflection failures are printed and yield null, so a null result may mean either a failed
      // read or a null property.
      return reader.invoke(plugin);
    }
    catch (IllegalArgumentException ex)
    {
      ex.printStackTrace();
      return null;
    }
    catch (IllegalAccessException ex)
    {
      ex.printStackTrace();
      return null;
    }
    catch (InvocationTargetException ex)
    {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Writes the raw value by a reflection call on the plugin, without applying the
   * transform used by {@link #setValue(Object, IProcessingInfo)}.
   * 
   * @throws IllegalArgumentException
   *           if the parameter has a {@link Range} annotation and that the new value is
   *           out of the associated range.
   */
  public void setInternalValue(Object value)
  {
    // The range check runs on a double conversion of the value before any type check, and both
    // bounds are inclusive: with range [0, 1], 1.0 is accepted and 1.01 throws.
    Range range = getRange();
    if (range != null)
    {
      double newVal = DoubleConverter.toDouble(value, type);
      if (newVal < range.minValue() || newVal > range.maxValue())
      {
        throw new IllegalArgumentException("Value out of range for parameter \""
                                           + getDisplayName()
                                           + "\": " + value + "; " + "range: ["
                                           + DoubleConverter.fromDouble(range.minValue(), type)
                                           + " - "
                                           + DoubleConverter.fromDouble(range.maxValue(), type)
                                           + "]");
      }
    }

    Class<?> valueClass = value.getClass();
    // Primitive types skip this check, because a boxed value's class is never assignable to a
    // primitive class; for them, mismatches surface as the writer's IllegalArgumentException
    // below.
    if (!type.isAssignableFrom(valueClass) && !type.isPrimitive())
    {
      // Equal class names that are still not assignable mean the two classes were loaded by
      // different class loaders.
      if (type.getName().equals(valueClass.getName()))
      {
        throw new ClassCastException("ClassLoader mismatch: the value loaded with ClassLoader \""
                                     + valueClass.getClassLoader()
                                     + "\" cannot be assigned to the plugin loaded with ClassLoader \""
                                     + type.getClassLoader() + "\"");
      }
      else
      {
        throw new ClassCastException(valueClass + " is not assignable to " + type);
      }
    }

    try
    {
      writer.invoke(plugin, value);
    }
    catch (IllegalArgumentException ex)
    {
      // For primitive types a rejected argument is reported as a ClassCastException; for other
      // types it is only printed, since assignability was already checked above.
      if (type.isPrimitive())
      {
        throw new ClassCastException(value.getClass() + " is not assignable to "
                                     + type);
      }
      else
      {
        ex.printStackTrace();
      }
    }
    catch (IllegalAccessException ex)
    {
      // Other reflection failures are printed and not propagated. Exceptions thrown by the setter
      // are propagated.
      ex.printStackTrace();
    }
    catch (InvocationTargetException ex)
    {
      // Exceptions thrown by the setter are unwrapped: runtime exceptions are rethrown as they
      // are, and checked ones are wrapped in a RuntimeException.
      if (ex.getCause() instanceof RuntimeException)
      {
        throw (RuntimeException) ex.getCause();
      }
      throw new RuntimeException(ex.getCause());
    }
  }

  @Override
  public String toString()
  {
    // For a plugin class Echo and a property "delay", this gives "Echo#delay".
    return plugin.getClass().getSimpleName() + "#" + getName();
  }
}
