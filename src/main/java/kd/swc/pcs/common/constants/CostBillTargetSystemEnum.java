/*
 * The finance systems an allot bill can be handed to, each with the code stored in the bill's and
 * the finance parameter's targetsystem field.
 */
package kd.swc.pcs.common.constants;

/**
 * 成本分摊单对接目标系统
 */
public enum CostBillTargetSystemEnum {

    KINGDEE_GALAXY("1"),
    KINGDEE_CLOUD("2");

    private final String code;

    CostBillTargetSystemEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
