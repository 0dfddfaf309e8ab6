/*
 * Period steps for closing and reopening: the period that follows another among the bd_period
 * records of its period type, in order of year then number, and the key of one close.
 */
package kd.tmc.pec.helper;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class ClosePeriodHelper {
    private static final Comparator<DynamicObject> PERIOD_ORDER = Comparator
            .comparingLong((DynamicObject p) -> p.getLong("periodyear")).thenComparingLong(p -> p.getLong("periodnumber"));

    /**
     * The id of the first period after periodId of the same period type; adjustment periods count
     * only when includeAdjustPeriod is true. Throws KDException when no such period follows.
     */
    public static long getNextPeriod(long periodId, boolean includeAdjustPeriod) {
        DynamicObject period = TmcDataServiceHelper.loadSingle("bd_period", "periodtype,periodyear,periodnumber", new QFilter[]{new QFilter("id", "=", periodId)});
        if (period == null) {
            throw new KDException("period " + periodId + " does not exist");
        }
        return QueryServiceHelper.query("bd_period", "periodyear,periodnumber,isadjustperiod", new QFilter[]{new QFilter("periodtype", "=", period.getLong("periodtype_id"))})
                .stream()
                .filter(p -> includeAdjustPeriod || !Boolean.TRUE.equals(p.get("isadjustperiod")))
                .filter(p -> PERIOD_ORDER.compare(p, period) > 0)
                .min(PERIOD_ORDER)
                .map(p -> p.getLong("id"))
                .orElseThrow(() -> new KDException("no period follows period " + periodId));
    }

    /** The key of one close of bizApp's period currentPeriod for the organization orgId. */
    public static String genCacheKey(long orgId, String bizApp, String currentPeriod) {
        return "pec_closeperiod_" + orgId + "_" + bizApp + "_" + currentPeriod;
    }
}
