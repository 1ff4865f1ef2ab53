/*
 * Stand-in for the host platform's cost helper: whether a cost type skips the check that one key
 * is held by one creating organization, read from the flag "iscostcfgbuctrl" of its
 * hsbs_costcfgtype record.
 */
package kd.swc.hsbp.business.cost;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class CostHelper {

    private CostHelper() {
    }

    public static boolean getCostCfgBuCtrlByCostType(Long costTypeId) {
        DynamicObject costType = new SWCDataServiceHelper("hsbs_costcfgtype")
                .queryOne("iscostcfgbuctrl", new QFilter("id", "=", costTypeId).toArray());
        return costType != null && costType.getBoolean("iscostcfgbuctrl");
    }
}
