/*
 * Stand-in for the platform's resource manager: no language packs are installed, so every text
 * is returned in the language it was written in.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
