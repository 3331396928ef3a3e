package ch.tachyon.tunnel.plugin.opt.spec;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin class with a parameter evolving over time.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface OverTime {

    /**
     * Name of the parameter concerned
     */
    String parameterName();

    /**
     * Minimum value of the parameter
     */
    double minValue();
}
