/*
 * Checks that the effective date (bsed) of a salary file cost setting is not before the salary
 * file's first effective date, or its effective date when it has no first one. The salary file is
 * the "source" of pcs_costsalaryfilecfg and the "creatorobj" of pcs_costsalaryitemcfg. A record
 * without bsed, or whose salary file has neither date, passes.
 */
package kd.swc.pcs.opplugin.validator.costcfg;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class CostSalaryfileBsedValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
            Date bsed = costCfgDy.getDate("bsed");
            Date fileBsed = getSalaryFileBsed(costCfgDy);
            if (bsed != null && fileBsed != null && bsed.before(fileBsed)) {
                String fileBsedText = new SimpleDateFormat("yyyy-MM-dd").format(fileBsed);
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString(
                    "生效日期不能早于薪资档案的生效日期“{0}”。", "CostSalaryfileBsedValidator_1",
                    "swc-pcs-opplugin", new Object[] {fileBsedText}));
            }
        }
    }

    private Date getSalaryFileBsed(DynamicObject costCfgDy) {
        String fileKey = "pcs_costsalaryitemcfg".equals(costCfgDy.getDataEntityType().getName())
            ? "creatorobj" : "source";
        Date firstBsed = costCfgDy.getDate(fileKey + ".firstbsed");
        return firstBsed != null ? firstBsed : costCfgDy.getDate(fileKey + ".bsed");
    }
}
