/*
 * Stand-in for the host platform's operation plug-in base: its events do nothing until a plug-in
 * overrides them.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * The host platform's base also has later events, such as afterExecuteOperationTransaction, that
 * this stub lacks.
 */
public abstract class AbstractOperationServicePlugIn {

    protected BillEntityType billEntityType;
    protected OperationResult operationResult;
    private OperateOption option;

    public void initialize(BillEntityType billEntityType, OperateOption option, OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.option = option;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
