/*
 * Stand-in for the host platform's operation service. One operation: create the plug-ins bound to
 * it in the metadata, run onPreparePropertys and onAddValidators, run the validators (records with
 * an error drop out), beforeExecuteOperationTransaction (which may replace the records),
 * beginOperationTransaction, then the operation itself, chosen by its key. A save gives new records
 * their ids first. A KDBizException ends the operation there, failed with its message.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Unlike the host platform, this stub opens no database transaction, so rows a plug-in wrote
 * before a KDBizException stay, and it fires no event after the operation, such as
 * afterExecuteOperationTransaction. What an operation does is fixed by its key in execute, and any
 * other key writes nothing, where the platform runs what the operation is configured to do.
 */
public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        String entityName = dataEntities.length == 0 ? "" : dataEntities[0].getDataEntityType().getName();
        return invoke(operationKey, entityName, dataEntities, option);
    }

    public OperationResult localInvokeOperation(String operationKey, String entityName, Object[] pks, OperateOption option) {
        DynamicObject[] dataEntities = new SWCDataServiceHelper(entityName).load("id", new QFilter("id", "in", pks).toArray());
        return invoke(operationKey, entityName, dataEntities, option);
    }

    private OperationResult invoke(String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("save".equals(operationKey)) {
            assignIds(dataEntities);
        }
        BillEntityType entityType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityName);
        List<AbstractOperationServicePlugIn> plugIns = createPlugIns(entityName, operationKey, entityType, option, result);
        try {
            AddValidatorsEventArgs validatorsArgs = new AddValidatorsEventArgs();
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.onPreparePropertys(new PreparePropertysEventArgs());
                plugIn.onAddValidators(validatorsArgs);
            }
            DynamicObject[] records = validate(validatorsArgs.getValidators(), dataEntities, option, operationKey, result);
            if (records.length == 0 && dataEntities.length > 0) {
                return result;
            }
            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(records);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(beforeArgs);
            }
            records = beforeArgs.getDataEntities();
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, records);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beginOperationTransaction(beginArgs);
            }
            execute(operationKey, entityName, records);
        } catch (KDBizException ex) {
            result.fail(ex.getMessage());
        }
        return result;
    }

    /**
     * A save gives its new records their ids before any plug-in event, and a new record of a
     * versioned bill (one that carries iscurrentversion) its own id as boid.
     */
    private static void assignIds(DynamicObject[] dataEntities) {
        for (DynamicObject record : dataEntities) {
            long id = SWCDataServiceHelper.assignId(record);
            if (record.get("iscurrentversion") != null && record.getLong("boid") == 0L) {
                record.set("boid", id);
            }
        }
    }

    private static List<AbstractOperationServicePlugIn> createPlugIns(String entityName, String operationKey,
            BillEntityType entityType, OperateOption option, OperationResult result) {
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (String className : EntityMetadataCache.getOperationPlugIns(entityName, operationKey)) {
            try {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(className)
                        .getDeclaredConstructor().newInstance();
                plugIn.initialize(entityType, option, result);
                plugIns.add(plugIn);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create plug-in " + className, ex);
            }
        }
        return plugIns;
    }

    /**
     * Runs every validator on every record; the records without an error go on, and the errors go
     * into the result.
     */
    private static DynamicObject[] validate(List<AbstractValidator> validators, DynamicObject[] dataEntities,
            OperateOption option, String operationKey, OperationResult result) {
        ExtendedDataEntity[] extendedDataEntities = Arrays.stream(dataEntities).map(ExtendedDataEntity::new)
                .toArray(ExtendedDataEntity[]::new);
        ValidateContext context = new ValidateContext();
        for (AbstractValidator validator : validators) {
            validator.initialize(extendedDataEntities, option, operationKey, context);
            validator.validate();
        }
        List<ValidateResult> errors = context.getValidateResults().getValidateErrors();
        errors.forEach(error -> result.addErrorInfo(error.getErrorInfo()));
        Set<ExtendedDataEntity> failed = errors.stream().map(ValidateResult::getDataEntity).collect(Collectors.toSet());
        return Arrays.stream(extendedDataEntities).filter(entity -> !failed.contains(entity))
                .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
    }

    /**
     * The operation itself. Status and enable changes touch only that field of the stored rows.
     */
    private static void execute(String operationKey, String entityName, DynamicObject[] records) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        List<Long> ids = Arrays.stream(records).map(record -> record.getLong("id")).collect(Collectors.toList());
        switch (operationKey) {
            case "save":
                helper.save(records);
                break;
            case "delete":
                helper.deleteByFilter(new QFilter("id", "in", ids).toArray());
                break;
            case "submit":
                setField(helper, ids, "status", "B");
                break;
            case "audit":
                setField(helper, ids, "status", "C");
                break;
            case "unaudit":
                setField(helper, ids, "status", "A");
                break;
            case "enable":
                setField(helper, ids, "enable", "1");
                break;
            case "disable":
                setField(helper, ids, "enable", "0");
                break;
            case "deletevoucher":
                new SWCDataServiceHelper("gl_voucher").deleteByFilter(new QFilter("sourcebillid", "in", ids).toArray());
                break;
            default:
                break;
        }
    }

    private static void setField(SWCDataServiceHelper helper, List<Long> ids, String field, String value) {
        DynamicObject[] stored = helper.load("id", new QFilter("id", "in", ids).toArray());
        for (DynamicObject record : stored) {
            record.set(field, value);
        }
        helper.save(stored);
    }
}
