/*
 * Reads a cost setup constant, the pcs_costsegstore record holding one combination of segment
 * values.
 */
package kd.swc.pcs.business.costcfg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;

public final class CostSetUpHelper {

    private CostSetUpHelper() {
    }

    /**
     * 根据id查询设置常数，不存在时返回null
     */
    public static DynamicObject querySetUpConstObjById(long id) {
        return new SWCDataServiceHelper("pcs_costsegstore").queryOne(SWCEntityServiceHelper.getSelectProperties("pcs_costsegstore"), new QFilter("id", "=", id).toArray());
    }
}
