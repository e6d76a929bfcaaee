// Stand-in for the neighbouring application's class of this name: parameters come from system
// properties named <app>.<key>, blank when unset.
package kd.pmgt.pmbs.common.utils;

public class SystemParamHelper {

    public static Object getSystemParameter(String key, String app) {
        return System.getProperty(app + "." + key, "");
    }

    public static Object getAppParameter(String key, String app) {
        return System.getProperty(app + "." + key, "");
    }
}
