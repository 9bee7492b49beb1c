// Stand-in for the host platform: the developer (ISV) identity.
package kd.bos.entity;

/**
 * The identity of the developer whose extension fields carry its id as prefix.
 */
public class ISVInfo {

    private final String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
