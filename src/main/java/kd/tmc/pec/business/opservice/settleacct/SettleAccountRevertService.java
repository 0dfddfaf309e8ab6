/*
 * Runs the period-rollback operation on the period-enable settings of each organization and
 * application pair passed in, and records one close-log entry per pair. process parses the
 * orgAppPair variable and triggers the anticloseperiod operation for each organization's settings
 * record. It also builds a log object carrying the outcome and any error text. afterProcess saves
 * all collected entries together in a new transaction, so it relies on process having filled
 * logDynList first.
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
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.pec.common.enums.SettleAcctTypeEnum;

/**
 * @Description 总账反结账业务处理
 */
public class SettleAccountRevertService extends AbstractTmcBizOppService {
	private static final Log logger = LogFactory.getLog(SettleAccountRevertService.class);
	/**
	 * Filled by process and written by afterProcess; when it is empty, nothing is saved.
	 */
	private List<DynamicObject> logDynList = new ArrayList<>();

	public void process(DynamicObject[] dataEntities) throws KDException {
		// orgAppPair参数为String，json格式类型，解析成pair数组
		Map<String, String> opMap = this.getOperationVariable();
		String orgAppPair = opMap.get("orgAppPair");
		String currentPeriod = opMap.get("currentPeriod");
		logger.info("SettleAccountRevertService==> orgAppPair:" + orgAppPair+"currentPeriod:"+currentPeriod);
		List<String> pairList = SerializationUtils.fromJsonString(orgAppPair, List.class);
		for (String pair : pairList) {
			// Each pair is a string "orgId,bizApp"; for example "101,cfm" gives orgId 101 and
			// bizApp "cfm".
			String[] pairArr = pair.split(",");
			long orgId = Long.parseLong(pairArr[0]);
			String bizApp = pairArr[1];
			// 根据组织查询启用设置
			QFilter qFilter = new QFilter("org", "=", orgId);
			// Loads only the id of this organization's settings record, which is the single target
			// of the operation below.
			DynamicObject bizBookAcct = TmcDataServiceHelper.loadSingle("pec_settle_enable", "id", new QFilter[]{qFilter});
			if(EmptyUtil.isEmpty(bizBookAcct)) {
				// An organization with no settings record is skipped, as in settle.
				continue;
			}
			logger.info("SettleAccountRevertService==> orgId:" + orgId + ",bizApp:" + bizApp + ",acctBookList:" + bizBookAcct.getLong("id"));
			OperateOption option = OperateOption.create();
			option.setVariableValue("bizapp", bizApp);
			option.setVariableValue("currentPeriod", currentPeriod);
			// Passes bizapp and currentPeriod under the same variable names AntiClosePeriodService
			// reads, and targets only this one record id.
			OperationResult operationResult = OperationServiceHelper.executeOperate("anticloseperiod", "pec_settle_enable", new Object[]{bizBookAcct.getLong("id")}, option);
			logger.info("SettleAccountRevertService==> 调用总账反结账结束:operationResult:" + (operationResult.isSuccess() ? "1" : "0"));

			// 保存结账日志
			DynamicObject logDyn = TmcDataServiceHelper.newDynamicObject("pec_financialcloselog");
			logDyn.set("org",orgId);
			DynamicObject appDyn = TmcDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp",new QFilter[]{new QFilter("number","=",bizApp)});
			logDyn.set("bizappid", appDyn);
			logDyn.set("curperiod",opMap.get("currentPeriod"));
			// The close state is "1" on success and "2" on failure, and the log entry is kept
			// either way.
			logDyn.set("closestate",operationResult.isSuccess()?"1":"2");
			logDyn.set("closeuser", RequestContext.get().getCurrUserId());
			logDyn.set("closedate",DateUtils.getCurrentDate());
			logDyn.set("createdate",new Date());
			logDyn.set("logtype",  SettleAcctTypeEnum.ANTICLOSEPERIOD.getValue());
			if(!operationResult.isSuccess()) {
				StringBuilder sb = new StringBuilder();
				ValidateResultCollection validateResult = operationResult.getValidateResult();
				if(EmptyUtil.isNoEmpty(validateResult) && EmptyUtil.isNoEmpty(validateResult.getValidateErrors())) {
					// 有info
					List<ValidateResult> validateErrors = validateResult.getValidateErrors();
					for(ValidateResult vali: validateErrors) {
						// Messages within one validation result are joined with commas, and each
						// result's text is appended straight after the previous one.
						sb.append(String.join(",",vali.getAllErrorInfo().stream().map(r-> r.getMessage()).collect(Collectors.toList())));
					}
				}
				// Falls back to the overall validation message when no individual error messages
				// were collected.
				if(EmptyUtil.isEmpty(sb.toString())) {
					sb.append(validateResult.getMessage());
				}
				logDyn.set("faildetails",sb.toString());
				logger.info("SettleAccountRevertService==> 调用总账反结账失败:faildetails:"+sb);
			}
			logDynList.add(logDyn);
		}
	}

	@Override
	public void afterProcess(DynamicObject[] dataEntities) throws KDException {
		if(EmptyUtil.isEmpty(logDynList)) {
			return;
		}
		// Saves every log entry from process in one new transaction, apart from the caller's.
		try ( TXHandle tx = TX.requiresNew() ) {
			SaveServiceHelper.save(logDynList.toArray(new DynamicObject[0]));
		}
	}
}
