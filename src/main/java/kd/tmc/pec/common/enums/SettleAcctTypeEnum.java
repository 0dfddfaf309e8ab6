package kd.tmc.pec.common.enums;

/**
 * 结账日志类型，即 pec_financialcloselog 的 logtype 字段的值
 */
public enum SettleAcctTypeEnum {
    // 结账
    CLOSEPERIOD("closeperiod"),
    // 反结账
    ANTICLOSEPERIOD("anticloseperiod");

    private final String value;

    SettleAcctTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
