/*
 * Uses JavaBeans introspection to collect each property of a class that has both a read and a
 * write method, pairing its name with the two methods in a MemberInfo. The list is built once in
 * the constructor and returned as is by getMembers, so every caller shares the same mutable list.
 */
package ch.tachyon.tunnel.engine.utils.bean;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * The properties of a class that have both a public getter and a public setter, in name order.
 */
public class ClassInfo {

    private final List<MemberInfo> members = new ArrayList<MemberInfo>();

    public ClassInfo(Class<?> cls) {
        BeanInfo info;
        try {
            info = Introspector.getBeanInfo(cls);
        } catch (IntrospectionException ex) {
            // Introspection failure is rethrown unchecked, with the original exception as its
            // cause.
            throw new IllegalArgumentException(ex);
        }
        for (PropertyDescriptor property : info.getPropertyDescriptors()) {
            // Read-only and write-only properties are skipped, among them the class property that
            // comes from getClass.
            if (property.getReadMethod() != null && property.getWriteMethod() != null) {
                members.add(new MemberInfo(property.getName(), property.getReadMethod(),
                        property.getWriteMethod()));
            }
        }
    }

    public List<MemberInfo> getMembers() {
        return members;
    }
}
