// Stand-in for the host platform: the type of a data object.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;

/**
 * The type of a data object: its entity name and properties. A typed object (built from form
 * metadata) knows a fixed set of properties; a loose type gains a property on every new key set.
 */
public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final boolean loose;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this(name, false);
    }

    private DynamicObjectType(String name, boolean loose) {
        this.name = name;
        this.loose = loose;
    }

    /** A type without fixed properties, for records and query rows. */
    public static DynamicObjectType loose(String name) {
        return new DynamicObjectType(name, true);
    }

    public String getName() {
        return name;
    }

    public boolean isLoose() {
        return loose;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name, or null. */
    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    /**
     * Adds a field of a metadata kind ("text", "combo=A", "basedata:bd_material", "itemclass:typefield",
     * ...); a text or combo kind may name its default after "=". A reference field also gets its
     * "<name>_id" property (the referenced pk).
     */
    public DynamicProperty addField(String name, String kind) {
        String defaultText = null;
        int eq = kind == null ? -1 : kind.indexOf('=');
        if (eq >= 0) {
            defaultText = kind.substring(eq + 1);
            kind = kind.substring(0, eq);
        }
        String baseKind = kind;
        String ref = null;
        int colon = kind == null ? -1 : kind.indexOf(':');
        if (colon >= 0) {
            baseKind = kind.substring(0, colon);
            ref = kind.substring(colon + 1);
        }
        DynamicProperty property = new DynamicProperty(name, properties.size(), baseKind, ref, defaultText);
        properties.add(property);
        if (property.isReference()) {
            properties.add(new DynamicProperty(name + "_id", properties.size(), "long", null));
        }
        return property;
    }

    /** Adds an entry whose rows are of rowType. */
    public EntryProp addEntry(String name, DynamicObjectType rowType) {
        EntryProp property = new EntryProp(name, properties.size(), rowType);
        properties.add(property);
        return property;
    }
}
