/*
 * Stand-in for the host platform's cost constants: the hsbs_costcfgtype id of the salary item
 * cost setting.
 */
package kd.swc.hsbp.common.constants;

public final class SWCCostConstants {

    public static final Long COST_TYPE_ITEM = 2L;

    private SWCCostConstants() {
    }
}
