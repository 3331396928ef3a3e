/*
 * Checks that the running JVM's java.version is at least the dotted version in the first argument;
 * if lower, it prints "Failed" and exits with status 1, and with no argument nothing is checked.
 */
package lanrorix;

import java.util.StringTokenizer;

public class TestJava {
    public static void main(String[] args) {
        if(args.length > 0) {
            int[] version = getVersion(args[0], 0);
            // Padding to the required length lets the loop index every part, so missing trailing
            // parts count as 0.
            int[] sysVersion = getVersion(System.getProperty("java.version"), version.length);
            for(int i=0; i < version.length; i++) {
                // The first differing part decides, and equal versions pass.
                if(sysVersion[i] > version[i]) {
                    return;
                } else if(sysVersion[i] < version[i]) {
                    System.err.println("Failed");
                    System.exit(1);
                }
            }
        }
    }

    private static int[] getVersion(String ver, int minLen) {
        StringTokenizer st = new StringTokenizer(ver, ".");
        int numToks = st.countTokens();
        String[] vals = new String[numToks];
        for(int i=0; i < numToks; i++) {
            vals[i] = st.nextToken();
        }
        int[] arret = new int[Math.max(vals.length, minLen)];
        for(int i=0; i < vals.length; i++) {
            try {
                // A part such as "0_292" fails to parse and stays 0.
                arret[i] = Integer.parseInt(vals[i]);
            } catch (NumberFormatException nfe) {
                // non-numeric parts are left as 0
            }
        }
        return arret;
    }

}
