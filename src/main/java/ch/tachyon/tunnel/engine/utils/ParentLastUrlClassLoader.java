package ch.tachyon.tunnel.engine.utils;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

/**
 * A {@link ClassLoader} combining a URL class loader with the context class
 * loader, looking up either the URLs or the parent first depending on the
 * {@code parentLast} policy
 */
public class ParentLastUrlClassLoader extends ClassLoader implements Closeable {
	
	/**
	 * Class loader delegating to the specified parent and exposing
	 * {@code findClass} and {@code findLibrary} publicly.
	 */
	private static class FindClassClassLoader extends ClassLoader {
		
		public FindClassClassLoader(ClassLoader parent) {
			super(parent);
		}

		@Override
		public Class<?> findClass(String name) throws ClassNotFoundException {
			return super.findClass(name);
		}

		@Override
		public String findLibrary(String libname) {
			return super.findLibrary(libname);
		}
	}
	
	/**
	 * URL class loader without parent, falling back to the given real parent
	 * for missing classes and libraries
	 */
	private static class ChildUrlClassLoader extends URLClassLoader {
		
		private final boolean parentLast;
		private final FindClassClassLoader realParent;
		
		public ChildUrlClassLoader(URL[] urls, FindClassClassLoader realParent,
				boolean parentLast) {
			// A null parent keeps the URL loader from delegating on its own. The fallback to the
			// real parent happens only through realParent.
			super(urls, null);
			this.realParent = realParent;
			this.parentLast = parentLast;
		}
		
		/**
		 * Used to retrieve a given class by its name, based on the specified
		 * policy (parent-last or parent-first) 
		 */
		@Override
		public Class<?> findClass(String name) throws ClassNotFoundException {
			// A class already defined by this loader is reused rather than defined twice.
			Class<?> result = super.findLoadedClass(name);
			if (result != null) {
				return result;
			}
			try {
				// In parent-last mode a miss in the URLs falls back to realParent. In parent-first
				// mode a miss in realParent falls back to the URLs.
				if (parentLast) {
					return super.findClass(name);
				}
				return realParent.loadClass(name);
			} catch (ClassNotFoundException ignored) {}
			return parentLast ? realParent.loadClass(name) : super.findClass(name);
		}
		
		/** {@inheritDoc} */
		@Override
		protected String findLibrary(String libname) {
			String result = null;
			if (parentLast) {
				result = super.findLibrary(libname);
			}
			if (result != null) return result;
			return realParent.findLibrary(libname);
		}
		
		public void dispose() {
			// URLClassLoader is Closeable on Java 7 and later. Close errors are printed, not
			// thrown.
			if (this instanceof Closeable) {
				try {
					((Closeable) this).close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	private final ChildUrlClassLoader childFirstClassLoader;
	private final boolean parentLast;
	
	public ParentLastUrlClassLoader(URL[] urls, boolean parentLast) {
		// The parent is the context class loader of the constructing thread, captured once.
		super(Thread.currentThread().getContextClassLoader());
		this.childFirstClassLoader = new ChildUrlClassLoader(urls,
				new FindClassClassLoader(this.getParent()), parentLast);
		this.parentLast = parentLast;
	}
	
	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve)
			throws ClassNotFoundException {
		// Parent-first: normal delegation is tried before the child. Parent-last: the child is
		// asked directly and falls back to the parent itself.
		if (!parentLast) {
			try {
				return super.loadClass(name, resolve);
			} catch (ClassNotFoundException ignored) {}
		}
		return childFirstClassLoader.findClass(name);
	}
	
	@Override
	public URL getResource(String name) {
		URL result = null;
		// Parent-first looks through the parent chain, then the child loader; parent-last looks
		// only through the child loader.
		if (!parentLast) {
			result = super.getResource(name);
			if (result != null) return result;
		}
		result = childFirstClassLoader.getResource(name);
		return result;
	}
	
	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		// Always answered by the child loader, whatever the policy.
		return childFirstClassLoader.getResources(name);
	}
	
	@Override
	protected String findLibrary(String libname) {
		String result = null;
		// Parent-first asks this loader before the child; parent-last goes straight to the child.
		if (!parentLast) {
			result = super.findLibrary(libname);
		}
		if (result != null) return result;
		return childFirstClassLoader.findLibrary(libname);
	}
	


	@Override
	public void close()  {
		// Closes only the URL loader; the parent loader is left untouched.
		childFirstClassLoader.dispose();
	}
	
}
