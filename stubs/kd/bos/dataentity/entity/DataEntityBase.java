/*
 * Stand-in for the platform's data entity base: a record whose primary key is its "id" field.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object get(String name);

    public Object getPkValue() {
        return get("id");
    }
}
