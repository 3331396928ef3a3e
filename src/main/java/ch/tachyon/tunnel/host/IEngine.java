package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.engine.IPluginBundle;
import ch.tachyon.tunnel.host.engine.IStorage;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.io.File;
import java.net.URL;

/**
 * The plugin engine: loads plugin bundles and wraps plugins as host effects.
 */
public interface IEngine {

    /**
     * @param external whether the classes of the jar take precedence over the host's
     */
    IPluginBundle loadPluginBundle(File jarFile, boolean external);

    IPluginBundle loadPluginBundle(URL jarURL, boolean external);

    /**
     * Wraps a plugin class that the host already knows as an effect of the given host interface.
     */
    <I extends IEffect, E extends IPlugin> I getStaticPlugin(Class<I> commIntf, Class<E> pluginClass);

    IMtContext getStaticMtcontext();

    IStorage getStorage();
}
