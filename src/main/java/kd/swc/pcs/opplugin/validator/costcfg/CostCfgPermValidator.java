/*
 * Runs permission checks on cost-setting records only when the operation option variable isimport
 * is "1", and adds a fatal error to each imported entity that fails. validate first gathers, once
 * per batch, the user's permitted organizations, the import data-rule filters and the ids of
 * source data the user may see, plus salary file or employee ids for two bill forms, all keyed on
 * the first entity's bill form name. Each entity is then checked for import permission, creator
 * organization permission, scheme availability under its creator organization, and source data by
 * bill type. A null id list from these lookups means no restriction, while an empty list rejects
 * every entity through validatorDataRule.
 */
package kd.swc.pcs.opplugin.validator.costcfg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 *
 * <p>导入校验</p>
 * <p>导入权限、业务单元一致性、基础资料权限</p>
 */
public class CostCfgPermValidator extends SWCDataBaseValidator {
    private static final Log LOGGER = LogFactory.getLog(CostCfgPermValidator.class);

    @Override
    public void validate() {
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        String importType = variables.get("isimport");
        // Non-import operations skip all checks here, and the variable must be exactly "1".
        if (!"1".equals(importType)){
            return;
        }
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        if (extendedDataEntities.length == 0) {
            return;
        }
        ExtendedDataEntity extendedDataEntityFirst = extendedDataEntities[0];
        // Every permission query below uses this value from the first entity, so the whole batch
        // is treated as one bill type.
        String billFormId = extendedDataEntityFirst.getDataEntity().getDataEntityType().getName();
        String checkRightAppId = getCheckRightAppId("1ANC8T4UC434");
        // 导入数据时权限
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", checkRightAppId, billFormId, "47150e89000000ac");
        // 校验导入时的数据权限条件
        List<QFilter> resultFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("1ANC8T4UC434", billFormId, "4730fc9f000003ae");
        // 基础数据权限
        List<Long> sourceIdList = getDataRulePermId(billFormId, "source");
        // 成本薪资项目当前业务组织数据权限，根据薪资档案进行控制
        List<Long> salaryFileIdList = new ArrayList<>(10);
        // For other forms salaryFileIdList stays an empty list, but it is only read for
        // pcs_costsalaryitemcfg, so that empty value never causes an error.
        if ("pcs_costsalaryitemcfg".equals(billFormId)) {
            salaryFileIdList = getDataRulePermId(billFormId, "creatorobj");
        }
        // 成本人员当前业务组织数据权限
        List<Long> empIdList = new ArrayList<>(10);
        if ("pcs_costempcfg".equals(billFormId)) {
            empIdList = getDataRuleEmployeeQueryPermId();
        }

        // Cache from creator organization id to the scheme ids usable under it, shared across the
        // loop so an organization is usually queried once.
        Map<Long, List<Long>> orgIdAndCostAdaptionIdListMap = new HashMap<>(16);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // With no permission result, or with permission on all organizations, the entity is
            // skipped entirely, including the scheme and source data checks. The result is the
            // same for every entity, so either case skips the whole batch.
            if (hasPermOrgResult == null) {
                continue;
            }
            boolean isAllUser = hasPermOrgResult.hasAllOrgPerm();
            if (isAllUser) {
                continue;
            }
            // All checks run even after one fails, so an entity can collect several fatal error
            // messages.
            checkImportPerm(resultFilter, extendedDataEntity);
            checkCreatorOrgPerm(hasPermOrgResult, extendedDataEntity);
            DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
            Long createOrgId = costCfgDy.getLong("createorg.id");
            // 组装按业务组织：人力成本维度方案id
            initOrgIdAndCostAdaptionIdListMap(createOrgId, orgIdAndCostAdaptionIdListMap);
            // 人力成本维度方案按业务组织控制权限
            checkAdaptionOrgPerm(orgIdAndCostAdaptionIdListMap, extendedDataEntity);
            // 按单据类型校验
            checkPermByBillType(billFormId, sourceIdList, salaryFileIdList, empIdList, extendedDataEntity);
        }
    }

    /**
     * Reads the cached scheme ids for the creator organization, so
     * initOrgIdAndCostAdaptionIdListMap must have run for that organization first. A scheme not in
     * the list, or an empty list, gives the fatal error with the organization and scheme names
     * filled in.
     */
    private void checkAdaptionOrgPerm(Map<Long, List<Long>> orgIdAndCostAdaptionIdListMap, ExtendedDataEntity extendedDataEntity) {
        DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
        long costAdapterId = costCfgDy.getLong("costadapter.id");
        String costAdapterName = costCfgDy.getString("costadapter.name");
        String createOrgName = costCfgDy.getString("createorg.name");
        Long createOrgId = costCfgDy.getLong("createorg.id");
        List<Long> costAdaptionIdList = orgIdAndCostAdaptionIdListMap.get(createOrgId);

        String errorMsg = ResManager.loadKDString("算发薪管理组织“{0}”下人力成本维度方案“{1}”不可用。", "CostCfgPermValidator_9",
                "swc-pcs-opplugin", new Object[]{createOrgName, costAdapterName});
        validatorDataRule(costAdaptionIdList, extendedDataEntity, costAdapterId, errorMsg);
    }

    /**
     * Fills the cache entry for the organization by querying lcs_costadaption with the platform's
     * base data filter for that organization. An entry that is missing or empty triggers a new
     * query, so an organization with no usable schemes is queried again for every entity. The map
     * is changed in place, and the returned map is the same object, which callers ignore.
     */
    private Map<Long, List<Long>> initOrgIdAndCostAdaptionIdListMap(Long createOrgId, Map<Long, List<Long>> orgIdAndCostAdaptionIdListMap) {
        List<Long> costAdaptionIdList = orgIdAndCostAdaptionIdListMap.get(createOrgId);
        if (CollectionUtils.isEmpty(costAdaptionIdList)) {
            // 控制方案的组织数据权限
            QFilter costAdaptionBuFilter = BaseDataServiceHelper.getBaseDataFilter("lcs_costadaption", createOrgId);
            costAdaptionIdList = new ArrayList<>(10);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("lcs_costadaption");
            DynamicObject[] costAdaptionDys = helper.query("id", new QFilter[]{costAdaptionBuFilter});
            for (int i = 0; i < costAdaptionDys.length; i++) {
                DynamicObject costAdaptionDy = costAdaptionDys[i];
                costAdaptionIdList.add(costAdaptionDy.getLong("id"));
            }
        }
        orgIdAndCostAdaptionIdListMap.put(createOrgId, costAdaptionIdList);
        return orgIdAndCostAdaptionIdListMap;
    }

    private void checkImportPerm(List<QFilter> resultFilter, ExtendedDataEntity extendedDataEntity) {
        // A null filter list is taken as no import permission, while an empty list passes.
        if (null == resultFilter) {
            String errorMsg = ResManager.loadKDString("当前用户无导入权限，请确认后再导入。", "CostCfgPermValidator_1",
                    "swc-pcs-opplugin", new Object[0]);
            addFatalErrorMessage(extendedDataEntity, errorMsg);
        }
    }

    private void checkCreatorOrgPerm(HasPermOrgResult hasPermOrgResult, ExtendedDataEntity extendedDataEntity) {
        DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
        long creatorOrgId = costCfgDy.getLong("createorg.id");
        List<Long> hasPermOrgList = hasPermOrgResult.getHasPermOrgs();
        // A null organization list is treated as empty, so the creator organization check then
        // fails for every entity.
        if (hasPermOrgList == null) {
            hasPermOrgList = new ArrayList<>();
        }
        Set<Long> hasPermOrgSets = new HashSet<>(hasPermOrgList);
        if(!hasPermOrgSets.contains(creatorOrgId)){
            String errorMsg = ResManager.loadKDString("当前用户无该成本设置的权限，请确认后再导入。", "CostCfgPermValidator_2",
                    "swc-pcs-opplugin", new Object[0]);
            addFatalErrorMessage(extendedDataEntity, errorMsg);
        }
    }

    /**
     * Dispatches the source-data checks by bill form, and forms not listed get no source-data
     * check. pcs_costempcfg is checked against both the source rule ids and the employee query
     * ids. pcs_costsalaryitemcfg is checked against salary item ids from source.id and salary file
     * ids from creatorobj.id. Each of these two forms can therefore add two errors.
     */
    private void checkPermByBillType(String billFormId, List<Long> sourceIdList, List<Long> salaryFileIdList, List<Long> empIdList, ExtendedDataEntity extendedDataEntity) {
        switch (billFormId){
            case "pcs_costitemcfg":
                checkSalaryItemDataRule(sourceIdList, extendedDataEntity);
                break;
            case "pcs_costpostcfg":
                checkPostDataRule(sourceIdList, extendedDataEntity);
                break;
            case "pcs_costempcfg":
                checkEmpDataRule(sourceIdList, extendedDataEntity);
                checkEmpDataRule(empIdList, extendedDataEntity);
                break;
            case "pcs_costdeptcfg":
                checkDeptDataRule(sourceIdList, extendedDataEntity);
                break;
            case "pcs_costsalaryfilecfg":
                checkSalaryFileDataRule(sourceIdList, extendedDataEntity, "source.id");
                break;
            case "pcs_costsalaryitemcfg":
                checkSalaryItemDataRule(sourceIdList, extendedDataEntity);
                checkSalaryFileDataRule(salaryFileIdList, extendedDataEntity, "creatorobj.id");
                break;
            default:
                break;
        }
    }

    /**
     * idKey chooses which reference holds the salary file: source.id for salary file settings,
     * creatorobj.id for salary item settings.
     */
    private void checkSalaryFileDataRule(List<Long> salaryFileIdList, ExtendedDataEntity extendedDataEntity, String idKey) {
        DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
        long salaryFileId = costCfgDy.getLong(idKey);

        String errorMsg = ResManager.loadKDString("当前用户无薪资档案的权限，请确认后再导入。", "CostCfgPermValidator_4",
                "swc-pcs-opplugin", new Object[0]);
        validatorDataRule(salaryFileIdList, extendedDataEntity, salaryFileId, errorMsg);
    }

    /**
     * 校验数据权限提示信息
     */
    private void validatorDataRule(List<Long> baseDataIdList, ExtendedDataEntity extendedDataEntity, long baseDataId, String errorMsg) {
        // There are three outcomes. A null list means no data rule applies and the entity passes,
        // an empty list means nothing is permitted and the entity fails, and otherwise the id must
        // be in the list. Example: list [5, 7] with id 9 fails, and with id 7 it passes.
        if (baseDataIdList != null && baseDataIdList.isEmpty()){
            addFatalErrorMessage(extendedDataEntity, errorMsg);
            LOGGER.info("CostCfgPermValidator validatorDataRule baseDataIdList is empty");
        } else if (baseDataIdList != null && !baseDataIdList.contains(baseDataId)){
            addFatalErrorMessage(extendedDataEntity, errorMsg);
            LOGGER.info("CostCfgPermValidator validatorDataRule baseDataIdList is not contains :{}", baseDataIdList);
        }
    }

    private void checkSalaryItemDataRule(List<Long> salaryItemIdList, ExtendedDataEntity extendedDataEntity) {
        DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
        long costSalaryItemId = costCfgDy.getLong("source.id");
        String errorMsg = ResManager.loadKDString("当前用户无薪酬项目的权限，请确认后再导入。", "CostCfgPermValidator_5",
                "swc-pcs-opplugin", new Object[0]);
        validatorDataRule(salaryItemIdList, extendedDataEntity, costSalaryItemId, errorMsg);
    }

    private void checkDeptDataRule(List<Long> deptIdList, ExtendedDataEntity extendedDataEntity) {
        DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
        long costDeptId = costCfgDy.getLong("source.id");
        String errorMsg = ResManager.loadKDString("当前用户无组织的权限，请确认后再导入。", "CostCfgPermValidator_6",
                "swc-pcs-opplugin", new Object[0]);
        validatorDataRule(deptIdList, extendedDataEntity, costDeptId, errorMsg);
    }

    private void checkEmpDataRule(List<Long> empIdList, ExtendedDataEntity extendedDataEntity) {
        DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
        long empId = costCfgDy.getLong("source.id");
        String errorMsg = ResManager.loadKDString("当前用户无人员的权限，请确认后再导入。", "CostCfgPermValidator_7",
                "swc-pcs-opplugin", new Object[0]);
        validatorDataRule(empIdList, extendedDataEntity, empId, errorMsg);
    }

    private void checkPostDataRule(List<Long> postIdList, ExtendedDataEntity extendedDataEntity) {
        DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
        long postId = costCfgDy.getLong("source.id");
        String errorMsg = ResManager.loadKDString("当前用户无岗位的权限，请确认后再导入。", "CostCfgPermValidator_8",
                "swc-pcs-opplugin", new Object[0]);
        validatorDataRule(postIdList, extendedDataEntity, postId, errorMsg);
    }

    /**
     * 获取数据权限的id
     */
    private List<Long> getDataRulePermId(String billFormId, String propertiesKey) {
        // Builds the current user's data-rule filter for the given property of the form, then
        // loads the ids that filter allows from the entity the form maps to.
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter dataRuleFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434",
                billFormId, propertiesKey, "47156aff000000ac");

        QFilter salaryItemBaseDataBuFilter = null;
        // With no data rule the result is null, meaning no restriction. The exception is
        // pcs_costitemcfg, which falls back to the salary item organization filter, and that
        // filter also being null returns null.
        if (null == dataRuleFilter) {
            if(!"pcs_costitemcfg".equals(billFormId)) {
                return null;
            }
            // 成本当前业务组织数据权限，根据薪资项目进行控制
            salaryItemBaseDataBuFilter = getSalaryItemBuFilter();
            if (null == salaryItemBaseDataBuFilter){
                return null;
            }
        }

        // For pcs_costitemcfg the organization filter is joined to the data rule with or when both
        // exist, and used alone when only it exists.
        if ("pcs_costitemcfg".equals(billFormId)) {
            if (dataRuleFilter != null && salaryItemBaseDataBuFilter != null){
                dataRuleFilter.or(salaryItemBaseDataBuFilter);
            }else if (salaryItemBaseDataBuFilter != null){
                dataRuleFilter = salaryItemBaseDataBuFilter;
            }
        }

        // 薪资项目id，薪资档案当前业务组织数据权限
        List<Long> permIds = new ArrayList<>(10);
        String number = getQueryBillNumber(billFormId);
        // Forms without a mapped entity return an empty list, which validatorDataRule treats as no
        // permission.
        if(SWCStringUtils.isEmpty(number)){
            return permIds;
        }else if ("creatorobj".equals(propertiesKey)) {
            number = "hsas_salaryfile";
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(number);
        DynamicObject[] queryResults = helper.query("id", new QFilter[]{dataRuleFilter});
        DynamicObject queryResult;
        for (int i = 0; i < queryResults.length; i++) {
            queryResult = queryResults[i];
            permIds.add(queryResult.getLong("id"));
        }
        return permIds;
    }

    /**
     * 获取登录人员的数据权限id
     */
    private List<Long> getDataRuleEmployeeQueryPermId() {
        // Loads the employee ids allowed by the current user's data rule on the employee property
        // of pcs_costempcfg, from hrpi_employeef7query. It returns null when no rule exists, which
        // lets every entity pass the second employee check.
        long currUserId = RequestContext.get().getCurrUserId();
        // 成本人员数据权限
        QFilter empDataRuleFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434",
                "pcs_costempcfg", "employee", "47156aff000000ac");
        if (null == empDataRuleFilter) {
            return null;
        }
        // 当前业务组织数据权限-人员
        List<Long> empIds = new ArrayList<>(10);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_employeef7query");
        DynamicObject[] queryResults = helper.query("id,name,number", new QFilter[]{empDataRuleFilter});
        for (DynamicObject queryResult : queryResults) {
            long id = queryResult.getLong("id");
            empIds.add(id);
        }
        return empIds;
    }

    private void addSalaryItemBuFilter(QFilter dataRuleFilter) {

    }

    /**
     * Returns a salary item base data filter limited to the organizations the user holds on
     * pcs_costitemcfgperm. It returns null when there is no permission result or the user has all
     * organizations, which in getDataRulePermId leads to no restriction.
     */
    private QFilter getSalaryItemBuFilter() {
        QFilter salaryItemBaseDataBuFilter = null;
        String checkRightAppId = getCheckRightAppId("1ANC8T4UC434");
        // 薪酬项目成本设置的有权组织
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", checkRightAppId, "pcs_costitemcfgperm", "47150e89000000ac");
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            salaryItemBaseDataBuFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", hasPermOrgResult.getHasPermOrgs(), true);
        }
        return salaryItemBaseDataBuFilter;
    }

    /**
     * Maps a cost-setting form to the entity whose ids are queried for data rules, and unknown
     * forms get an empty name.
     */
    private String getQueryBillNumber(String billFormId) {
        String number = "";
        if ("pcs_costdeptcfg".equals(billFormId)) {
            number = "haos_adminorghrf7";
        } else if ("pcs_costitemcfg".equals(billFormId)) {
            number = "hsbs_salaryitem";
        } else if ("pcs_costempcfg".equals(billFormId)) {
            number = "hsbs_employee";
        } else if ("pcs_costpostcfg".equals(billFormId)) {
            number = "hbpm_positionhrf7";
        } else if ("pcs_costsalaryitemcfg".equals(billFormId)) {
            number = "hsbs_salaryitem";
        } else if ("pcs_costsalaryfilecfg".equals(billFormId)) {
            number = "hsas_salaryfile";
        }
        return number;
    }
}
