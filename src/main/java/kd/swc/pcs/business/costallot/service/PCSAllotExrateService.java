/*
 * Finds the exchange rate between two currencies on a date in the exchange-rate table rows.
 */
package kd.swc.pcs.business.costallot.service;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PCSAllotExrateService {

    /**
     * 获取原币到目标币在指定日期的汇率，汇率表为0时不限汇率表；找不到时返回null
     */
    public ExchangeRateInfo getExrate(long fromCurrencyId, long toCurrencyId, Date date, long exRateTableId) {
        // The same nonzero currency on both sides gives a rate of one at once, with no query and
        // no date needed; two zero ids fall through to the query.
        if (fromCurrencyId != 0L && fromCurrencyId == toCurrencyId) {
            return new ExchangeRateInfo(BigDecimal.ONE, true);
        }
        if (date == null) {
            return null;
        }
        QFilter filter = new QFilter("orgcur", "=", fromCurrencyId);
        filter.and(new QFilter("cur", "=", toCurrencyId));
        // A table id of 0 leaves out the table filter, so rates from any table can match.
        if (exRateTableId != 0L) {
            filter.and(new QFilter("exratetable", "=", exRateTableId));
        }
        DynamicObject[] exRates = new SWCDataServiceHelper("bd_exrate_tree")
                .query("excval,quotetype,effdt,expdt", filter.toArray());
        // The first row in query order whose range covers the date wins; both ends of the range
        // are inclusive, a missing expdt means the range is open-ended, and a row without effdt
        // never matches.
        for (DynamicObject exRate : exRates) {
            Date effDate = exRate.getDate("effdt");
            Date expDate = exRate.getDate("expdt");
            if (effDate != null && !effDate.after(date) && (expDate == null || !expDate.before(date))) {
                // The flag is true only when quotetype is "1".
                return new ExchangeRateInfo(exRate.getBigDecimal("excval"), "1".equals(exRate.getString("quotetype")));
            }
        }
        return null;
    }
}
