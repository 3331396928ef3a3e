package ch.tachyon.tunnel.plugin.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a parameter's getter: the values it accepts, bounds included, as the plugin stores them
 * (before any {@link Transform}). For an enum, the bounds are indexes of its constants.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Range {

    double minValue();

    double maxValue();

    /**
     * @return the value set when the plugin is loaded; NaN for none
     */
    double defaultValue() default Double.NaN;
}
