// Stand-in for the host platform: a listener of hyperlink clicks in a grid.
package kd.bos.form.events;

/**
 * Marks a listener of a grid's hyperlink clicks; the stand-in raises none.
 */
public interface HyperLinkClickListener {
}
