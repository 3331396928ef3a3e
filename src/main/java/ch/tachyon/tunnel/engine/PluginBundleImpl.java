/*
 * Represents one plugin jar, identified by URL, and loads plugin effects from it through a
 * parent-last class loader. The loader is created lazily on first need and is shared with other
 * bundles of the same URL through a static cache of weak references, so it stays alive only while
 * some bundle still holds it in its own field. Plugin loading is delegated to PluginsImpl with
 * this bundle's loader and its own MtContext. releaseLoader drops the bundle's hold, so a later
 * call fetches the loader from the cache or makes a new one.
 */
package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.engine.bridges.mthread.MtContext;
import ch.tachyon.tunnel.engine.utils.ParentLastUrlClassLoader;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.engine.IPluginBundle;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.utils.Debug;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

public class PluginBundleImpl implements IPluginBundle {

    private final URL url;
    private final boolean external;
    private final MtContext mtContext = new MtContext();
    private ClassLoader classLoader;
    private String bundleName;
    /**
     * Keyed by the URL's external form; an entry whose loader was collected is overwritten on the
     * next lookup, not removed.
     */
    private static Map<String, WeakReference<ClassLoader>> classLoaderCache;
    static {
        // Class loaders shared between bundles of the same URL,
        // weakly referenced.
        classLoaderCache = new HashMap<String, WeakReference<ClassLoader>>();
    }

    public PluginBundleImpl(File jarFile, boolean external) {
        this(file2url(jarFile), external);
    }

    private static URL file2url(File file) {
        try {
            // The canonical form makes different spellings of one path map to the same URL, and
            // thus to the same cached loader; if it cannot be computed, the path is used as given.
            file = file.getCanonicalFile();
        } catch (IOException e) {
            // nothing to do
        }
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public PluginBundleImpl(URL jarFileUrl, boolean external) {
        url = jarFileUrl;
        this.external = external;
    }

    private ClassLoader classLoader() {
        if (classLoader == null) {
            WeakReference<ClassLoader> classLoaderRef = classLoaderCache
                    .get(url.toExternalForm());
            if (classLoaderRef != null) {
                // The weak reference may already be cleared, which leaves classLoader null and
                // falls through to creating a new loader.
                classLoader = classLoaderRef.get();
            }
            if (classLoader == null) {
                Debug.info("[New ClassLoader created]");
                classLoader = new ParentLastUrlClassLoader(new URL[] { url },
                        external);
                classLoaderRef = new WeakReference<ClassLoader>(classLoader);
                classLoaderCache.put(url.toExternalForm(), classLoaderRef);
            }
        }
        return classLoader;
    }

    @Override
    public ClassLoader getClassLoader(boolean create) {
        if (create) {
            return classLoader();
        } else {
            // Without create, the result is null if no loader has been made yet or after
            // releaseLoader.
            return classLoader;
        }
    }

    @Override
    public IMtContext getMtContext() {
        return mtContext;
    }

    @Override
    public String getUrlString() {
        return url.toExternalForm();
    }

    @Override
    public String getName() {
        if (bundleName != null) {
            return bundleName;
        } else {
            ClassLoader cl = classLoader();
            InputStream stream = cl
                    .getResourceAsStream("META-INF/MANIFEST.MF");
            if (stream == null) {
                return null;
            }
            try {
                Manifest manifest = new Manifest(stream);
                // The name comes from the manifest's main Title attribute; a missing attribute
                // yields null, which is not cached, so later calls read the manifest again.
                bundleName = manifest.getMainAttributes()
                        .getValue("Title");
                return bundleName;
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            } finally {
                try {
                    stream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E extends IEffect> List<E> loadAllPlugins(Class<E> hostInterface)
            throws IOException {
        List<Class<? extends IEffect>> singleTonIntf = new ArrayList<Class<? extends IEffect>>(
                1);
        singleTonIntf.add(hostInterface);
        List<IEffect> allPlugins = loadAllPlugins(singleTonIntf);
        // Unchecked cast of the loaded list; the loop below checks each element's type only when
        // assertions are enabled.
        List<E> result = (List) allPlugins;
        for (IEffect effect : allPlugins) {
            assert hostInterface.isAssignableFrom(effect.getClass());
        }
        return result;
    }

    @Override
    public List<IEffect> loadAllPlugins(
            List<Class<? extends IEffect>> hostInterfaces) throws IOException {
        return PluginsImpl.loadAllPlugins(classLoader(), mtContext,
                hostInterfaces);
    }

    @Override
    public <E extends IEffect> E loadPlugin(Class<E> type, String className) {
        return PluginsImpl.loadPlugin(classLoader(), mtContext, type, className);
    }

    @Override
    public void releaseLoader() {
        // Dropping this strong reference lets the loader be collected once no other bundle holds
        // it.
        classLoader = null;
        // the shared cache is not cleared here
    }

    @Override
    public String toString() {
        return "PluginBundle [url=" + url + "]";
    }
}
