// Stand-in for the host platform: a field of an entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A field of an entity type. The kind is one of the metadata kinds (text, combo, int, long,
 * decimal, bool, date, basedata, itemclass); it is null for a field added to a loose object.
 */
public class DynamicProperty implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int ordinal;
    private final String kind;
    private final String refEntity;
    private final String defaultText;

    public DynamicProperty(String name, int ordinal, String kind, String refEntity) {
        this(name, ordinal, kind, refEntity, null);
    }

    public DynamicProperty(String name, int ordinal, String kind, String refEntity, String defaultText) {
        this.name = name;
        this.ordinal = ordinal;
        this.kind = kind;
        this.refEntity = refEntity;
        this.defaultText = defaultText;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public String getKind() {
        return kind;
    }

    /** The referenced entity of a basedata field; the type-field key of an itemclass field. */
    public String getRefEntity() {
        return refEntity;
    }

    /**
     * The value a new object starts with: the metadata's default text ("combo=A") when it has one,
     * zero for numbers, false for bool, null otherwise.
     */
    public Object getDefault() {
        if (defaultText != null) {
            return defaultText;
        }
        if ("int".equals(kind)) {
            return 0;
        }
        if ("long".equals(kind)) {
            return 0L;
        }
        if ("decimal".equals(kind)) {
            return BigDecimal.ZERO;
        }
        if ("bool".equals(kind)) {
            return Boolean.FALSE;
        }
        return null;
    }

    /** Whether the value is a reference to another object (basedata or itemclass). */
    public boolean isReference() {
        return "basedata".equals(kind) || "itemclass".equals(kind);
    }
}
