package ch.tachyon.tunnel.engine.storage;

import ch.tachyon.tunnel.plugin.IStorage;

import java.util.HashMap;
import java.util.Map;

/**
 * The per-run data of one plugin class. Every instance of the class that is between
 * {@link #createChannelStorage()} and {@link #destroyChannelStorage()} sees the same data; the
 * data is dropped when the last of them stops.
 */
public class PluginStorage implements IStorage {

    /** Data of a run, with the number of instances taking part in it. */
    private static class ChannelStorage {
        private final Map<Class<?>, Object> data = new HashMap<Class<?>, Object>();
        private int users;
    }

    private static final Map<Class<?>, ChannelStorage> runs = new HashMap<Class<?>, ChannelStorage>();

    private final Class<?> pluginClass;
    private ChannelStorage channelStorage;

    public PluginStorage(Class<?> pluginClass) {
        this.pluginClass = pluginClass;
    }

    /** Joins the current run of the plugin class, or starts one. */
    public void createChannelStorage() {
        synchronized (runs) {
            ChannelStorage storage = runs.get(pluginClass);
            if (storage == null) {
                storage = new ChannelStorage();
                runs.put(pluginClass, storage);
            }
            storage.users++;
            channelStorage = storage;
        }
    }

    /** Leaves the run; the last instance to leave drops its data. */
    public void destroyChannelStorage() {
        synchronized (runs) {
            if (--channelStorage.users == 0) {
                runs.remove(pluginClass);
            }
            channelStorage = null;
        }
    }

    @Override
    public Object getProcessData(Class<?> dataClass) {
        synchronized (runs) {
            return channelStorage.data.get(dataClass);
        }
    }

    @Override
    public void setProcessData(Object data) {
        synchronized (runs) {
            channelStorage.data.put(data.getClass(), data);
        }
    }
}
