/*
 * Locks every data cell of a fixed spread when ApproveBillQuery reports a lock for this report
 * process, model and app. The model id is read from the spread manager's model cache and the app
 * id from the parent view's show parameter. On a lock, the context locks all data and is marked to
 * stop the command.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;

/**
 * 根据审批单的锁定状态锁定全部数据单元格
 *
 */

public class FixApproveNeedLockCellController implements ISpreadLockControl {

	private static final long serialVersionUID = 1L;
	private String reportProcessId = "";
	private static final Log log = LogFactory.getLog(FixApproveNeedLockCellController.class);
	private IFormView view;

	public FixApproveNeedLockCellController(String reportProcessId, IFormView view) {
		this.reportProcessId = reportProcessId;
		this.view = view;
	}

	@Override
	public void controlfix(FixSpreadLockContext styleControlContext) {
		String appId = "";
		Long modelId = 0L;
		try {
			IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
			modelId = modelCacheHelper.getModelobj().getId();
			appId = view.getParentView().getFormShowParameter().getAppId();
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		boolean isLock = new ApproveBillQuery().getIsLock(reportProcessId, modelId, appId);
		if (isLock) {// 全锁定
			styleControlContext.lockAllData();
			styleControlContext.setStopcommand(true);
			log.info("locked by FixApproveNeedLockCellController");
		}

	}
}
