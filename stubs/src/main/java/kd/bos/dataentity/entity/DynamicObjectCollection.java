/*
 * Stand-in for the platform's collection of entry rows (or of query rows).
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient MainEntityType rowType;

    public DynamicObjectCollection(MainEntityType rowType) {
        this.rowType = rowType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        for (String field : rowType.getAllFields().keySet()) {
            row.set(field, rowType.getDefaultValue(field));
        }
        add(row);
        return row;
    }
}
