/*
 * Closes one business application's current period on period-enable settings records. afterProcess
 * locks each record by id and reads the bizapp prefix and the period being closed from operation
 * variables. It advances every locked record still at that period to the following period, marks
 * it settled, and saves the changed records in a new transaction. Locks are released in a finally
 * block whether or not the save succeeds, and process is empty.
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
 * 当前期间 -》下个期间
 */
public class ClosePeriodService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(ClosePeriodService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // Covers the period and status fields for every prefix, because afterProcess picks the
        // fields it touches by prefix at run time.
        String[] propArr = ("org,periodtype,cfmcurrentperiod,cfmstartperiod,cfmstatus,lccurrentperiod," +
                "lcstartperiod,lcstatus,cimcurrentperiod,cimstartperiod,cimstatus," +
                "bdimcurrentperiod,bdimstartperiod,bdimstatus,cdmcurrentperiod,cdmstartperiod,cdmstatus").split(",");
        selector.addAll(Arrays.asList(propArr));
        return  selector;
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        List<OperateErrorInfo> errors = new ArrayList<>();
        List<String> idList = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).map(String::valueOf).collect(Collectors.toList());

        Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, "pec_settle_enable", "pec_settle_enable_orgId_mutex");
        // Only these ids are processed and released; records whose lock was refused are skipped.
        List<String> requestIds = MutexServiceHelper.getRequestResultList(dataEntities, errors, request);
        logger.info("ClosePeriodService==> 获取分布式锁成功信息:" + requestIds+ "失败信息"+JSON.toJSONString(errors));
        Map<String, String> opMap = this.getOperationVariable();
        String app = opMap.get("bizapp");
        String  currentPeriodStr= opMap.get("currentPeriod");

        logger.info("ClosePeriodService==> currentPeriod"+currentPeriodStr+"app"+app);
        List<DynamicObject>  needUdateObjs = new ArrayList<>(8);
        try {
            for (DynamicObject acctBook : dataEntities) {
                if (requestIds.contains(String.valueOf(acctBook.getLong("id")))) {
                    Long currentPeriod = Optional.ofNullable(acctBook.getDynamicObject(app + "currentperiod")).map(r -> r.getLong("id")).orElse(0L);
                    // Example: with currentPeriod "P", a record whose current period id is P moves
                    // to getNextPeriod(P) with status settled. A record at another period, or with
                    // no current period (read as 0), stays out of the save. A null currentPeriod
                    // string never matches, so nothing is saved.
                    if (currentPeriod.toString().equals(currentPeriodStr)) {
                        //当前期间
                        long nextPeriod = ClosePeriodHelper.getNextPeriod(currentPeriod, false);
                        acctBook.set(app + "currentperiod", nextPeriod);
                        acctBook.set(app + "status",  SettleEnableStatusEnum.SETTLED.getValue());
                        logger.info("ClosePeriodService==> 设值成功 currentPeriod"+nextPeriod+"app"+app);

                        needUdateObjs.add(acctBook);
                    }
                }
            }

            // The save uses a new transaction, separate from the caller's, and writes nothing when
            // no record changed.
            try (TXHandle tx = TX.requiresNew()) {
                if(needUdateObjs.size()>0) {
                    logger.info("ClosePeriodService==> needUdateObjs"+needUdateObjs.size());

                    SaveServiceHelper.save(needUdateObjs.toArray(new DynamicObject[0]));
                }
            }
        } finally {
            // Releases exactly the granted ids, even when updating or saving the records throws.
            if (requestIds.size() > 0) {
                MutexServiceHelper.batchRelease(requestIds, "pec_settle_enable", "pec_settle_enable_orgId_mutex");
                logger.info("ClosePeriodService==> 释放分布式锁:" + requestIds);
            }
        }
    }

    public void process(DynamicObject[] dataEntities) throws KDException {}
}
