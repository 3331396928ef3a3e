/*
 * Engine entry point that hands out plugin bundles, statically linked plugins and one storage
 * object. Each loadPluginBundle call builds a new PluginBundleImpl for the given jar. Static
 * plugins are all created against the single MtContext this engine owns, which is the same object
 * getStaticMtcontext returns.
 */
package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.engine.bridges.mthread.MtContext;
import ch.tachyon.tunnel.engine.storage.StorageImpl;
import ch.tachyon.tunnel.host.IEngine;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.engine.IPluginBundle;
import ch.tachyon.tunnel.host.engine.IStorage;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.io.File;
import java.net.URL;

public class Engine implements IEngine {

    private final MtContext mtContext = new MtContext();

    /**
     * One storage instance per engine, returned unchanged by every getStorage call.
     */
    private final IStorage storage = new StorageImpl();

    @Override
    public IPluginBundle loadPluginBundle(File jarFile, boolean external) {
        return new PluginBundleImpl(jarFile, external);
    }

    @Override
    public IPluginBundle loadPluginBundle(URL jarURL, boolean external) {
        return new PluginBundleImpl(jarURL, external);
    }

    @Override
    public <I extends IEffect, E extends IPlugin> I getStaticPlugin(
            Class<I> commIntf, Class<E> pluginClass) {
        return PluginsImpl.getPlugin(commIntf, pluginClass, mtContext);
    }

    @Override
    public IMtContext getStaticMtcontext() {
        return mtContext;
    }

    @Override
    public IStorage getStorage() {
        return storage;
    }
}
