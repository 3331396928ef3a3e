package ch.tachyon.tunnel.engine.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Base class for implementing annotations as JDK dynamic proxies.
 * The values of the annotation fields are looked up at runtime, either
 * directly or by parsing a string representation.
 */
public abstract class DynamicAnnotationHandler implements InvocationHandler {
	
	/**
	 * The annotation interface that annotationType() reports for every proxy built on this
	 * handler.
	 */
	protected final Class<?> annoType;
	
	public DynamicAnnotationHandler(Class<?> annoType) {
		this.annoType = annoType;
	}
	
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		String methodName = method.getName();
		// annotationType() is answered from the stored type and never goes through the value
		// lookup.
		if (methodName.equals("annotationType")) {
			return annoType;
		}
		// toString, hashCode and equals from Object are answered by identity, not by value lookup.
		if (method.getDeclaringClass() == Object.class) {
			if (methodName.equals("equals")) return proxy == args[0];
			if (methodName.equals("hashCode")) return System.identityHashCode(proxy);
			return "@" + annoType.getName();
		}
		Object result;
		// Lookup order: direct value, then parsed string, then the member's declared default, then
		// handleNullValue.
		result = getValue(methodName);
		if (result != null) return result;
		String valueString = getValueAsString(methodName);
		if (valueString != null) {
			Class<?> type = method.getReturnType();
			result = getValue(valueString, type);
			if (result != null) return result;
		}
		// getDefaultValue() returns null when the annotation member declares no default.
		result = method.getDefaultValue();
		if (result != null) return result;
		// Subclasses may throw their own exception here. If this returns normally, the exception
		// below is still thrown, so invoke never returns null.
		handleNullValue(methodName, method.getReturnType());
		throw new NullPointerException("Property " + methodName + " of annotation type " + annoType.getName() + " is null");
	}
	
	
	protected void handleNullValue(String methodName, Class<?> type) {
		throw new NullPointerException("Property " + methodName + " of annotation type " + this.annoType.getName() + " is null");
	}


	/**
	 * Helper method to convert an annotation property by parsing a string
	 * @param valueString The string to parse, normally coming
	 * from {@link #getValueAsString(String)}
	 * @param type The expected type of result
	 * @return The object to return in the annotation field
	 * @throws Exception if the string cannot be converted to the given type
	 */
	protected Object getValue(String valueString, Class<?> type) throws Exception {
		// Boxed and primitive types both yield boxed results, which the proxy unboxes for
		// primitive return types.
		if (type.equals(String.class)) {
			return valueString;
		} else if (type.equals(Class.class)) {
			return Class.forName(valueString);
		} else if (type.equals(Double.class) || type.equals(Double.TYPE)) {
			return Double.parseDouble(valueString);
		} else if (type.equals(Long.class) || type.equals(Long.TYPE)) {
			return Long.parseLong(valueString);
		} else if (type.equals(Integer.class) || type.equals(Integer.TYPE)) {
			return Integer.parseInt(valueString);
		} else if (type.equals(Boolean.class) || type.equals(Boolean.TYPE)) {
			// Never throws: any string other than "true" (ignoring case) yields false.
			return Boolean.valueOf(valueString);
		} else if (Enum.class.isAssignableFrom(type)) {
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Object result = Enum.valueOf((Class<? extends Enum>) type, valueString);
			return result;
		} else if (type.isArray()) {
			// Items are not trimmed, so "a, b" gives "a" and " b". Trailing empty items are
			// dropped by split.
			String[] itemStrings = valueString.split(",");
			// split on a blank string would yield one empty item, so a blank string maps to an
			// empty array instead.
			if (valueString.trim().equals("")) itemStrings = new String[0];
			Class<?> cmpType = type.getComponentType();
			Object result = Array.newInstance(cmpType, itemStrings.length);
			for (int i = 0; i < itemStrings.length; i++) {
				// Each item is converted recursively with the component type.
				Array.set(result, i, getValue(itemStrings[i], cmpType));
			}
			return result;
		} else {
			throw new UnsupportedOperationException("Unhandled type: " + type);
		}
	}
	
	/**
	 * Lookup of the value for a given field of the annotation
	 * @param annoMethodName The name of the method of the annotation type
	 * representing the field to return
	 * @return {@code null} if no value is found: the method will then try to
	 * retrieve a value as a string with {@link #getValueAsString(String)}
	 */
	protected Object getValue(String annoMethodName) {
		// By default there is no direct value, so invoke always falls through to getValueAsString.
		return null;
	}
	
	/**
	 * Called by the {@link #invoke(Object, Method, Object[])} method if it does
	 * not find any value bound to the field
	 * @param annoMethodName The name of the method of the annotation type
	 * representing the field to return
	 * @return {@code null} if no value could be found for the field
	 */
	protected String getValueAsString(String annoMethodName) {
		// Subclasses that rely on string lookup must override this. Otherwise any member without a
		// direct value fails here, before its declared default is consulted.
		throw new UnsupportedOperationException("getValueAsString() not implemented");
	}
	
	/**
	 * Helper method to return an object implementing a given annotation
	 * @param type The type representing the annotation to implement
	 * @param impl The implementation using
	 * {@link #invoke(Object, Method, Object[])} to generate the value of an
	 * annotation field
	 * @return A new instance of {@code type} retrieving values from the
	 * implementation and/or {@link #getValueAsString(String)}
	 */
	@SuppressWarnings("unchecked")
	public static <E extends Annotation> E newAnnotation(Class<E> type,
			DynamicAnnotationHandler impl) {
		// The proxy is defined in the annotation type's class loader and implements only that
		// type.
		return (E) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, impl);
	}
	
}
