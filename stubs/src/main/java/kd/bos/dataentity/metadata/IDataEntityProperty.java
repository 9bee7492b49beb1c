// Stand-in for the host platform: a property of an entity type.
package kd.bos.dataentity.metadata;

/**
 * A property of an entity type: its name and its position among the type's properties.
 */
public interface IDataEntityProperty {

    String getName();

    /** The position of the property in its type; the index of its biz-changed flag. */
    int getOrdinal();
}
