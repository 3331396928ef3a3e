package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.engine.Engine;

/**
 * Gives the host the engine that loads its plugins. The engine is created on first use and then
 * shared.
 */
public class EngineResolver {

    private static IEngine engine;

    private EngineResolver() {}

    public static synchronized IEngine getEngine() {
        if (engine == null) {
            engine = new Engine();
        }
        return engine;
    }
}
