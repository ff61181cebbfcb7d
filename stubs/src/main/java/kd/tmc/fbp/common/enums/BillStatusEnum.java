/*
 * Stand-in for the foundation library's bill status enum.
 */
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
