/*
 * Checks salary item cost settings with a quality name: a record fails when another current
 * pcs_costitemcfg record (another boid) with the same source, cost adapter and creating
 * organization already has that quality name. A boid of 0 stands for the record's own id.
 */
package kd.swc.pcs.opplugin.validator.costcfg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class CostItemCfgQualitySaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costitemcfg");
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
            String qualityName = costCfgDy.getString("qualityname");
            if (SWCStringUtils.isEmpty(qualityName)) {
                continue;
            }
            long boid = getBoid(costCfgDy);
            QFilter filter = new QFilter("source", "=", costCfgDy.getLong("source.id"));
            filter.and(new QFilter("costadapter", "=", costCfgDy.getLong("costadapter.id")));
            filter.and(new QFilter("createorg", "=", costCfgDy.getLong("createorg.id")));
            filter.and(new QFilter("iscurrentversion", "=", "1"));
            filter.and(new QFilter("qualityname", "=", qualityName));
            // The boid is compared here, so that a stored record with boid 0 counts by its own id.
            for (DynamicObject other : helper.query("id,boid", filter.toArray())) {
                if (getBoid(other) != boid) {
                    addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString(
                        "相同薪酬项目、人力成本维度方案和创建组织下已存在资质“{0}”。",
                        "CostItemCfgQualitySaveValidator_1", "swc-pcs-opplugin",
                        new Object[] {qualityName}));
                    break;
                }
            }
        }
    }

    private long getBoid(DynamicObject costCfgDy) {
        long boid = costCfgDy.getLong("boid");
        return boid == 0L ? costCfgDy.getLong("id") : boid;
    }
}
