// Stand-in for the host platform: a text with one value per language.
package kd.bos.dataentity.entity;

/**
 * A text with one value per language; the project only creates an empty one.
 */
public class LocaleString {

    public LocaleString() {
    }
}
