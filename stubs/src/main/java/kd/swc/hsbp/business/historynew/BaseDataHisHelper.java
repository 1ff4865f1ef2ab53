/*
 * Stand-in for the host platform's history helper: it narrows a filter to current versions.
 */
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

public final class BaseDataHisHelper {

    private BaseDataHisHelper() {
    }

    public static void addHisCurrFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", "1"));
    }
}
