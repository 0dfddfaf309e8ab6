/*
 * Rolls one business application's period back on period-enable settings records, undoing a close.
 * afterProcess locks each record by id and reads the bizapp prefix and the selected period from
 * operation variables. It moves back every locked record whose current period is the one after the
 * selected period, then saves the changed records in a new transaction. Locks are released in a
 * finally block even when the save fails, and process is empty.
 */
package kd.tmc.pec.business.opservice.enable;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.pec.common.enums.SettleEnableStatusEnum;
import kd.tmc.pec.helper.ClosePeriodHelper;

/**
 * 已结账-->已启用
 */
public class AntiClosePeriodService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(AntiClosePeriodService.class);
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // Covers the period and status fields for every prefix bizapp may hold (cfm, lc, cim,
        // bdim, cdm), because afterProcess builds field names such as app + "currentperiod" at run
        // time.
        String[] propArr = ("org,periodtype,cfmcurrentperiod,cfmstartperiod,cfmstatus,lccurrentperiod," +
                "lcstartperiod,lcstatus,cimcurrentperiod,cimstartperiod,cimstatus," +
                "bdimcurrentperiod,bdimstartperiod,bdimstatus,cdmcurrentperiod,cdmstartperiod,cdmstatus").split(",");
        selector.addAll(Arrays.asList(propArr));
        return  selector;
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        Map<String, String> opMap = this.getOperationVariable();
        String app = opMap.get("bizapp");
        String currentPeriodStr = opMap.get("currentPeriod");
        // Long.valueOf throws NumberFormatException when currentPeriod is absent or not numeric,
        // before any lock is taken.
        Long currentSelectPeriod = Long.valueOf(currentPeriodStr);
        List<OperateErrorInfo> errors = new ArrayList<>();
        List<String> idList = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).map(String::valueOf).collect(Collectors.toList());

        // Only the ids returned by getRequestResultList are changed and later released, so a
        // record whose lock was refused is skipped, apart from the logged errors.
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, "pec_settle_enable", "pec_settle_enable_orgId_mutex");
        List<String> requestIds = MutexServiceHelper.getRequestResultList(dataEntities, errors, request);
        logger.info("AntiClosePeriodService==> 获取分布式锁成功信息:" + requestIds+ "失败信息"+JSON.toJSONString(errors));
        logger.info("AntiClosePeriodService==> currentSelectPeriod"+currentSelectPeriod+"app"+app);

        List<DynamicObject> needUdateObjs = new ArrayList<>(10);
        try {
            for (DynamicObject acctBook : dataEntities) {
                if (requestIds.contains(String.valueOf(acctBook.getLong("id")))) {
                    // A missing current period reads as 0, so the comparison below tests a value
                    // instead of failing on null.
                    Long currentPeriod = Optional.ofNullable(acctBook.getDynamicObject(app + "currentperiod")).map(r -> r.getLong("id")).orElse(0L);

                    long nextPeriod  = ClosePeriodHelper.getNextPeriod(currentSelectPeriod,false);
                    // Example: if the selected period is P and getNextPeriod(P) gives Q, a record
                    // at Q is set back to P. A record at any other period is neither changed nor
                    // saved. Both sides are compared as strings.
                    if (currentPeriod.toString().equals(String.valueOf(nextPeriod))) {
                        //当前期间
                        acctBook.set(app + "currentperiod", currentSelectPeriod);
                        logger.info(app + "currentperiod == currentSelectPeriod" + ":" + currentSelectPeriod);
                        // Status returns to enabled only when the record is back at its start
                        // period; otherwise it keeps its current status.
                        if(currentSelectPeriod == acctBook.getLong(app + "startperiod_id")) {
                            acctBook.set(app + "status", SettleEnableStatusEnum.ENABLED.getValue());
                            logger.info(app + "status 已修改成已启用");
                        }
                        needUdateObjs.add(acctBook);
                    }
                }
            }

            // The save runs in a new transaction separate from the caller's. With nothing changed,
            // it opens and closes without writing.
            try (TXHandle tx = TX.requiresNew()) {
                if(needUdateObjs.size()>0) {
                    logger.info("AntiClosePeriodService==> needUdateObjs"+needUdateObjs.size());

                    SaveServiceHelper.save(needUdateObjs.toArray(new DynamicObject[0]));

                }
            }
        } finally {
            // Skipped when no lock was granted; otherwise it frees exactly the granted ids.
            if (requestIds.size() > 0) {
                MutexServiceHelper.batchRelease(requestIds, "pec_settle_enable", "pec_settle_enable_orgId_mutex");
                logger.info("AntiClosePeriodService==> 释放分布式锁:" + requestIds);
            }
        }
    }

    public void process(DynamicObject[] dataEntities) throws KDException {}
}
