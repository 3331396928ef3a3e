/*
 * Reads the plugin class names listed by a class loader's bundles, loads each one as a concrete
 * plugin class, and wraps a new instance of it as a host effect. wrap walks BRIDGES in order and
 * takes the first bridge whose host interface was requested and that accepts the plugin class. If
 * none fits, it tries FAN_OUTS, which serve a multi-channel host interface by creating one
 * single-channel wrapper per channel. newWrapper creates the plugin and its wrapper by reflection
 * and, for a multi-threaded bridge, places a multi-thread wrapper between them. getPlugin throws
 * when no wrapping exists, while loadPlugin and loadAllPlugins log the problem and return null or
 * skip the plugin.
 */
package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.engine.bridges.McEffectFromMcEffect;
import ch.tachyon.tunnel.engine.bridges.McPullFromMcEffect;
import ch.tachyon.tunnel.engine.bridges.McPullFromMcPull;
import ch.tachyon.tunnel.engine.bridges.McPushFromMcPush;
import ch.tachyon.tunnel.engine.bridges.ScEffectFromScEffect;
import ch.tachyon.tunnel.engine.bridges.ScPullFromScEffect;
import ch.tachyon.tunnel.engine.bridges.ScPullFromScPull;
import ch.tachyon.tunnel.engine.bridges.ScPullFromScPush;
import ch.tachyon.tunnel.engine.bridges.ScPushFromScEffect;
import ch.tachyon.tunnel.engine.bridges.ScPushFromScPull;
import ch.tachyon.tunnel.engine.bridges.ScPushFromScPush;
import ch.tachyon.tunnel.engine.bridges.chan.IScEffectFactory;
import ch.tachyon.tunnel.engine.bridges.chan.McEffectFromScEffect;
import ch.tachyon.tunnel.engine.bridges.chan.McFromScBase;
import ch.tachyon.tunnel.engine.bridges.chan.McPullFromScPull;
import ch.tachyon.tunnel.engine.bridges.chan.McPushFromScPush;
import ch.tachyon.tunnel.engine.bridges.mthread.BridgeMcSimpleAsPull;
import ch.tachyon.tunnel.engine.bridges.mthread.BridgeMcSimpleAsPush;
import ch.tachyon.tunnel.engine.bridges.mthread.BridgeScSimpleAsPull;
import ch.tachyon.tunnel.engine.bridges.mthread.BridgeScSimpleAsPush;
import ch.tachyon.tunnel.engine.bridges.mthread.MtContext;
import ch.tachyon.tunnel.engine.bridges.mthread.MtMcPull;
import ch.tachyon.tunnel.engine.bridges.mthread.MtMcPush;
import ch.tachyon.tunnel.engine.bridges.mthread.MtScPull;
import ch.tachyon.tunnel.engine.bridges.mthread.MtScPush;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.host.effect.ISimpleEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPullEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMultiStep;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.utils.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Finds the plugins of a bundle and wraps each of them as a host effect, through the bridge that
 * matches its processing style.
 */
class PluginsImpl {

    /** Lists the plugin classes of a bundle, one class name a line; '#' starts a comment. */
    static final String PLUGINS_RESOURCE = "META-INF/services/ch.tachyon.tunnel.Plugins";

    /**
     * A bridge from a plugin interface to a host interface; a multi-threaded one runs the plugin
     * through the multi-thread wrapper of the plugin interface its host wrapper takes.
     */
    private static class Bridge {
        /**
         * The plugin class must be assignable to this interface for the bridge to apply.
         */
        final Class<? extends IPlugin> pluginInterface;
        final Class<? extends IEffect> hostInterface;
        final Class<? extends PluginToHostWrapper<?>> wrapperClass;
        /**
         * Null for a bridge that runs the plugin in the caller's thread. Otherwise it is the
         * interface by which newMtWrapper picks the multi-thread wrapper.
         */
        final Class<? extends IPlugin> mtInterface;

        Bridge(Class<? extends IPlugin> pluginInterface, Class<? extends IEffect> hostInterface,
                Class<? extends PluginToHostWrapper<?>> wrapperClass) {
            // With no multi-thread interface, accepts takes only plugins that are not IMultiStep.
            this(pluginInterface, hostInterface, wrapperClass, null);
        }

