/*
 * Runs the period-close operation on the period-enable settings of each organization and
 * application pair passed in, and records one close-log entry per pair. process parses the
 * orgAppPair variable and triggers the closeperiod operation for each organization's settings
 * record. It adds extra variables built from the organization, application and period, and
 * collects a log object with the outcome. afterProcess then saves the collected entries in a new
 * transaction, using logDynList as the state the two methods share.
 */
package kd.tmc.pec.business.opservice.settleacct;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.pec.common.enums.SettleAcctTypeEnum;
import kd.tmc.pec.helper.ClosePeriodHelper;

/**
 * @Description 总账结账业务处理
 */
public class SettleAccountService extends AbstractTmcBizOppService {
	private static final Log logger = LogFactory.getLog(SettleAccountService.class);
	private List<DynamicObject> logDynList = new ArrayList<>();

	public void process(DynamicObject[] dataEntities) throws KDException {
		// orgAppPair参数为String，json格式类型，解析成pair数组
		Map<String, String> opMap = this.getOperationVariable();
		String orgAppPair = opMap.get("orgAppPair");
		String currentPeriod = opMap.get("currentPeriod");
		List<String> pairList = SerializationUtils.fromJsonString(orgAppPair, List.class);
		logger.info("SettleAccountService==> orgAppPair:" + orgAppPair+"currentPeriod:"+currentPeriod);
		for (String pair : pairList) {
			// Each pair is "orgId,bizApp"; for example "101,cfm" gives orgId 101 and bizApp "cfm".
			String[] pairArr = pair.split(",");
			long orgId = Long.parseLong(pairArr[0]);
			String bizApp = pairArr[1];
			// 根据组织查询启用设置ID
			QFilter qFilter = new QFilter("org", "=", orgId);
			// Fetches at most one primary key of this organization's settings record.
			List<Object> acctBookList = QueryServiceHelper.queryPrimaryKeys("pec_settle_enable",new QFilter[]{qFilter},"",1);
			if(EmptyUtil.isEmpty(acctBookList)) {
				// An organization with no settings record is skipped without a log entry, and the
				// pairs after it are still closed and logged.
				continue;
			}
			logger.info("SettleAccountService==> currentPeriod:"+currentPeriod+"orgId:" + orgId + ",bizApp:" + bizApp + ",acctBookList:" + acctBookList.get(0));
			OperateOption option = OperateOption.create();
			option.setVariableValue("bizapp", bizApp);
			option.setVariableValue("currentPeriod", currentPeriod);
			// The key built from organization, application and period is passed as operationId,
			// alongside oriResult "true" and the bizapp and currentPeriod variables
			// ClosePeriodService reads.
			String closeCacheKey = ClosePeriodHelper.genCacheKey(orgId, bizApp, currentPeriod);
			option.setVariableValue("operationId",closeCacheKey);
			option.setVariableValue("oriResult","true");
			OperationResult operationResult = OperationServiceHelper.executeOperate("closeperiod", "pec_settle_enable", new Object[]{acctBookList.get(0)}, option);
			logger.info("SettleAccountService==> 调用总账结账结束:operationResult:" + (operationResult.isSuccess() ? "1" : "0"));

			// 保存结账日志
			DynamicObject logDyn = TmcDataServiceHelper.newDynamicObject("pec_financialcloselog");
			logDyn.set("org",orgId);
			DynamicObject appDyn = TmcDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", "id",new QFilter[]{new QFilter("number","=",bizApp)});
			// Stores the application's id, looked up by its number through a cached load.
			logDyn.set("bizappid", appDyn.get("id"));
			logDyn.set("curperiod",opMap.get("currentPeriod"));
			// "1" marks success and "2" failure; a log entry is built for both.
			logDyn.set("closestate",operationResult.isSuccess()?"1":"2");
			logDyn.set("closeuser", RequestContext.get().getCurrUserId());
			logDyn.set("closedate",DateUtils.getCurrentDate());
			logDyn.set("createdate",new Date());
			logDyn.set("logtype",  SettleAcctTypeEnum.CLOSEPERIOD.getValue());
			if(!operationResult.isSuccess()) {
				StringBuilder sb = new StringBuilder();
				ValidateResultCollection validateResult = operationResult.getValidateResult();
				if(EmptyUtil.isNoEmpty(validateResult) && EmptyUtil.isNoEmpty(validateResult.getValidateErrors())) {
					// 有info
					List<ValidateResult> validateErrors = validateResult.getValidateErrors();
					List<String> errList = new ArrayList<>(validateErrors.size());
					for(ValidateResult vali: validateErrors) {
						errList.addAll(vali.getAllErrorInfo().stream().map(r-> r.getMessage()).collect(Collectors.toList()));
					}
					// Messages from all validation results are gathered first and joined with a
					// full-width semicolon; for example, two results with one message each give
					// "m1；m2".
					sb.append(String.join("；",errList));
				}
				if(EmptyUtil.isEmpty(sb.toString())) {
					// Uses the overall validation message when no individual error messages were
					// found.
					sb.append(validateResult.getMessage());
				}

				logDyn.set("faildetails",sb.toString());
				logger.info("SettleAccountService==> 调用总账结账失败:faildetails:"+sb);
			}
			logDynList.add(logDyn);
		}
	}

	@Override
	public void afterProcess(DynamicObject[] dataEntities) throws KDException {
		if(EmptyUtil.isEmpty(logDynList)) {
			return;
		}
		// Writes every collected log entry in a new transaction, separate from the caller's.
		try ( TXHandle tx = TX.requiresNew() ) {
			SaveServiceHelper.save(logDynList.toArray(new DynamicObject[0]));
		}
	}
}
