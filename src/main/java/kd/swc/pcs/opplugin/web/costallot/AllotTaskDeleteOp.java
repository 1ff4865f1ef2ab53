/*
 * Delete operation plugin for cost allocation records. It adds AllotTaskDeleteValidator after the
 * base validators and loads the caltask field. Inside the transaction, and only for the "delete"
 * operation key, it passes the records' calc task IDs to
 * CostAllotDetailHelper.deleteAllotTaskAndDetail.
 */
package kd.swc.pcs.opplugin.web.costallot;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.opplugin.validator.costallot.AllotTaskDeleteValidator;

/**
 * @program: swc-pcs
 * @description: 成本分摊任务删除操作
 **/
public final class AllotTaskDeleteOp extends SWCDataBaseOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
		args.addValidator(new AllotTaskDeleteValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		// Loads caltask so that caltask.id can be read in the transaction step.
		args.getFieldKeys().add("caltask");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {

		String operationKey = args.getOperationKey();

		if ("delete".equals(operationKey)) {
			DynamicObject[] dataEntities = args.getDataEntities();
			// Makes one ID per record, so records that share a task give duplicate IDs.
			List<Long> calTaskIds = Arrays.stream(dataEntities).map(param -> param.getLong("caltask.id")).collect(Collectors.toList());
			// Skips the helper call when the operation carries no records.
			if (!calTaskIds.isEmpty()) {
				CostAllotDetailHelper.deleteAllotTaskAndDetail(calTaskIds);
			}

		}

	}
}
