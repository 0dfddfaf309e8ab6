/*
 * Stand-in for the platform's query filter, "=" only: a reference field matches on the id it holds.
 */
package kd.bos.orm.query;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        if (!"=".equals(cp)) {
            throw new UnsupportedOperationException(cp);
        }
        this.property = property;
        this.value = value;
    }

    public boolean test(DynamicObject record) {
        Object field = record.get(property);
        if (field instanceof DynamicObject) {
            field = ((DynamicObject) field).getPkValue();
        }
        return String.valueOf(field).equals(String.valueOf(value));
    }
}
