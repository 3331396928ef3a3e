package ch.tachyon.tunnel.plugin;

/**
 * Marks a class as a plugin. A plugin also implements one of the processing interfaces
 * ({@link ISimpleEffect}, {@link IPullEffect}, {@link IPushEffect} or their multi-channel
 * forms) and any optional interfaces of the <code>opt</code> packages; its public no-arg
 * constructor is used by the host. Parameters are its bean properties (getter and setter pairs).
 */
public interface IPlugin {
}
