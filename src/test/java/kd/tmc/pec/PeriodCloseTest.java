/*
 * Tests period closing and reopening through the host's operation run: the closeperiod and
 * anticloseperiod operations on chosen enable records, the settle and revert plug-ins driven by
 * "org,app" pairs, and the next-period lookup. Each test seeds its own periods and enable records,
 * runs the operations, then reloads records and close logs to check current periods, statuses and
 * log states. Period types and organization ids come from one counter so that filters on them see
 * only the calling test's data, as the store and the locks outlive each test. In the close logs
 * closestate "1" marks a success and "2" a failure carrying faildetails.
 */
package kd.tmc.pec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.pec.business.opservice.settleacct.SettleAccountRevertService;
import kd.tmc.pec.business.opservice.settleacct.SettleAccountService;
import kd.tmc.pec.common.enums.SettleAcctTypeEnum;
import kd.tmc.pec.helper.ClosePeriodHelper;

class PeriodCloseTest {
    private static final String ENABLE = "pec_settle_enable";
    /**
     * The mutex the close operations take on enable records; holding it here makes a record look
     * busy to them.
     */
    private static final String MUTEX = "pec_settle_enable_orgId_mutex";
    /**
     * Same codes as SettleEnableStatusEnum.ENABLED and SETTLED.
     */
    private static final String ENABLED = "1";
    private static final String SETTLED = "2";
    // Each test takes its own period type and organizations, since the store is shared.
    private static long lastKey = 100;

    /**
     * Registers cfm and lc once before any test; these are the only applications the tests name.
     */
    @BeforeAll
    static void saveApps() {
        save("bos_devportal_bizapp", "number", "cfm");
        save("bos_devportal_bizapp", "number", "lc");
    }

    private static long save(String entityName, Object... fieldValues) {
        DynamicObject obj = TmcDataServiceHelper.newDynamicObject(entityName);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        // Saving a new record sets its id on obj, so reading it back here gives the assigned key.
        return obj.getLong("id");
    }

    private static DynamicObject load(String entityName, String field, Object value) {
        // Tests reload after an operation to see what it saved rather than the objects they built.
        return TmcDataServiceHelper.loadSingleFromCache(entityName, new QFilter[]{new QFilter(field, "=", value)});
    }

    /** The ids of 2025-11, 2025-12 and 2026-01 of a new period type, whose key comes first. */
    private static long[] periods() {
        // A fresh period type per call keeps the periodtype filter of the next-period lookup on
        // these three periods only. They carry no isadjustperiod, which the lookup counts as not
        // an adjustment period. Layout: p[0] type, p[1] 2025-11, p[2] 2025-12, p[3] 2026-01.
        long type = ++lastKey;
        return new long[]{type, save("bd_period", "periodtype", type, "periodyear", 2025, "periodnumber", 11),
                save("bd_period", "periodtype", type, "periodyear", 2025, "periodnumber", 12),
                save("bd_period", "periodtype", type, "periodyear", 2026, "periodnumber", 1)};
    }

