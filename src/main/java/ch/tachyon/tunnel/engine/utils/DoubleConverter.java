package ch.tachyon.tunnel.engine.utils;

/**
 * Converts parameter values to and from {@code double}, the type of range bounds. Integer types
 * are rounded, booleans map to 0 and 1, and enum constants to their ordinal.
 */
public class DoubleConverter {

    private DoubleConverter() {}

    /**
     * Returns the value as a double.
     * @param type the declared type of the value
     */
    public static double toDouble(Object value, Class<?> type) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1.0 : 0.0;
        } else if (value instanceof Enum<?>) {
            return ((Enum<?>) value).ordinal();
        }
        throw new IllegalArgumentException("Cannot convert " + value + " of type " + type + " to double");
    }

    /**
     * Returns a value of the given type for the double.
     */
    public static Object fromDouble(double value, Class<?> type) {
        if (type == double.class || type == Double.class) {
            return value;
        } else if (type == float.class || type == Float.class) {
            return (float) value;
        } else if (type == long.class || type == Long.class) {
            return Math.round(value);
        } else if (type == int.class || type == Integer.class) {
            return (int) Math.round(value);
        } else if (type == short.class || type == Short.class) {
            return (short) Math.round(value);
        } else if (type == byte.class || type == Byte.class) {
            return (byte) Math.round(value);
        } else if (type == boolean.class || type == Boolean.class) {
            return value != 0.0;
        } else if (type.isEnum()) {
            return type.getEnumConstants()[(int) Math.round(value)];
        }
        throw new IllegalArgumentException("Cannot convert a double to " + type);
    }
}
