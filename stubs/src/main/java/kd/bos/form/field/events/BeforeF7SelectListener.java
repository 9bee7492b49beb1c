// Stand-in for the host platform: a listener called before a basedata list opens.
package kd.bos.form.field.events;

/**
 * Hears a basedata field's list being opened, before it shows.
 */
public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