    private static OperateOption option(String... nameValues) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < nameValues.length; i += 2) {
            option.setVariableValue(nameValues[i], nameValues[i + 1]);
        }
        return option;
    }

    private static OperationResult settle(AbstractTmcBizOppService plugin, long currentPeriod, String... pairs) {
        // Pairs are serialized as a JSON array such as ["105,cfm","106,lc"]; with no ids the
        // plug-in gets no records and works from the variables alone.
        return OperationServiceHelper.executeOperate(plugin, ENABLE, new Object[0],
                option("orgAppPair", JSON.toJSONString(pairs), "currentPeriod", String.valueOf(currentPeriod)));
    }

    private static DynamicObject log(long org, SettleAcctTypeEnum type) {
        return TmcDataServiceHelper.loadSingleFromCache("pec_financialcloselog",
                new QFilter[]{new QFilter("org", "=", org), new QFilter("logtype", "=", type.getValue())});
    }

    @Test
    void closePeriodMovesLockedRecordsAtThePeriodOn() {
        // atPeriod and locked sit at 2025-12, elsewhere at 2025-11; closing 2025-12 must move only
        // atPeriod, since locked is held and elsewhere is at another period.
        long[] p = periods();
        long atPeriod = save(ENABLE, "periodtype", p[0], "cfmcurrentperiod", p[2], "cfmstatus", ENABLED);
        long elsewhere = save(ENABLE, "periodtype", p[0], "cfmcurrentperiod", p[1], "cfmstatus", ENABLED);
        long locked = save(ENABLE, "periodtype", p[0], "cfmcurrentperiod", p[2], "cfmstatus", ENABLED);
        List<String> lockedIds = Collections.singletonList(String.valueOf(locked));
        // Taken before the run so the operation's own request for this record is refused.
        MutexServiceHelper.batchRequest(lockedIds, ENABLE, MUTEX);
        OperationResult result = OperationServiceHelper.executeOperate("closeperiod", ENABLE, new Object[]{atPeriod, elsewhere, locked},
                option("bizapp", "cfm", "currentPeriod", String.valueOf(p[2])));
        // Released right away so the check below can take it again.
        MutexServiceHelper.batchRelease(lockedIds, ENABLE, MUTEX);

        assertTrue(result.isSuccess());
        assertEquals(p[3], load(ENABLE, "id", atPeriod).getLong("cfmcurrentperiod_id"));
        assertEquals(SETTLED, load(ENABLE, "id", atPeriod).get("cfmstatus"));
        assertEquals(p[1], load(ENABLE, "id", elsewhere).getLong("cfmcurrentperiod_id"));
        assertEquals(p[2], load(ENABLE, "id", locked).getLong("cfmcurrentperiod_id"));
        List<String> ids = Arrays.asList(String.valueOf(atPeriod), String.valueOf(elsewhere), String.valueOf(locked));
        // Every id granted means the operation left none of the locks it took held; they are
        // released again so later tests are not blocked.
        Map<String, Boolean> again = MutexServiceHelper.batchRequest(ids, ENABLE, MUTEX);
        MutexServiceHelper.batchRelease(ids, ENABLE, MUTEX);
        assertFalse(again.containsValue(false));
    }

    @Test
    void antiClosePeriodMovesBackAndEnablesOnlyAtTheStartPeriod() {
        long[] p = periods();
        // Both start at 2026-01 and reopen 2025-12; only atStart, whose start period is 2025-12,
        // goes back to enabled, while later, started at 2025-11, stays settled.
        long atStart = save(ENABLE, "periodtype", p[0], "lcstartperiod", p[2], "lccurrentperiod", p[3], "lcstatus", SETTLED);
        long later = save(ENABLE, "periodtype", p[0], "lcstartperiod", p[1], "lccurrentperiod", p[3], "lcstatus", SETTLED);
        OperationResult result = OperationServiceHelper.executeOperate("anticloseperiod", ENABLE, new Object[]{atStart, later},
                option("bizapp", "lc", "currentPeriod", String.valueOf(p[2])));

        assertTrue(result.isSuccess());
        assertEquals(p[2], load(ENABLE, "id", atStart).getLong("lccurrentperiod_id"));
        assertEquals(ENABLED, load(ENABLE, "id", atStart).get("lcstatus"));
        assertEquals(p[2], load(ENABLE, "id", later).getLong("lccurrentperiod_id"));
        assertEquals(SETTLED, load(ENABLE, "id", later).get("lcstatus"));
    }

    @Test
    void nextPeriodFollowsYearThenNumberAndPassesOverAdjustmentPeriods() {
        // Saved out of period order so ids don't follow the order; the 2025/13 adjustment period
        // lies between December and January by year then number.
        long type = ++lastKey;
        long january = save("bd_period", "periodtype", type, "periodyear", 2026, "periodnumber", 1, "isadjustperiod", false);
        long adjustment = save("bd_period", "periodtype", type, "periodyear", 2025, "periodnumber", 13, "isadjustperiod", true);
        long december = save("bd_period", "periodtype", type, "periodyear", 2025, "periodnumber", 12, "isadjustperiod", false);

        assertEquals(january, ClosePeriodHelper.getNextPeriod(december, false));
        assertEquals(adjustment, ClosePeriodHelper.getNextPeriod(december, true));
        // January is the last non-adjustment period of this type, and the adjustment period comes
        // before it, so nothing follows.
        assertThrows(KDException.class, () -> ClosePeriodHelper.getNextPeriod(january, false));
    }

    @Test
    void settleClosesEachPairAndLogsIt() {
        long[] p = periods();
        // Each organization closes a different application, both at 2025-12, so both move to
        // 2026-01.
        long org1 = ++lastKey, org2 = ++lastKey;
        long cfm = save(ENABLE, "org", org1, "periodtype", p[0], "cfmcurrentperiod", p[2]);
        long lc = save(ENABLE, "org", org2, "periodtype", p[0], "lccurrentperiod", p[2]);

        assertTrue(settle(new SettleAccountService(), p[2], org1 + ",cfm", org2 + ",lc").isSuccess());
        assertEquals(p[3], load(ENABLE, "id", cfm).getLong("cfmcurrentperiod_id"));
        assertEquals(p[3], load(ENABLE, "id", lc).getLong("lccurrentperiod_id"));
        assertEquals("1", log(org1, SettleAcctTypeEnum.CLOSEPERIOD).get("closestate"));
        assertEquals("1", log(org2, SettleAcctTypeEnum.CLOSEPERIOD).get("closestate"));
    }

    @Test
    void settleLogsAFailedCloseAndSkipsAnOrganizationWithoutSettings() {
        long[] p = periods();
        // lastOrg and afterOrg sit at 2026-01, the last period, so both closes fail; missingOrg
        // has no enable record and gets no settings to move.
        long lastOrg = ++lastKey, missingOrg = ++lastKey, afterOrg = ++lastKey;
        save(ENABLE, "org", lastOrg, "periodtype", p[0], "cfmcurrentperiod", p[3]);
        long after = save(ENABLE, "org", afterOrg, "periodtype", p[0], "cfmcurrentperiod", p[3]);

        // The result is not checked; the close logs carry each pair's outcome.
        settle(new SettleAccountService(), p[3], lastOrg + ",cfm", missingOrg + ",cfm", afterOrg + ",cfm");
        DynamicObject failed = log(lastOrg, SettleAcctTypeEnum.CLOSEPERIOD);
        assertEquals("2", failed.get("closestate"));
        // The message of the exception from the next-period lookup is stored as faildetails.
        assertEquals("no period follows period " + p[3], failed.get("faildetails"));
        assertEquals("2", log(afterOrg, SettleAcctTypeEnum.CLOSEPERIOD).get("closestate"));
        // A failed close leaves the record at its period.
        assertEquals(p[3], load(ENABLE, "id", after).getLong("cfmcurrentperiod_id"));
    }

    @Test
    void revertMovesEachPairBackAndLogsIt() {
        long[] p = periods();
        long org1 = ++lastKey, missingOrg = ++lastKey, org2 = ++lastKey;
        long cfm = save(ENABLE, "org", org1, "periodtype", p[0], "cfmstartperiod", p[1], "cfmcurrentperiod", p[3]);
        long lc = save(ENABLE, "org", org2, "periodtype", p[0], "lcstartperiod", p[1], "lccurrentperiod", p[3]);

        // The pair for missingOrg, which has no enable record, does not make the run fail.
        assertTrue(settle(new SettleAccountRevertService(), p[2], org1 + ",cfm", missingOrg + ",cfm", org2 + ",lc").isSuccess());
        assertEquals(p[2], load(ENABLE, "id", cfm).getLong("cfmcurrentperiod_id"));
        assertEquals(p[2], load(ENABLE, "id", lc).getLong("lccurrentperiod_id"));
        assertEquals("1", log(org1, SettleAcctTypeEnum.ANTICLOSEPERIOD).get("closestate"));
        assertEquals("1", log(org2, SettleAcctTypeEnum.ANTICLOSEPERIOD).get("closestate"));
    }

    @Test
    void revertWithoutPeriodLogsAFailureAndLeavesTheRecordUnlocked() {
        long[] p = periods();
        long org = ++lastKey;
        long cfm = save(ENABLE, "org", org, "periodtype", p[0], "cfmstartperiod", p[1], "cfmcurrentperiod", p[3]);
        // No currentPeriod variable is given, so the revert has no period to return to and logs a
        // failure.
        OperationServiceHelper.executeOperate(new SettleAccountRevertService(), ENABLE, new Object[0],
                option("orgAppPair", JSON.toJSONString(new String[]{org + ",cfm"})));

        DynamicObject log = log(org, SettleAcctTypeEnum.ANTICLOSEPERIOD);
        assertEquals("2", log.get("closestate"));
        assertNotNull(log.get("faildetails"));
        // Reopening the same record directly succeeds, so the failed revert did not leave it
        // locked.
        assertTrue(OperationServiceHelper.executeOperate("anticloseperiod", ENABLE, new Object[]{cfm},
                option("bizapp", "cfm", "currentPeriod", String.valueOf(p[2]))).isSuccess());
        assertEquals(p[2], load(ENABLE, "id", cfm).getLong("cfmcurrentperiod_id"));
    }
}
