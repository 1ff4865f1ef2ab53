/*
 * Checks, for a batch of cost-setting records, that the country/region on each record's source
 * data matches the country of its human cost dimension scheme. The bill form name of the first
 * entity picks both the source property key and the error text once. validatorCountry then applies
 * them to every entity in the batch and adds a fatal error for each mismatch. Only schemes whose
 * area type is "2" are compared.
 */
package kd.swc.pcs.opplugin.validator.costcfg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class CostCfgCountryValidator extends SWCDataBaseValidator {

	@Override
    public void validate() {
		 ExtendedDataEntity[] extendedDataEntities = getDataEntities();
		 if (extendedDataEntities.length == 0) {
	            return;
	     }
		 // The key and the message are taken from the first entity only, so every entity in the
		 // batch is read with the same property path.
		 ExtendedDataEntity extendedDataEntity = extendedDataEntities[0];
		 String countryKey = getCountryKey(extendedDataEntity);
		 String errorCountryMessage = getErrorCountryMessage(extendedDataEntity);

		 validatorCountry(extendedDataEntities, countryKey, errorCountryMessage);
	}
	
	private void validatorCountry(ExtendedDataEntity[] extendedDataEntities, String countryKey,
			String errorCountryMessage) {
		// Combined with the "source." prefix below: a pcs_costpostcfg bill gives countryKey
		// "countryregion" and reads "source.countryregion.id".
		String sourceCountryKey = countryKey + ".id";
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
			 // 仅当人力成本维度方案的“地区范围”为2时校验“国家/地区”
			String costAdapterAreaType = costCfgDy.getString("costadapter.areatype");
			if ("2".equals(costAdapterAreaType)) {
				// 人力成本维度方案的“国家/地区”
				long costAdapterCountryId = costCfgDy.getLong("costadapter.country.id");
				// 源数据的“国家/地区”相关的key
				long sourceCountryId = costCfgDy.getLong("source." + sourceCountryKey);
				// Example: scheme country 1001 and source country 1002 give a fatal error for that
				// entity only, and the remaining entities are still checked.
				if (costAdapterCountryId != sourceCountryId) {
					addFatalErrorMessage(extendedDataEntity, errorCountryMessage);
				}
			}
		}
	}
	
	/**
	 * Form names not listed here, such as pcs_costitemcfg, fall back to the "country" property.
	 */
	private String getCountryKey(ExtendedDataEntity extendedDataEntity) {
		String billName = extendedDataEntity.getDataEntity().getDataEntityType().getName();
		String countryKey;
		if ("pcs_costdeptcfg".equals(billName)) {
			countryKey = "companyarea";
		} else if ("pcs_costpostcfg".equals(billName)) {
			countryKey = "countryregion";
		} else if ("pcs_costsalaryfilecfg".equals(billName)) {
			countryKey = "payrollregion";
		} else {
			countryKey = "country";
		}
		return countryKey;
	}

	private String getErrorCountryMessage(ExtendedDataEntity extendedDataEntity) {
		String remark = "";
		String billFormId = extendedDataEntity.getDataEntity().getDataEntityType().getName();
		if ("pcs_costitemcfg".equals(billFormId)){
			remark = ResManager.loadKDString("薪酬项目与人力成本维度方案的“国家/地区”必须一致。","CostCfgCountryValidator_2","swc-pcs-opplugin",new Object[0]);
		} else if ("pcs_costdeptcfg".equals(billFormId)){
			remark = ResManager.loadKDString("行政组织与人力成本维度方案的“国家/地区”必须一致。","CostCfgCountryValidator_3","swc-pcs-opplugin",new Object[0]);
		} else if ("pcs_costpostcfg".equals(billFormId)){
			remark = ResManager.loadKDString("岗位与人力成本维度方案的“国家/地区”必须一致。","CostCfgCountryValidator_4","swc-pcs-opplugin",new Object[0]);
		} else if ("pcs_costsalaryfilecfg".equals(billFormId)){
			remark = ResManager.loadKDString("薪资档案的“发薪管理属地”，与人力成本维度方案的“国家/地区”必须一致。","CostCfgCountryValidator_5","swc-pcs-opplugin",new Object[0]);
		} else if ("pcs_costsalaryitemcfg".equals(billFormId)){
			remark = ResManager.loadKDString("薪资档案的“发薪管理属地”与薪酬项目的“国家/地区”及人力成本维度方案的“国家/地区”必须一致。","CostCfgCountryValidator_6","swc-pcs-opplugin",new Object[0]);
		}
		return remark;
	}
}
