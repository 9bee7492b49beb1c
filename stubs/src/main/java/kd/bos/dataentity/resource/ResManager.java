// Stand-in for the host platform: localized texts.
package kd.bos.dataentity.resource;

/**
 * Localized texts; here every text is its own translation.
 */
public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String id, String project, Object... args) {
        return text;
    }
}
