/*
 * Saves and restores an effect's parameter values through Java serialization. storeParameterValues
 * puts each parameter whose internal value is Serializable into an insertion-ordered map keyed by
 * name and writes that map as one object. loadParameterValues reads the map back, resolving
 * classes through the plugin bundle's loader, and sets only the parameters whose names appear in
 * it.
 */
package ch.tachyon.tunnel.engine.storage;

import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.host.engine.IPluginBundle;
import ch.tachyon.tunnel.host.engine.IStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the internal parameter values of an effect as a serialized map from parameter name to
 * value. Values that cannot be serialized are left out.
 */
public class StorageImpl implements IStorage {

    @Override
    public void storeParameterValues(List<IParameter> parameters, OutputStream output)
            throws IOException {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (IParameter parameter : parameters) {
            Object value = parameter.getInternalValue();
            // A null value fails instanceof, so it is not stored, and on load that parameter keeps
            // its current value.
            if (value instanceof Serializable) {
                // If two parameters share a name, the later value replaces the earlier one.
                values.put(parameter.getName(), value);
            }
        }
        ObjectOutputStream stream = new ObjectOutputStream(output);
        stream.writeObject(values);
        // The caller's stream is flushed but not closed, so the caller still owns it.
        stream.flush();
    }

    @Override
    public void loadParameterValues(InputStream input, IPluginBundle bundle,
            List<IParameter> parameters) throws IOException, ClassNotFoundException {
        final ClassLoader loader = bundle.getClassLoader(true);
        // Values of plugin types, such as enums, must be resolved by the plugin's class loader.
        ObjectInputStream stream = new ObjectInputStream(input) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, loader);
                } catch (ClassNotFoundException ex) {
                    // When the plugin loader cannot find a class, the default resolution of
                    // ObjectInputStream is tried.
                    return super.resolveClass(desc);
                }
            }
        };
        // A stream whose top object is not a Map fails here with ClassCastException.
        Map<?, ?> values = (Map<?, ?>) stream.readObject();
        for (IParameter parameter : parameters) {
            // Stored names with no matching parameter are ignored.
            if (values.containsKey(parameter.getName())) {
                parameter.setInternalValue(values.get(parameter.getName()));
            }
        }
    }
}
