// Stand-in for the host platform: a listener of a basedata field.
package kd.bos.form.field.events;

/**
 * Marks a listener of a basedata field; it has no method of its own.
 */
public interface BasedataEditListener {
}
