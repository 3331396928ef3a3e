/*
 * Small static helpers: null-safe equality and hashing, round-tripping objects through Java
 * serialization, checks on the running Java version, and a garbage collection request. The version
 * checks use numbers parsed once from the java.version property when the class loads.
 */
package ch.tachyon.tunnel.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Utils {
    public static final String NEW_LINE = System.getProperty("line.separator");
    
    private static int javaMajorVersion;
    private static int javaMinorVersion;
    static {
        // Example parses: 1.7.0_80 gives major 1 and minor 7, and 11.0.2 gives 11 and 0. A bare 17
        // has no second token, so the index error is caught and printed, leaving minor at 0 while
        // major is already 17.
        String javaVersion = System.getProperty("java.version");
        try {
            String[] tokens = javaVersion.split("\\.");
            javaMajorVersion = Integer.parseInt(tokens[0]);
            javaMinorVersion = Integer.parseInt(tokens[1]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Compares two objects using <code>Object.equals(...)</code>, this
     * function also supports <code>null</code> objects.
     * @param obj1 the first object
     * @param obj2 the second object
     * @return <code>true</code> if <code>obj1</code> equals <code>obj2</code>,
     *          <code>false</code> otherwise.
     */
    public static boolean eq(Object obj1, Object obj2) {
        // Identical references, including two nulls, are equal; otherwise a null obj1 is unequal
        // and a non-null obj1 decides through its own equals.
        if (obj1 == obj2) {
            return true;
        } if (obj1 == null) {
            return false;
        } else {
            return obj1.equals(obj2);
        }
    }

    public static int hashCode(Object obj) {
        // Null hashes to 0, consistent with eq treating two nulls as equal.
        if (obj == null) {
            return 0;
        } else {
            return obj.hashCode();
        }
    }

    public static byte[] toByteArray(Object obj) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oo = new ObjectOutputStream(bo);
            // An object that is not serializable makes writeObject throw an IOException, which is
            // rethrown unchecked.
            oo.writeObject(obj);
            oo.flush();
            return bo.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static <E>E fromByteArray(byte[] data, Class<E> type) {
        if (data == null) {
            return null;
        }
        ByteArrayInputStream bi = new ByteArrayInputStream(data);
        try {
            ObjectInputStream oi = new ObjectInputStream(bi);
            Object result = oi.readObject();
            // A null return can mean null data, a stored null, a stored object of another type, or
            // a read failure whose stack trace was printed; callers cannot tell these apart.
            if (result == null) {
                return null;
            }
            if (!type.isInstance(result)) {
                return null;
            }
            return (E)result;
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static boolean isBelowJava16() {
        // Only a 1.x version with a minor below the threshold counts as below, so 1.5 is below
        // Java 6 and any major above 1 never is; the two checks below follow the same rule.
        if (javaMajorVersion <= 1 && javaMinorVersion < 6) {
            return true;
        }
        return false;
    }
    
    public static boolean isBelowJava17() {
        if (javaMajorVersion <= 1 && javaMinorVersion < 7) {
            return true;
        }
        return false;
    }
    
    public static boolean isBelowJava18() {
        if (javaMajorVersion <= 1 && javaMinorVersion < 8) {
            return true;
        }
        return false;
    }

    /**
     * Asks the JVM to collect garbage and run pending finalizers, so that the memory figures read
     * afterwards show the memory actually in use.
     */
    public static void forceGC() {
        System.gc();
        // The second collection can reclaim objects whose finalizers have just run.
        System.runFinalization();
        System.gc();
    }
}
