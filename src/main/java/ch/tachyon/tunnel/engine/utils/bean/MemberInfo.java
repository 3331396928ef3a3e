/*
 * Pairs a property name with its reader and writer methods, stored as given with no checks, and
 * reports the property's type from the reader's return type.
 */
package ch.tachyon.tunnel.engine.utils.bean;

import java.lang.reflect.Method;

/**
 * A readable and writable property of a class: its getter and setter.
 */
public class MemberInfo {

    private final String name;
    private final Method reader;
    private final Method writer;

    public MemberInfo(String name, Method reader, Method writer) {
        this.name = name;
        this.reader = reader;
        this.writer = writer;
    }

    public String getName() {
        return name;
    }

    public Method getReader() {
        return reader;
    }

    public Method getWriter() {
        return writer;
    }

    public Class<?> getType() {
        // Needs a non-null reader; the writer's parameter type is never consulted.
        return reader.getReturnType();
    }
}
