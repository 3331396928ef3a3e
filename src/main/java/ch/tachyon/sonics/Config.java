package ch.tachyon.sonics;

import org.welrano.common.utils.Platform;

public class Config {

    public static final String APP_NAME = "Tachyon Sonics";
    public static final String APP_VERSION = "0.1.0.0 (alpha)";
    public static final String RELEASE_DATE = "2013-05-01";
    public static final String APP_EDITION = "Free Edition";
    public static final String COPYRIGHT = "© 2011-2013 Sample Soundware";
    public static final String BINARY_LICENSE = "FW-NC";
    public static final String BINARY_LICENSE_TOOLTIP = "Freeware for non-commercial use only";

    public static String getFullAppName() {
        String flag = "";
        // When Platform reports an interpreted run, a dot is appended to the end of the full name.
        if (Platform.isInterpreted()) {
            flag = ".";
        }
        return APP_NAME + ' ' + APP_VERSION + " / " + COPYRIGHT + flag;
    }
}
