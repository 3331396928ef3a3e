package ch.tachyon.tunnel.engine.utils;

import java.util.Properties;

/**
 * Reads the members of an annotation from properties: member {@code m} is the property
 * {@code prefix.m}. The {@code value} member may also be given as the property {@code prefix}
 * itself.
 */
public class PropertiesAnnotationHandler extends DynamicAnnotationHandler {

    private final Properties properties;
    private final String prefix;

    public PropertiesAnnotationHandler(Class<?> annoType, Properties properties, String prefix) {
        super(annoType);
        this.properties = properties;
        this.prefix = prefix;
    }

    @Override
    protected String getValueAsString(String annoMethodName) {
        String result = properties.getProperty(prefix + "." + annoMethodName);
        if (result == null && annoMethodName.equals("value")) {
            result = properties.getProperty(prefix);
        }
        return result;
    }
}
