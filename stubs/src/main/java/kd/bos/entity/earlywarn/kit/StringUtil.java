// Stand-in for the host platform: text helpers.
package kd.bos.entity.earlywarn.kit;

/**
 * Null-safe text checks.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
