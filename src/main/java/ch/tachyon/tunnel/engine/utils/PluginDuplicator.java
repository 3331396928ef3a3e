package ch.tachyon.tunnel.engine.utils;

import ch.tachyon.tunnel.engine.utils.bean.ClassInfo;
import ch.tachyon.tunnel.engine.utils.bean.MemberInfo;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.thread.IDuplicatable;

/**
 * Makes a copy of a plugin for another processing thread.
 */
public class PluginDuplicator {

    private PluginDuplicator() {}

    /**
     * Returns a copy of the plugin: its own duplicate if it is {@link IDuplicatable}, a clone if it
     * is {@link Cloneable} (the clone keeps the state of the started original), and otherwise a
     * new instance that is loaded and given the parameter values of the original. Such a new
     * instance is not started.
     */
    @SuppressWarnings("unchecked")
    public static <E extends IPlugin> E prepareCopy(E plugin, IProcessingInfo info) {
        if (plugin instanceof IDuplicatable) {
            return (E) ((IDuplicatable) plugin).duplicate(info);
        }
        try {
            if (plugin instanceof Cloneable) {
                return (E) plugin.getClass().getMethod("clone").invoke(plugin);
            }
            E copy = (E) plugin.getClass().getDeclaredConstructor().newInstance();
            if (copy instanceof ILoadUnload) {
                ((ILoadUnload) copy).load(info);
            }
            // Copied after load(), which may assign defaults of its own.
            for (MemberInfo member : new ClassInfo(plugin.getClass()).getMembers()) {
                member.getWriter().invoke(copy, member.getReader().invoke(plugin));
            }
            return copy;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot copy the plugin " + plugin.getClass().getName(), ex);
        }
    }
}
