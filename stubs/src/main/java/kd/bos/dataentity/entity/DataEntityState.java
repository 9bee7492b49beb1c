// Stand-in for the host platform: the state flags of a data object.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.BitSet;

/**
 * The biz-changed flags of an object, one per property ordinal.
 */
public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BitSet bizChanged = new BitSet();

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.get(ordinal);
    }
}
