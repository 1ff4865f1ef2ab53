/*
 * Stand-in for the host platform's micro-service call to the finance cloud. The only service here
 * is the ledger's accrued-expense service, served by its replacement kd.fi.gl.AccruedExpenseService.
 */
package kd.swc.hsbp.common.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.gl.AccruedExpenseService;

public final class SWCMServiceUtils {

    private SWCMServiceUtils() {
    }

    @SuppressWarnings("unchecked")
    public static Object invokeFIService(String appId, String serviceName, String methodName, Object[] args) {
        if ("gl".equals(appId) && "AccruedExpenseService".equals(serviceName)) {
            AccruedExpenseService service = new AccruedExpenseService();
            if ("create".equals(methodName)) {
                return service.create((List<Map<String, Object>>) args[0]);
            }
            if ("delete".equals(methodName)) {
                return service.delete((Collection<Long>) args[0]);
            }
        }
        throw new KDBizException("no service " + appId + "." + serviceName + "." + methodName);
    }
}
