/*
 * Does the platform's part for the settle plug-ins: seeds the store with periods, business
 * applications and period-enable settings, signs a user in, then settles and reverts the periods of
 * the organization/application pairs on the command line through the host's operation run.
 * Usage: PeriodCloseExample '["101,cfm","102,cfm"]' <currentPeriod id>
 */
package kd.tmc.pec.example;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.pec.business.opservice.settleacct.SettleAccountRevertService;
import kd.tmc.pec.business.opservice.settleacct.SettleAccountService;
import kd.tmc.pec.common.enums.SettleEnableStatusEnum;

/**
 * Example ids follow save order in one fresh store, so rerunning against a store that already
 * holds records shifts every id named below.
 */
public class PeriodCloseExample {
    /**
     * Seeding comes before reading args, so a run with a missing argument has already filled the
     * store when it fails on args[0] or args[1].
     */
    public static void main(String[] args) {
        // Monthly periods of period type 1 from 2025-10 to 2026-03 get the ids 1 to 6.
        for (int month = 10; month < 16; month++) {
            // The month runs past 12 to cross the year: month 10 gives 2025 and number 10, month
            // 13 gives 2025 + 12/12 = 2026 and 12 % 12 + 1 = 1, and month 15 gives 2026 and 3.
            save("bd_period", "periodtype", 1L, "periodyear", 2025 + (month - 1) / 12,
                    "periodnumber", (month - 1) % 12 + 1, "isadjustperiod", false);
        }
        for (String app : new String[]{"cfm", "lc", "cim", "bdim", "cdm"}) {
            save("bos_devportal_bizapp", "number", app);
        }
        String enabled = SettleEnableStatusEnum.ENABLED.getValue();
        String settled = SettleEnableStatusEnum.SETTLED.getValue();
        // Period ids here are those of the loop: 2 is 2025-11, 3 is 2025-12, 4 is 2026-01 and 5 is
        // 2026-02, so organization 101 has cfm settled and lc enabled at 2025-12.
        save("pec_settle_enable", "org", 101L, "periodtype", 1L, "cfmstartperiod", 2L, "cfmcurrentperiod", 3L,
                "cfmstatus", settled, "lcstartperiod", 3L, "lccurrentperiod", 3L, "lcstatus", enabled);
        save("pec_settle_enable", "org", 102L, "periodtype", 1L, "cfmstartperiod", 3L, "cfmcurrentperiod", 3L,
                "cfmstatus", enabled, "cimstartperiod", 1L, "cimcurrentperiod", 4L, "cimstatus", settled);
        save("pec_settle_enable", "org", 103L, "periodtype", 1L, "cdmstartperiod", 5L, "cdmcurrentperiod", 5L,
                "cdmstatus", enabled);
        print("bd_period");
        print("bos_devportal_bizapp");
        print("pec_settle_enable");

        RequestContext.get().setCurrUserId(1001L);
        OperateOption option = OperateOption.create();
        // A JSON array of "org,app" strings; each pair picks one application's fields in one
        // organization's enable settings.
        option.setVariableValue("orgAppPair", args[0]);
        option.setVariableValue("currentPeriod", args[1]);
        // Revert reuses the same option after settle, so it starts from the periods settle left.
        run("settle", new SettleAccountService(), option);
        run("revert", new SettleAccountRevertService(), option);
    }

    private static void run(String name, AbstractTmcBizOppService plugin, OperateOption option) {
        // No record ids are passed, so the plug-in gets an empty record array and finds its
        // records from the orgAppPair and currentPeriod variables.
        OperationResult result = OperationServiceHelper.executeOperate(plugin, "pec_settle_enable", new Object[0], option);
        // getValidateResult is read only on failure, since it is null on success.
        System.out.println("== " + name + (result.isSuccess() ? " succeeded" : " failed: " + result.getValidateResult().getMessage()));
        print("pec_settle_enable");
        // The log keeps every earlier entry, so the print after revert also shows the settle
        // entries.
        print("pec_financialcloselog");
    }

    private static void save(String entityName, Object... fieldValues) {
        DynamicObject obj = TmcDataServiceHelper.newDynamicObject(entityName);
        // fieldValues alternates names and values; a name that is not a String throws
        // ClassCastException, and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    private static void print(String entityName) {
        // Null fields and filters list every record of the entity with all its fields.
        DataStore.find(entityName, null, null).forEach(System.out::println);
    }
}