        Bridge(Class<? extends IPlugin> pluginInterface, Class<? extends IEffect> hostInterface,
                Class<? extends PluginToHostWrapper<?>> wrapperClass, Class<? extends IPlugin> mtInterface) {
            this.pluginInterface = pluginInterface;
            this.hostInterface = hostInterface;
            this.wrapperClass = wrapperClass;
            this.mtInterface = mtInterface;
        }

        /**
         * A multi-threaded bridge takes the {@link MultiThreading} plugins when the context has
         * more than one thread, and the {@link IMultiStep} ones, whose steps only it runs.
         */
        boolean accepts(Class<? extends IPlugin> pluginClass, MtContext mtContext) {
            // An IMultiStep plugin needs the multi-thread wrapper to run its steps, so the check
            // below keeps it away from bridges that have no mtInterface.
            boolean multiStep = IMultiStep.class.isAssignableFrom(pluginClass);
            // && binds tighter than ||, so a multi-threaded bridge accepts when the plugin is
            // IMultiStep, or when it is annotated and the context is multi-core. Example: an
            // annotated push plugin on a single core fails the multi-threaded push bridge and
            // falls through to the plain ScPushFromScPush bridge further down.
            return pluginInterface.isAssignableFrom(pluginClass) && (mtInterface == null ? !multiStep
                    : multiStep || pluginClass.isAnnotationPresent(MultiThreading.class) && mtContext.isMultiCore());
        }
    }

    /**
     * In order of preference: multi-threaded, the same processing style (single-channel first),
     * then another style in the same thread, then another style through a thread of the bridge.
     * A multi-threaded simple plugin is run as push, or else as pull.
     */
    private static final List<Bridge> BRIDGES = Arrays.asList(
            new Bridge(ch.tachyon.tunnel.plugin.ISimpleEffect.class, ISingleChanPushEffect.class, ScPushFromScPush.class,
                    ch.tachyon.tunnel.plugin.IPushEffect.class),
            new Bridge(ch.tachyon.tunnel.plugin.ISimpleEffect.class, ISingleChanPullEffect.class, ScPullFromScPull.class,
                    ch.tachyon.tunnel.plugin.IPullEffect.class),
            new Bridge(ch.tachyon.tunnel.plugin.IPushEffect.class, ISingleChanPushEffect.class, ScPushFromScPush.class,
                    ch.tachyon.tunnel.plugin.IPushEffect.class),
            new Bridge(ch.tachyon.tunnel.plugin.IPullEffect.class, ISingleChanPullEffect.class, ScPullFromScPull.class,
                    ch.tachyon.tunnel.plugin.IPullEffect.class),
            new Bridge(IMultiChanEffect.class, IPushEffect.class, McPushFromMcPush.class, IMultiChanPushEffect.class),
            new Bridge(IMultiChanEffect.class, IPullEffect.class, McPullFromMcPull.class, IMultiChanPullEffect.class),
            new Bridge(IMultiChanPushEffect.class, IPushEffect.class, McPushFromMcPush.class, IMultiChanPushEffect.class),
            new Bridge(IMultiChanPullEffect.class, IPullEffect.class, McPullFromMcPull.class, IMultiChanPullEffect.class),
            new Bridge(ch.tachyon.tunnel.plugin.IPushEffect.class, ISingleChanPullEffect.class, ScPullFromScPush.class,
                    ch.tachyon.tunnel.plugin.IPushEffect.class),
            new Bridge(ch.tachyon.tunnel.plugin.IPullEffect.class, ISingleChanPushEffect.class, ScPushFromScPull.class,
                    ch.tachyon.tunnel.plugin.IPullEffect.class),
            new Bridge(ch.tachyon.tunnel.plugin.ISimpleEffect.class, ISingleChanEffect.class, ScEffectFromScEffect.class),
            new Bridge(ch.tachyon.tunnel.plugin.IPullEffect.class, ISingleChanPullEffect.class, ScPullFromScPull.class),
            new Bridge(ch.tachyon.tunnel.plugin.IPushEffect.class, ISingleChanPushEffect.class, ScPushFromScPush.class),
            new Bridge(IMultiChanEffect.class, ISimpleEffect.class, McEffectFromMcEffect.class),
            new Bridge(IMultiChanPullEffect.class, IPullEffect.class, McPullFromMcPull.class),
            new Bridge(IMultiChanPushEffect.class, IPushEffect.class, McPushFromMcPush.class),
            new Bridge(ch.tachyon.tunnel.plugin.ISimpleEffect.class, ISingleChanPullEffect.class, ScPullFromScEffect.class),
            new Bridge(ch.tachyon.tunnel.plugin.ISimpleEffect.class, ISingleChanPushEffect.class, ScPushFromScEffect.class),
            new Bridge(IMultiChanEffect.class, IPullEffect.class, McPullFromMcEffect.class),
            new Bridge(ch.tachyon.tunnel.plugin.IPushEffect.class, ISingleChanPullEffect.class, ScPullFromScPush.class),
            new Bridge(ch.tachyon.tunnel.plugin.IPullEffect.class, ISingleChanPushEffect.class, ScPushFromScPull.class));

