/*
 * Calls a public method that is looked up by name and parameter types through reflection, treating
 * null argument arrays as empty. Any failure is printed to standard error and returns null, the
 * same value a method returning null gives.
 */
package org.welrano.common.utils;

import java.lang.reflect.Method;

public class ReflectUtils {
	public static Object invokeMethod(Class<?> type, Object that, String methodName,
			Class<?>[] argTypes, Object[] args) {
		if (argTypes == null) {
			argTypes = new Class<?>[] {};
		}
		if (args == null) {
			args = new Object[] {};
		}
		Object result;
		try {
			Method method = type.getMethod(methodName, argTypes);
			result = method.invoke(that, args);
		} catch (Exception ex) {
			System.err.println("Error invoking "+(that != null ? that.getClass() : type).getName()+"#"+methodName+":");
			ex.printStackTrace();
			result = null;
		}
		return result;
	}
}
