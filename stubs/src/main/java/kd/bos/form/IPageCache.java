// Stand-in for the host platform: the page cache of a form.
package kd.bos.form;

/**
 * Text values a form keeps by key while it is open.
 */
public interface IPageCache {

    /** The value of the key, or null. */
    String get(String key);

    void put(String key, String value);
}
