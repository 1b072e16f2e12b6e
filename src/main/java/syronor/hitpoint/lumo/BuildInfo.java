/*
 * Static build settings: a debug switch, off by default, and a build stamp.
 */
package syronor.hitpoint.lumo;

public final class BuildInfo {
    public static boolean debugEnabled = false;
    public static String buildDate    = "2016/04/01 11:00";
}
