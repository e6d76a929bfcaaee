// Stand-in for the platform class of this name: the multilingual text service. Only the default
// language exists, so the text passed in is the text returned.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceKey, String project, Object... args) {
        return text;
    }
}
