package ch.tachyon.tunnel.engine.utils;

import java.lang.annotation.Annotation;
import java.util.Properties;

/**
 * Looks up class annotations, which may also be supplied through properties named after the
 * annotation type, e.g. {@code Name=Echo} or {@code Channels.max=2}.
 */
public class AnnotationUtils {

    private AnnotationUtils() {}

    /**
     * Returns the annotation of the class if present, otherwise one built from the properties,
     * otherwise {@code null}.
     */
    public static <E extends Annotation> E getAnnotation(Class<?> cls, Class<E> annoType,
            Properties properties) {
        E result = cls.getAnnotation(annoType);
        if (result != null || properties == null) {
            return result;
        }
        String prefix = annoType.getSimpleName();
        for (Object key : properties.keySet()) {
            String keyStr = String.valueOf(key);
            if (keyStr.equals(prefix) || keyStr.startsWith(prefix + ".")) {
                return DynamicAnnotationHandler.newAnnotation(annoType,
                        new PropertiesAnnotationHandler(annoType, properties, prefix));
            }
        }
        return null;
    }
}