    /**
     * Multi-channel host interfaces served by one single-channel effect per channel: the
     * multi-channel interface, the single-channel one and the class that fans out.
     */
    private static final Object[][] FAN_OUTS = {
            { ISimpleEffect.class, ISingleChanEffect.class, McEffectFromScEffect.class },
            { IPullEffect.class, ISingleChanPullEffect.class, McPullFromScPull.class },
            { IPushEffect.class, ISingleChanPushEffect.class, McPushFromScPush.class } };

    /**
     * All members are static, so the class is never instantiated.
     */
    private PluginsImpl() {}

    /**
     * Wraps a plugin class known to the host.
     * @throws IllegalArgumentException if the plugin cannot be used through the host interface
     */
    static <I extends IEffect, E extends IPlugin> I getPlugin(Class<I> commIntf, Class<E> pluginClass,
            MtContext mtContext) {
        // Only one host interface is requested, so the first matching bridge wins, or a fan-out if
        // commIntf is one of the multi-channel host interfaces.
        IEffect result = wrap(pluginClass, list(commIntf), mtContext);
        // Null means neither a direct bridge nor a fan-out fits, which callers of getPlugin see as
        // an exception instead of a logged warning.
        if (result == null) {
            throw new IllegalArgumentException("Plugin " + pluginClass.getName()
                    + " cannot be used as " + commIntf.getName());
        }
        return commIntf.cast(result);
    }

    /**
     * Wraps every plugin that the bundle of the class loader lists and that can be used through
     * one of the host interfaces. Plugins that cannot be loaded are reported and skipped.
     */
    static List<IEffect> loadAllPlugins(ClassLoader classLoader, MtContext mtContext,
            List<Class<? extends IEffect>> hostInterfaces) throws IOException {
        List<IEffect> result = new ArrayList<IEffect>();
        // An IOException while reading the lists escapes this method because it is thrown outside
        // the per-plugin try.
        for (String className : readPluginClassNames(classLoader)) {
            try {
                // A class that is not a concrete plugin is rejected with IllegalArgumentException,
                // which the Exception handler below logs.
                Class<? extends IPlugin> pluginClass = loadPluginClass(classLoader, className);
                // When several host interfaces are given, the order of BRIDGES decides which one
                // is used, not the order of this list.
                IEffect effect = wrap(pluginClass, hostInterfaces, mtContext);
                if (effect != null) {
                    result.add(effect);
                } else {
                    Debug.info("Plugin {0} offers none of the interfaces {1}", className, hostInterfaces);
                }
            } catch (Exception ex) {
                Debug.warn("Cannot load plugin " + className, ex);
            } catch (LinkageError ex) {
                Debug.warn("Cannot load plugin " + className, ex);
            }
        }
        return result;
    }

