/*
 * Static checks of product and platform: isSMC always answers true, and isLinuxOS tests the
 * os.name system property.
 */
package soltevan.calculator.util;

/**
 * Which product and platform this is.
 */
public class License {
    /**
     * True: this program is the calculator, whose function and comment lines hide their result.
     */
    public static boolean isSMC() {
        return true;
    }

    public static boolean isLinuxOS() {
        // Lower-cased first, so any capitalisation of a name starting with "linux" matches.
        return System.getProperty("os.name").toLowerCase().startsWith("linux");
    }
}
