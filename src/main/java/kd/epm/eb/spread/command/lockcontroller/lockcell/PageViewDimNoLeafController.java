/*
 * Decides whether the whole data area must be locked, based on the sheet's context and its page
 * dimension members. control tries its reasons in order: a closed report scheme for report
 * processes, otherwise the template's read-only flag, then each page member's leaf status, change
 * type, read-only permission and offset entity or audit trail, and last the page-member
 * write-permission combinations in isMemPermReadOnly. The first reason found stops further checks,
 * locks all data with the dark background and sets the stop-command flag. Cells holding adjusted
 * data are then styled whether or not a lock was applied.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.stylecontroller.styleset.CellMarkerForAdjustDataColorController;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportHelper;

//锁定 非明细数据, 普通用户可读权限, 变动类型维度只读成员,自动抵销审计线索
//加锁通过 SpreadLockContext.lockAllData 接口即可
public class PageViewDimNoLeafController implements ISpreadLockControl {

	/**
	 * Background applied to every data cell when control locks the whole data area.
	 */
	public static final String DARKCOLOR = "#E6E8EE"; // 背景色
	public static final String YELLOW_COLOR = "#FFF8E1"; // 浅黄色
	public static final String WHITE_COLOR = "#FFFFFF"; // 白色
	public static final String BLACK_COLOR = "#000000"; // 深黑色
	
	private static final Log log=LogFactory.getLog(PageViewDimNoLeafController.class);

	@Override
	public void control(SpreadLockContext styleControlContext) {
		// A missing context or spread manager leaves the sheet unlocked and also skips the
		// adjusted-data styling.
		if(styleControlContext == null || styleControlContext.getEbSpreadManager() == null) {
			return;
		}
		
		IEbSpreadManager ebSpreadManager=styleControlContext.getEbSpreadManager();
		IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
		if (modelCacheHelper == null) {
			// Falls back to the shared cache for the model id; dimensionViews below may stay null
			// and is passed on unchanged.
			modelCacheHelper = ModelCacheContext.getOrCreate(styleControlContext.getEbSpreadManager().getModelobj().getId());
		}
		
		Map<String, Long> dimensionViews = null;
		if (styleControlContext.getEbSpreadManager() != null) {
			dimensionViews = styleControlContext.getEbSpreadManager().getDimemsionViews();
		}
		
		boolean needlock=false;
		// For report processes with a process id, a closed scheme locks everything, and the
		// template read-only flag is then not checked.
		if(ProcessTypeEnum.REPORT.getNumber().equals(ebSpreadManager.getProcessType()) &&
				ebSpreadManager.getProcessId() != null &&
				ReportHelper.isRptSchemeClosed(ebSpreadManager.getProcessId())) {
			needlock = true;
			log.info("locked by ReportHelper.isRptSchemeClosed = true");
		}else if(styleControlContext.getTemplateModel() != null && styleControlContext.getTemplateModel().getTemplateBaseInfo() != null) {//判断模板是否只读
			Long templateId = styleControlContext.getTemplateModel().getTemplateBaseInfo().getId();
			try{
				// Loads only the isReadOnly field of the template record. Any exception from the
				// load or read is swallowed, which leaves needlock false so the page-member checks
				// still run.
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity",
						"isReadOnly");
				if(dynamicObject != null && dynamicObject.getBoolean("isReadOnly")) {//只读
					needlock = true;
					log.info("locked by isReadOnly = true");
				}
			}catch(Exception e) {
			}
		}
		
		if(!needlock) {
			Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
			// Stops at the first page dimension that requires a lock; the log names the first
			// matching reason in the order tested.
			for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
				String dimNumber = entry.getKey();
				// A page dimension without a member is taken as a leaf by the check below.
				String memNumber = entry.getValue() != null ? entry.getValue().getNumber() : null;
				//非明细
				boolean notLeaf = !DimensionViewServiceHelper.isLeaf(modelCacheHelper, dimensionViews,
						entry.getValue() == null || entry.getValue().isIsleaf(), dimNumber, memNumber, null);
				//变动类型为占用、执行时不可录入
				boolean changeType = SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)
						&& ("Occupation".equals(memNumber) || "Execute".equals(memNumber));
				// The read-only permission test is skipped when the spread manager reports that
				// permissions need not be checked.
				boolean onlyReadPerm = ebSpreadManager.isNeedCheckPerm() && ebSpreadManager.getMemberPerm().isOnlyReadperm(dimNumber, memNumber);
				//组织是抵销组织，不可录入
				boolean offsetOrg = memNumber != null && memNumber.endsWith("offsetentry") 
						&& SysDimensionEnum.Entity.getNumber().equals(dimNumber);
				//审计线索是自动抵销，不可录入
				boolean offsetAT = SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)
						&& isOffsetAuditTrail(memNumber, styleControlContext);
				if(notLeaf || changeType || onlyReadPerm || offsetOrg || offsetAT) {
					needlock = true;
					log.info("locked by "+(notLeaf ? "notLeaf" : (changeType ? "changeType"
							: (onlyReadPerm ? "onlyReadPerm"
							: (offsetOrg ? "offsetOrg" : (offsetAT ? "offsetAT" : "notPossible"))))));
					break;
				}
			}
		}
		
		// 页面维度成员校验写入权限,成员不可写(权限只读)时，单元格加锁
		if(!needlock) {
			// Runs only when no earlier reason applied.
			needlock = isMemPermReadOnly(styleControlContext.getEbSpreadManager());
		}
		
		if(needlock) {
			// Applies the dark background to all data cells through the context.
			styleControlContext.lockAllData(null, DARKCOLOR);//加锁
			styleControlContext.setStopcommand(true);
			log.info("locked by PageViewDimNoLeafController");
		}
		
		//设置已调整数据单元格的样式
		new CellMarkerForAdjustDataColorController().setAlreadyAdjustCellStyle(ebSpreadManager);
	}
	
	/**
	 * Looks the member up in the model cache on every call, with nothing cached between calls; a
	 * null number, a missing cache or a missing member all give false.
	 */
	private boolean isOffsetAuditTrail(String memNumber, SpreadLockContext styleControlContext) {
		if (memNumber != null) {
			IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
			if (modelCacheHelper == null && styleControlContext.getEbSpreadManager().getModelobj() != null) {
				modelCacheHelper = ModelCacheContext.getOrCreate(styleControlContext.getEbSpreadManager().getModelobj().getId());
			}

			if (modelCacheHelper != null) {
				Member member = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), memNumber);
				if (member != null && AuditTrailUseEnum.AUTO_OFFSET.getCode().equals(member.getAuditTrailUse())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 页面维度成员校验写入权限
	 *  成员只读时，不可写
	 *  成员可写时，同时读写、只写，均可写
	 * @param ebSpreadManager
	 * @return 成员可写返回false;只读 返回true;
	 */
	public boolean isMemPermReadOnly(IEbSpreadManager ebSpreadManager) {
		// Page members count as read-only only when a write checker exists without full
		// permissions, at least one permission group is found for the page dimensions, and some
		// group's check fails; every other case returns false.
		Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
		if(pageViewDims == null || pageViewDims.isEmpty()) {
			return false;
		}
		
		//校验写权限维度组合
		DimMemberPermChecker writePermChecker = DimMembPermHelper
				.getWritePermChecker(ebSpreadManager.getModelobj().getId(), ebSpreadManager.getDatasetid());
		if(writePermChecker == null ||writePermChecker.hasAllPerm()) {
		    return false;
		}
		
		List<PermDimGroup> dimGroupsPV = MemPermControllerHelper.getPageViewPermGroup(ebSpreadManager);
		if(dimGroupsPV.size() <= 0) {
			return false;
		}
		
		Map<String, Member> pageViewDimMemIds = MemPermControllerHelper.getPageViewDimMemIds(ebSpreadManager);

		// Each group is checked only with the page members of its own dimensions, and null keys or
		// members are left out; e.g. a group over Entity and Account with only an Entity page
		// member is checked on Entity alone.
		for (PermDimGroup permDimGroup : dimGroupsPV) {
			Map<String, MemberItem> memberGroup = new HashMap<>(16);

			// 仅取权限组合中的页面维度成员
			pageViewDimMemIds.forEach((k, v) -> {
				if (k != null && v != null && permDimGroup.getDimNums().contains(k)) {
					memberGroup.put(k, new MemberItem(true, v.getId(), v.getNumber()));
				}

			});

			// 检查写权限
			if (!writePermChecker.check(memberGroup)) {
				log.info("locked by writePermChecker.check " + memberGroup.toString()
						+ ", permDimGroup.getDimNums()=" + permDimGroup.getDimNums());
				// The first failing group ends the loop.
				return true;
			}
		}

		return false;
	}
}
