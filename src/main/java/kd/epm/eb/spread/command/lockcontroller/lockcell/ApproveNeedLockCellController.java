/*
 * Locks the whole spread when ApproveBillQuery.getIsLock reports the given report process as
 * locked for the current model and application, then sets the context's stop-command flag and logs
 * the process id.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;

/**
 * 根据流程状态判定是否锁单元格
 * 
 */
public class ApproveNeedLockCellController implements  ISpreadLockControl{

	private static final long serialVersionUID = 1L;
	
	private String reportProcessId = "";
	private IFormView view = null;
	
	private   static final Log log = LogFactory.getLog(ApproveNeedLockCellController.class);

	
	public ApproveNeedLockCellController(String reportProcessId , IFormView view) {
		this.reportProcessId = reportProcessId;
		this.view = view;

	}
	
	@Override
	public void control(SpreadLockContext styleControlContext) {
		
		String appId = "";
		Long modelId = 0L;
		// Model id and app id come from the spread manager and the parent view's show parameters;
		// a failure is only logged, so the query still runs with whatever was read, starting from
		// an empty app id and model id 0.
		try{
			IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
			modelId = modelCacheHelper.getModelobj().getId();
			appId = this.view.getParentView().getFormShowParameter().getAppId();
		}catch(Exception e){
		    log.error(e.getMessage());
		}

		ApproveBillQuery aquery = new ApproveBillQuery();
		boolean isLock = aquery.getIsLock(reportProcessId , modelId ,appId);
		
		if(isLock){
			styleControlContext.lockAllData(null, null);
			styleControlContext.setStopcommand(true);
			log.info("locked by ApproveNeedLockCellController "+reportProcessId);
		}
		
		return ;

	}



}
