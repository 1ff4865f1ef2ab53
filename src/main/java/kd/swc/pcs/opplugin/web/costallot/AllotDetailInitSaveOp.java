/*
 * Fills in the blank fields of cost allocation detail records during a save, inside the operation
 * transaction. setAllotDetailInfo loads, in one query each, the hsas_calperson rows for the
 * records' salary files and the hsas_payrollgrp rows for those persons' task payroll group
 * versions. For each record it then applies values from the calc person, the calc task, general
 * defaults and exchange rates, in that order. Each step writes a field only when it is null, empty
 * or zero, so values already present are kept.
 */
package kd.swc.pcs.opplugin.web.costallot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallot.service.PCSAllotExrateService;

/**
 * @program: swc-pcs
 * @description: 成本分摊核算单进行保存操作的OP，第一步：根据成本分摊核算单的【薪酬核算人员ID】找到薪酬核算人员为其赋值
 */
public final class AllotDetailInitSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Adds every field of the bill entity to the loaded keys, so the reads in the later steps see
     * loaded data.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // 获取所有字段
        List<String> allFields = SWCEntityServiceHelper.getAllFields(billEntityType);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(allFields);

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {

        DynamicObject[] dataEntities = args.getDataEntities();

        // 增加判空
        if (dataEntities.length == 0) {
            // With no records there is nothing to fill, and both lookup queries are skipped.
            return;
        }

        // 根据不同的dataEntities对AllotDetail中的属性进行赋值
        setAllotDetailInfo(dataEntities);

    }

    /**
     * Uses two queries for the whole batch instead of two per record, then matches the results in
     * memory.
     */
    private void setAllotDetailInfo(DynamicObject[] dataEntities) {

        // 成本分摊核算单对应的薪酬核算人员ID列表
        List<Long> salaryFileIdList = new ArrayList<>(10);

        for (DynamicObject allotDetailDy : dataEntities) {

            long salaryFileId = allotDetailDy.getLong("salaryfile.id");

            // Adds one entry per record, so the IN filter below may receive duplicate IDs.
            salaryFileIdList.add(salaryFileId);

        }

        // 装载任务-人员关系及其信息的Map集合
        Map<String, DynamicObject> salaryFileIdAndCalPersonMap = new HashMap<>(16);

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");

        // 查询条件：薪酬核算人员（ID）
        QFilter calPersonFilter = new QFilter("salaryfile", "in", salaryFileIdList);

        // Matches calc persons by salary file only, so rows from other tasks are loaded too; the
        // loop below narrows each record to its own task through the composite key.
        DynamicObject[] calPersonArray = calPersonHelper.load(
                "id,caltask,salaryfile,onholdstatus,calresultid,adminorg,empposorgrelsndet.company,"
                        + "empposorgrelsndet.adminorg,empgroup,empentrelsndet.laborreltype,"
                        + "empentrelsndet.laborrelstatus", new QFilter[] {calPersonFilter});

        // 将查询到的核算人员按“任务_档案”装入Map，并收集发薪组版本ID
        List<Long> payrollGroupVIdList = new ArrayList<>(10);

        for (DynamicObject calPersonDy : calPersonArray) {

            long calTaskId = calPersonDy.getLong("caltask.id");
            long salaryFileId = calPersonDy.getLong("salaryfile.id");

            // Builds a key from task and salary file, e.g. task 1001 and file 2002 give
            // "1001_2002". If two calc persons share a key, the one loaded later replaces the
            // earlier one.
            String key = calTaskId + "_" + salaryFileId;

            salaryFileIdAndCalPersonMap.put(key, calPersonDy);

            // Collects the version ID of the payroll group on the person's task, one entry per
            // calc person. That ID is the key used for the payroll group lookup below.
            long payrollGroupVId = calPersonDy.getLong("caltask.payrollgroupv.id");
            payrollGroupVIdList.add(payrollGroupVId);

        }

        Map<Long, DynamicObject> payrollGrpIdAndDyMap = new HashMap<>(16);

        SWCDataServiceHelper payrollGrpHelper = new SWCDataServiceHelper("hsas_payrollgrp");

        // 查询条件：薪酬发薪组ID
        QFilter payrollGrpFilter = new QFilter("id", "in", payrollGroupVIdList);

        DynamicObject[] payrollGrpArray =
                payrollGrpHelper.load("id,currency,exratetable,org", new QFilter[] {payrollGrpFilter});

        for (DynamicObject payrollGrpDy : payrollGrpArray) {
            long id = payrollGrpDy.getLong("id");
            // Keys each group by its id, which is the same value setAllotDetailInfoByCalTask reads
            // from caltask.payrollgroupv.id.
            payrollGrpIdAndDyMap.put(id, payrollGrpDy);
        }

        // The order of calls matters: the calc-task step fills calcur and the other-info step
        // fills exratedate, and setRateInfo reads both.
        for (DynamicObject allotDetailDy : dataEntities) {

            long calTaskId = allotDetailDy.getLong("caltask.id");
            long salaryFileId = allotDetailDy.getLong("salaryfile.id");

            // Uses the same key format as the map above. A record with no matching calc person
            // gets null, and the calc-person step then changes nothing.
            String key = calTaskId + "_" + salaryFileId;

            // 根据核算任务和薪酬档案，获取到当前的calPerson
            DynamicObject calPersonDy = salaryFileIdAndCalPersonMap.get(key);

            // 根据获取到的calPerson对AllotDetail中的属性进行赋值
            setAllotDetailInfoByCalPerson(allotDetailDy, calPersonDy);

            // 根据CalTask对AllotDetail中的属性进行赋值
            DynamicObject calTaskDy = allotDetailDy.getDynamicObject("caltask");
            // The returned rate table ID is nonzero only when this step filled calcur from a
            // payroll group it found. Otherwise setRateInfo receives 0.
            long exRateTableId = setAllotDetailInfoByCalTask(allotDetailDy, calTaskDy, payrollGrpIdAndDyMap);

            // 设置其他信息
            setAllotDetailOtherInfo(allotDetailDy);

            // 设置汇率信息
            setRateInfo(allotDetailDy, exRateTableId);

        }

    }

    /**
     * @description: 设置汇率信息
     * @param: allotDetailDy
     * @param: exRateTableId
     * @return: void
     */
    private void setRateInfo(DynamicObject allotDetailDy, long exRateTableId) {

        // Runs two lookups for the record's date and rate table, one from the calc currency to the
        // cost adapter currency and one in reverse. Each lookup can fill one rate and one quote
        // type. A null result leaves its fields untouched.
        PCSAllotExrateService allotExrateService = new PCSAllotExrateService();

        // 根据成本要素调整规则的【成本要素币别信息】得到【成本要素折算币别】
        long costAdapterCurrencyId = allotDetailDy.getLong("costadapter.currency.id");
        long calCurrencyId = allotDetailDy.getLong("calcur.id");
        Date exRateDate = allotDetailDy.getDate("exratedate");

        ExchangeRateInfo cal2AllotExrateInfo =
                allotExrateService.getExrate(calCurrencyId, costAdapterCurrencyId, exRateDate, exRateTableId);
        if (cal2AllotExrateInfo != null) {

            BigDecimal caexRate = allotDetailDy.getBigDecimal("caexrate");

            // Uses compareTo, so a stored 0.00 counts as unset and is replaced; equals would treat
            // 0.00 and 0 as different.
            if (caexRate == null || BigDecimal.ZERO.compareTo(caexRate) == 0) {
                allotDetailDy.set("caexrate", cal2AllotExrateInfo.getExchangeRate());
            }

            String caExRateQuoteType = allotDetailDy.getString("caexratequotetype");

            if (SWCStringUtils.isEmpty(caExRateQuoteType)) {
                // Stores the quote type as "1" when getQuoteType is true and "0" when it is false.
                allotDetailDy.set("caexratequotetype", cal2AllotExrateInfo.getQuoteType() ? "1" : "0");
            }

        }

        ExchangeRateInfo allot2calExRateInfo =
                allotExrateService.getExrate(costAdapterCurrencyId, calCurrencyId, exRateDate, exRateTableId);
        if (allot2calExRateInfo != null) {

            BigDecimal acExRate = allotDetailDy.getBigDecimal("acexrate");

            if (acExRate == null || BigDecimal.ZERO.compareTo(acExRate) == 0) {
                allotDetailDy.set("acexrate", allot2calExRateInfo.getExchangeRate());
            }

            String acExRateQuoteType = allotDetailDy.getString("acexratequotetype");

            if (SWCStringUtils.isEmpty(acExRateQuoteType)) {
                allotDetailDy.set("acexratequotetype", allot2calExRateInfo.getQuoteType() ? "1" : "0");
            }

        }

    }

    /**
     * 设置成本分摊核算单其他的信息
     *
     * @param allotDetailDy 要设置信息的成本分摊核算单
     */
    private void setAllotDetailOtherInfo(DynamicObject allotDetailDy) {

        // Fills general defaults that the earlier steps do not cover.
        Date date = allotDetailDy.getDate("createtime");

        if (date == null) {
            allotDetailDy.set("createtime", new Date());
        }

        long creatorId = allotDetailDy.getLong("creator");

        if (creatorId == 0) {
            // A creator of 0 is taken as unset and replaced by the user of the current request.
            allotDetailDy.set("creator", RequestContext.get().getCurrUserId());
        }

        Date exRateDate = allotDetailDy.getDate("exratedate");

        if (exRateDate == null) {
            // Takes the date from the calc task. This must run before setRateInfo, which uses
            // exratedate for both lookups.
            allotDetailDy.set("exratedate", allotDetailDy.getDate("caltask.exratedate"));
        }

        String enable = allotDetailDy.getString("enable");

        if (SWCStringUtils.isEmpty(enable)) {
            allotDetailDy.set("enable", "1");
        }

        String status = allotDetailDy.getString("status");

        if (SWCStringUtils.isEmpty(status)) {
            allotDetailDy.set("status", "A");
        }

        String allotBillStatus = allotDetailDy.getString("allotbillstatus");

        if (SWCStringUtils.isEmpty(allotBillStatus)) {
            allotDetailDy.set("allotbillstatus", "A");
        }

        // allotbill为空时置为0
        Object allotBillIdObj = allotDetailDy.get("allotbill");

        if (allotBillIdObj == null) {
            // Stores 0 instead of leaving the allotbill reference null.
            allotDetailDy.set("allotbill", 0L);
        }

        long costStruId = allotDetailDy.getLong("coststru.id");

        if (costStruId == 0) {
            // Copies the cost structure from the record's cost adapter when the record has none.
            allotDetailDy.set("coststru", allotDetailDy.get("costadapter.coststru"));
        }

        String costSetUpConstVal = allotDetailDy.getString("costsetupconstval");

        if (SWCStringUtils.isEmpty(costSetUpConstVal)) {
            allotDetailDy.set("costsetupconstval", allotDetailDy.getString("costsetupconst.segmentval"));
        }

        String adJustStatus = allotDetailDy.getString("adjuststatus");

        if (SWCStringUtils.isEmpty(adJustStatus)) {
            // Uses "-1" as the starting adjustment status when the field is empty.
            allotDetailDy.set("adjuststatus", "-1");
        }

    }

    /**
     * @description: 根据CalTask对AllotDetail的属性进行赋值
     * @param: allotDetailDy
     * @param: calTaskDy
     * @param: payrollGrpIdAndDyMap
     * @return: 汇率表ID
     */
    private long setAllotDetailInfoByCalTask(DynamicObject allotDetailDy, DynamicObject calTaskDy,
        Map<Long, DynamicObject> payrollGrpIdAndDyMap) {
        // Stays 0 unless calcur was empty and a payroll group was found for the task's group
        // version.
        long exRateTableId = 0L;

        if (calTaskDy != null) {

            // 薪酬发薪组
            long payRollGroupId = allotDetailDy.getLong("payrollgroup.id");

            if (payRollGroupId == 0) {
                // Copies the task's payroll group version reference into the record's payrollgroup
                // field.
                allotDetailDy.set("payrollgroup", allotDetailDy.get("caltask.payrollgroupv"));
            }

            // 薪酬核算币别
            long calCurrencyId = allotDetailDy.getLong("calcur.id");

            if (calCurrencyId == 0) {

                long payrollGroupVId = allotDetailDy.getLong("caltask.payrollgroupv.id");

                // 通过payrollGrpIdAndDyMap获取payrollGrpDy
                DynamicObject payrollGrpDy = payrollGrpIdAndDyMap.get(payrollGroupVId);

                // If the group was not loaded, calcur stays empty and the rate lookups run with
                // currency ID 0.
                if (payrollGrpDy != null) {
                    allotDetailDy.set("calcur", payrollGrpDy.get("currency"));

                    exRateTableId = payrollGrpDy.getLong("exratetable.id");
                }

            }

            // 起始计薪周期
            Date startDate = allotDetailDy.getDate("startdate");

            if (startDate == null) {
                // The four period dates below are copied from the task only when the record's own
                // date is null; belongperiod is taken from the task's payrolldate.
                allotDetailDy.set("startdate", allotDetailDy.getDate("caltask.startdate"));
            }

            // 结束计薪周期
            Date endDate = allotDetailDy.getDate("enddate");

            if (endDate == null) {
                allotDetailDy.set("enddate", allotDetailDy.getDate("caltask.enddate"));
            }

            // 实际发薪日期
            Date payDate = allotDetailDy.getDate("paydate");

            if (payDate == null) {
                allotDetailDy.set("paydate", allotDetailDy.getDate("caltask.paydate"));
            }

            // 所属期间
            Date belongPeriod = allotDetailDy.getDate("belongperiod");

            if (belongPeriod == null) {
                allotDetailDy.set("belongperiod", allotDetailDy.getDate("caltask.payrolldate"));
            }

        }

        return exRateTableId;

    }

    /**
     * 根据薪酬核算人员对应的calPerson，对allotDetail对应的属性进行赋值（初始化）
     *
     * @param allotDetailDy 需要初始化的成本分摊核算单（只对未赋值的进行赋值，原始不变）
     * @param calPersonDy 薪酬核算人员对应的calPerson
     */
    private void setAllotDetailInfoByCalPerson(DynamicObject allotDetailDy, DynamicObject calPersonDy) {
        // A null calc person means no match for this task and file, and every field is left as it
        // was.
        if (calPersonDy != null) {

            // 停缓发状态 onHoldStatus
            String onHoldStatus = allotDetailDy.getString("onholdstatus");

            if (SWCStringUtils.isEmpty(onHoldStatus)) {
                allotDetailDy.set("onholdstatus", calPersonDy.getString("onholdstatus"));
            }

            // 薪酬核算结果表 calTableId
            long calTableId = allotDetailDy.getLong("caltableid");

            if (calTableId == 0) {
                // Takes the result table ID from the calc person's calresultid.
                allotDetailDy.set("caltableid", calPersonDy.getLong("calresultid"));
            }

            // 行政组织 adminOrgId
            long adminOrgId = allotDetailDy.getLong("adminorg.id");

            if (adminOrgId == 0) {
                allotDetailDy.set("adminorg", calPersonDy.get("adminorg"));
            }

            // 法人组织 companyId
            long companyId = allotDetailDy.getLong("company.id");

            if (companyId == 0) {
                // The company and the department both come from the calc person's
                // empposorgrelsndet: department is its adminorg, while the record's adminorg comes
                // from the calc person's own adminorg.
                allotDetailDy.set("company", calPersonDy.get("empposorgrelsndet.company"));
            }

            // 部门 departmentId
            long departmentId = allotDetailDy.getLong("department.id");

            if (departmentId == 0) {
                allotDetailDy.set("department", calPersonDy.get("empposorgrelsndet.adminorg"));
            }

            // 人员分组 empGroupId
            long empGroupId = allotDetailDy.getLong("persongroup.id");

            if (empGroupId == 0) {
                allotDetailDy.set("persongroup", calPersonDy.get("empgroup"));
            }

            // 劳动关系类型 laborReltype
            long laborRelType = allotDetailDy.getLong("laborreltype.id");

            if (laborRelType == 0) {
                allotDetailDy.set("laborreltype", calPersonDy.get("empentrelsndet.laborreltype"));
            }

            // 劳动关系状态 laborRelStatusId
            long laborRelStatusId = allotDetailDy.getLong("laborrelstatus");

            if (laborRelStatusId == 0) {
                allotDetailDy.set("laborrelstatus", calPersonDy.get("empentrelsndet.laborrelstatus"));
            }

        }
    }

}
