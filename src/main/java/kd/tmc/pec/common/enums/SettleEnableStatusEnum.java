/*
 * Maps the two status names to the string codes stored in each application's status field; callers
 * compare the stored text with getValue.
 */
package kd.tmc.pec.common.enums;

/**
 * 启用设置中业务应用的状态，即 <bizapp>status 字段的值
 */
public enum SettleEnableStatusEnum {
    // 已启用
    ENABLED("1"),
    // 已结账
    SETTLED("2");

    private final String value;

    SettleEnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
