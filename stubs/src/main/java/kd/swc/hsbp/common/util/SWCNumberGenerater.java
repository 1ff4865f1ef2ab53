/*
 * Stand-in for the host platform's number generator: key, date (yyyyMMdd) and a running
 * four-digit sequence per key and date.
 */
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SWCNumberGenerater {

    private static final SWCNumberGenerater INSTANCE = new SWCNumberGenerater();

    private final Map<String, Integer> sequences = new ConcurrentHashMap<>();

    private SWCNumberGenerater() {
    }

    public static SWCNumberGenerater getInstance() {
        return INSTANCE;
    }

    public String generaterNextNumber(Date date, String key) {
        String prefix = key + new SimpleDateFormat("yyyyMMdd").format(date);
        return prefix + String.format("%04d", sequences.merge(prefix, 1, Integer::sum));
    }
}
