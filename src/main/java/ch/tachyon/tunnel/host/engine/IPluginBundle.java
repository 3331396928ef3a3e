package ch.tachyon.tunnel.host.engine;

import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.io.IOException;
import java.util.List;

/**
 * A jar of plugins, read through its own class loader.
 */
public interface IPluginBundle {

    /**
     * @param create whether to create the class loader if there is none yet; otherwise the
     *          current one, possibly {@code null}, is returned
     */
    ClassLoader getClassLoader(boolean create);

    IMtContext getMtContext();

    /** The address of the jar, which identifies the bundle. */
    String getUrlString();

    /** The title of the bundle, or {@code null}. */
    String getName();

    /** Loads every plugin of the bundle that can be used through the given host interface. */
    <E extends IEffect> List<E> loadAllPlugins(Class<E> hostInterface) throws IOException;

    /**
     * Loads every plugin of the bundle that can be used through one of the given host
     * interfaces.
     */
    List<IEffect> loadAllPlugins(List<Class<? extends IEffect>> hostInterfaces) throws IOException;

    /** Loads one plugin class of the bundle as an effect of the given host interface. */
    <E extends IEffect> E loadPlugin(Class<E> type, String className);

    /** Drops the bundle's hold on its class loader, so that it can be collected. */
    void releaseLoader();
}