    /**
     * Wraps one plugin class of the class loader, or returns {@code null} if it cannot be loaded
     * or used through the host interface.
     */
    static <E extends IEffect> E loadPlugin(ClassLoader classLoader, MtContext mtContext,
            Class<E> type, String className) {
        try {
            // Both loading and wrapping sit inside the try, so any failure, including a failing
            // plugin constructor, ends in a warning and a null result.
            IEffect effect = wrap(loadPluginClass(classLoader, className), list(type), mtContext);
            if (effect == null) {
                // The class loaded, but no bridge or fan-out serves the requested type.
                Debug.warn("Plugin {0} cannot be used as {1}", className, type.getName());
                return null;
            }
            return type.cast(effect);
        } catch (Exception ex) {
            Debug.warn("Cannot load plugin " + className, ex);
        } catch (LinkageError ex) {
            Debug.warn("Cannot load plugin " + className, ex);
        }
        return null;
    }

    private static List<Class<? extends IEffect>> list(Class<? extends IEffect> hostInterface) {
        // A fresh mutable list that holds only the one interface, matching the list form that wrap
        // takes.
        List<Class<? extends IEffect>> result = new ArrayList<Class<? extends IEffect>>(1);
        result.add(hostInterface);
        return result;
    }

    private static List<String> readPluginClassNames(ClassLoader classLoader) throws IOException {
        // LinkedHashSet drops a class name listed by several bundles, so each plugin is wrapped
        // once, while keeping first-seen order.
        Set<String> result = new LinkedHashSet<String>();
        // getResources returns every copy of the list visible to the class loader, typically one
        // per jar.
        Enumeration<URL> lists = classLoader.getResources(PLUGINS_RESOURCE);
        while (lists.hasMoreElements()) {
            // Lists are read as UTF-8, whatever the platform's default charset is.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    lists.nextElement().openStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Example: "a.b.Echo  # delay" keeps "a.b.Echo" after trimming, while "# note"
                    // becomes empty and is skipped.
                    int comment = line.indexOf('#');
                    if (comment >= 0) {
                        line = line.substring(0, comment);
                    }
                    line = line.trim();
                    if (!line.isEmpty()) {
                        result.add(line);
                    }
                }
            } finally {
                // Each stream is closed even when reading it fails, and the IOException still
                // reaches the caller.
                reader.close();
            }
        }
        return new ArrayList<String>(result);
    }

    private static Class<? extends IPlugin> loadPluginClass(ClassLoader classLoader, String className)
            throws ClassNotFoundException {
        // Passing true runs the class's static initializers now, so their failures surface here as
        // ExceptionInInitializerError.
        Class<?> cls = Class.forName(className, true, classLoader);
        // Interfaces and abstract classes are rejected because newInstance needs a concrete class.
        if (!IPlugin.class.isAssignableFrom(cls) || cls.isInterface()
                || Modifier.isAbstract(cls.getModifiers())) {
            throw new IllegalArgumentException(className + " is not a concrete " + IPlugin.class.getName());
        }
        // The check above guarantees this cast succeeds.
        return cls.asSubclass(IPlugin.class);
    }

    /**
     * Returns the plugin class wrapped as the first host interface in order of preference, or
     * {@code null} if there is none.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static IEffect wrap(final Class<? extends IPlugin> pluginClass,
            List<Class<? extends IEffect>> hostInterfaces, final MtContext mtContext) {
        // First pass: a direct bridge, in the order of preference of BRIDGES.
        for (Bridge bridge : BRIDGES) {
            // Example: when only the multi-channel IPushEffect is requested for a plugin
            // implementing plugin.IPushEffect, no direct bridge has that pair. The fan-out below
            // then finds ScPushFromScPush and wraps it in McPushFromScPush.
            if (hostInterfaces.contains(bridge.hostInterface) && bridge.accepts(pluginClass, mtContext)) {
                return newWrapper(bridge, pluginClass, mtContext);
            }
        }
        // Fan-outs are tried only after no direct bridge matched, and in FAN_OUTS order.
        for (Object[] fanOut : FAN_OUTS) {
            if (hostInterfaces.contains(fanOut[0])) {
                // The single-channel bridge is chosen with the same preference order and
                // multi-thread rules as a direct one.
                final Bridge bridge = findBridge(pluginClass, (Class<?>) fanOut[1], mtContext);
                if (bridge != null) {
                    // One wrapper is created right away and handed to init. The factory builds a
                    // new plugin and wrapper on each call and ignores its template and info
                    // arguments.
                    McFromScBase result = (McFromScBase) newInstance((Class<?>) fanOut[2]);
                    result.init(newWrapper(bridge, pluginClass, mtContext), new IScEffectFactory() {
                        public IEffect create(IEffect template, IProcessingInfo info) {
                            return newWrapper(bridge, pluginClass, mtContext);
                        }
                    });
                    return result;
                }
            }
        }
        // Neither pass matched any of the requested host interfaces.
        return null;
    }

    private static Bridge findBridge(Class<? extends IPlugin> pluginClass, Class<?> hostInterface,
            MtContext mtContext) {
        for (Bridge bridge : BRIDGES) {
            // This matches one exact host interface, unlike wrap, which checks membership in the
            // requested list.
            if (bridge.hostInterface.equals(hostInterface) && bridge.accepts(pluginClass, mtContext)) {
                return bridge;
            }
        }
        return null;
    }

    /**
     * Creates the plugin and its bridge. The plugin is the base target, and the processing target
     * unless the bridge runs it through a multi-thread wrapper.
     */
    private static PluginToHostWrapper<?> newWrapper(Bridge bridge, Class<? extends IPlugin> pluginClass,
            MtContext mtContext) {
        // Each call creates a new plugin instance, so no two wrappers share plugin state.
        IPlugin plugin = (IPlugin) newInstance(pluginClass);
        PluginToHostWrapper<?> wrapper = (PluginToHostWrapper<?>) newInstance(bridge.wrapperClass);
        // The first argument is the base target. The second is the processing target: the plugin
        // itself, or its multi-thread wrapper when the bridge names one. The properties passed are
        // always empty.
        wrapper.init(plugin, bridge.mtInterface == null ? plugin : newMtWrapper(bridge.mtInterface, plugin, mtContext),
                mtContext, new Properties());
        return wrapper;
    }

    /** Wraps the plugin, as the given plugin interface, in its multi-thread wrapper. */
    private static IPlugin newMtWrapper(Class<? extends IPlugin> mtInterface, IPlugin plugin, MtContext mtContext) {
        // Compared by identity with the class objects used in BRIDGES. Those four interfaces are
        // the only values of mtInterface there.
        if (mtInterface == ch.tachyon.tunnel.plugin.IPushEffect.class) {
            // A plugin accepted through an ISimpleEffect bridge is not a push plugin, so it is
            // adapted to push before being made multi-threaded. The cast holds because accepts
            // required the bridge's plugin interface.
            return new MtScPush(plugin instanceof ch.tachyon.tunnel.plugin.IPushEffect ? (ch.tachyon.tunnel.plugin.IPushEffect) plugin
                    : new BridgeScSimpleAsPush((ch.tachyon.tunnel.plugin.ISimpleEffect) plugin), mtContext);
        } else if (mtInterface == ch.tachyon.tunnel.plugin.IPullEffect.class) {
            return new MtScPull(plugin instanceof ch.tachyon.tunnel.plugin.IPullEffect ? (ch.tachyon.tunnel.plugin.IPullEffect) plugin
                    : new BridgeScSimpleAsPull((ch.tachyon.tunnel.plugin.ISimpleEffect) plugin), mtContext);
        } else if (mtInterface == IMultiChanPushEffect.class) {
            // The same adaptation applies here for a multi-channel plugin that offers only the
            // simple interface.
            return new MtMcPush(plugin instanceof IMultiChanPushEffect ? (IMultiChanPushEffect) plugin
                    : new BridgeMcSimpleAsPush((IMultiChanEffect) plugin), mtContext);
        } else {
            // This branch handles IMultiChanPullEffect, the only remaining mtInterface value in
            // BRIDGES.
            return new MtMcPull(plugin instanceof IMultiChanPullEffect ? (IMultiChanPullEffect) plugin
                    : new BridgeMcSimpleAsPull((IMultiChanEffect) plugin), mtContext);
        }
    }

    private static Object newInstance(Class<?> cls) {
        try {
            // This needs a no-argument constructor the caller can access.
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            // A missing or inaccessible constructor, or one that throws, becomes an
            // IllegalStateException. loadPlugin and loadAllPlugins catch it as an Exception, while
            // getPlugin lets it propagate.
            throw new IllegalStateException("Cannot instantiate " + cls.getName(), ex);
        }
    }
}
