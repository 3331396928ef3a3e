package ch.tachyon.tunnel.common;

/**
 * Typed handle on a parameter of a plugin class, so that a host can read and write the value
 * through the parameter's name without reflection in its own code.
 *
 * @param <E> the plugin class
 * @param <T> the type of the parameter's value
 */
public class ParameterDefinition<E, T> {

    private final Class<E> pluginClass;
    private final Class<T> valueClass;
    private final String name;

    /**
     * @param pluginClass the plugin class that has the parameter
     * @param valueClass the type of the parameter's value
     * @param name the parameter's Java bean name, e.g. "amplification" for
     *        getAmplification/setAmplification
     */
    public ParameterDefinition(Class<E> pluginClass, Class<T> valueClass, String name) {
        this.pluginClass = pluginClass;
        this.valueClass = valueClass;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
