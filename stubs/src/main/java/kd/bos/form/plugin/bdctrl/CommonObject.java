// Stand-in for the host platform: a plain id and name pair.
package kd.bos.form.plugin.bdctrl;

/**
 * An id and a name.
 */
public class CommonObject {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
