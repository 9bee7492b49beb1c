// Stand-in for the host platform: the rows picked in a list form.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/**
 * The rows a list form returns to its caller.
 */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;
}
