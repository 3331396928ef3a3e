package ch.tachyon.tunnel.host.engine;

import ch.tachyon.tunnel.host.effect.IParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Stores parameter values of effects and reloads them.
 */
public interface IStorage {

    /** Writes the internal value of each parameter, by name. */
    void storeParameterValues(List<IParameter> parameters, OutputStream output)
            throws IOException, InvocationTargetException;

    /**
     * Reads values written by {@link #storeParameterValues} and sets them on the parameters of the
     * same name. Plugin classes of the values are resolved through the bundle's class loader.
     */
    void loadParameterValues(InputStream input, IPluginBundle bundle, List<IParameter> parameters)
            throws IOException, InvocationTargetException, IllegalAccessException,
            InstantiationException, ClassNotFoundException;
}
