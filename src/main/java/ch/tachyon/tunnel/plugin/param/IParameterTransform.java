package ch.tachyon.tunnel.plugin.param;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Maps a parameter's value as the plugin stores it to the value the host shows, and back.
 * Implementations need a public no-arg constructor (see {@link Transform}).
 */
public interface IParameterTransform {

    /**
     * @return the value shown by the host for the plugin's value input, of the same class
     */
    <E extends Number> E transform(E input, IProcessingInfo info);

    /**
     * @return the plugin's value for the value input shown by the host, of the same class
     */
    <E extends Number> E untransform(E input, IProcessingInfo info);
}
