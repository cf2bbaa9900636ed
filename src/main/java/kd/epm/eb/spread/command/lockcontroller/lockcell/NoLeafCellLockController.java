/*
 * Locks whole rows and columns of the value area on sheet 0 when their row- or column-axis members
 * may not be entered. control runs checkRowColsLock over the column partitions first and then over
 * the row partitions. Each pass tests every member of an entry for non-leaf status, fixed change
 * types, read-only permission and offset entities or audit trails, and an entry that passes is
 * then checked as a member combination against the write permission checker. Locked cells get a
 * fixed colour pair and are recorded in the context's lockCells map, keyed by sheet row with a set
 * of column indexes.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

//锁定行/列维度 非明细数据, 普通用户可读权限, 变动类型维度只读成员
public class NoLeafCellLockController implements ISpreadLockControl {
	private static final Log log=LogFactory.getLog(NoLeafCellLockController.class);
	
	//需要对表样上的所有维度进行检查(行 离散维, 列 离散维)
		@Override
		public void control(SpreadLockContext styleControlContext) {
			// Without a context or spread manager there is nothing to inspect, so no cell is
			// locked.
			if(styleControlContext == null || styleControlContext.getEbSpreadManager() == null) {
				return;
			}
			
			IEbSpreadManager ebSpreadManager=styleControlContext.getEbSpreadManager();
			//列 离散维
			//行 离散维
			List<List<CellDimMember>> colpartitionMems = ebSpreadManager.getColpartitionDimMems();
			// Both passes add to the same lockCells map in the context, so a cell may be locked by
			// either its column or its row.
			checkRowColsLock(colpartitionMems,styleControlContext,false);
			List<List<CellDimMember>> rowpartitionMems = ebSpreadManager.getRowpartitionDimMems();
			checkRowColsLock(rowpartitionMems,styleControlContext,true);
		}
	
		/**
		 * The outer index into rowcoldimmems is used directly as the sheet row (isrow true) or
		 * column index. The member at position i of each entry is paired with the i-th dimension
		 * number of the matching partition list, so that list must be at least as long as every
		 * member list.
		 */
		private void checkRowColsLock(List<List<CellDimMember>> rowcoldimmems,SpreadLockContext styleControlContext,boolean isrow){
			IMemberPermCache memberPermCache = styleControlContext.getEbSpreadManager().getMemberPerm();
			IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
			DimMemberPermChecker writePermChecker = MemPermControllerHelper.getWritePermChecker(ebSpreadManager);
			// Combination checks are skipped entirely when no write checker exists or when it
			// grants all permissions.
			boolean needCheckMemPerm = writePermChecker != null && !writePermChecker.hasAllPerm();
			// Both maps are loaded lazily by the first entry that reaches the combination check
			// and reused by later entries in this pass.
			List<PermDimGroup> permDimGroups=null;
			Map<String, Member> pageViewDimMemIds=null;

			IModelCacheHelper modelCacheHelper = ebSpreadManager.getModelCacheHelper();
			if (modelCacheHelper == null) {
				// Falls back to the shared cache for the model id when the spread manager holds
				// none.
				modelCacheHelper = ModelCacheContext.getOrCreate(ebSpreadManager.getModelobj().getId());
			}
			// 非预置维度以及组织维度需要检测视图
			Set<String> needCheckAnalyseView = modelCacheHelper.getDimensionList().stream().filter(dimension -> (!dimension.isPreset()
					|| SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())))
					.map(BaseCache::getNumber).collect(Collectors.toSet());

			Map<String, Long> dimensionViews = null;
			if (ebSpreadManager != null) {
				dimensionViews = ebSpreadManager.getDimemsionViews();
			}

			List<String> dimnumbers=null;
			if(!isrow){
				dimnumbers=ebSpreadManager.getColpartitionDims();
			}else{
				dimnumbers=ebSpreadManager.getRowpartitionDims();
			}
			// 获取工作表 0
			ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
			List<String> rowDims = ebSpreadManager.getRowpartitionDims();
			List<String> colDims = ebSpreadManager.getColpartitionDims();
			for(int rowcol=0;rowcol<rowcoldimmems.size();rowcol++){
				List<CellDimMember> cellDimMembers = rowcoldimmems.get(rowcol);
				// Null or empty entries are skipped and never locked.
				if(cellDimMembers == null || cellDimMembers.size() == 0) {
					continue;
				}
				
				boolean lock = false;
				int i=0;
				for (CellDimMember cellDimMember : cellDimMembers) {
					String dimnumber=dimnumbers.get(i);
					String memNumber = cellDimMember.getDimMemberNumber();
					i++;
					boolean isLeaf = cellDimMember.isIsleaf();
					
					//根据分析视图判断是否明细
					if(isLeaf && needCheckAnalyseView.contains(dimnumber)) {
						// A member flagged as leaf may still be non-leaf within the dimension view
						// set for this sheet, so the view decides; a member already flagged
						// non-leaf is not re-checked.
						isLeaf = DimensionViewServiceHelper.isLeaf(modelCacheHelper, dimensionViews, isLeaf, dimnumber, memNumber, cellDimMember.getPartition());
					}
					
					boolean changeType = SysDimensionEnum.ChangeType.getNumber().equals(dimnumber)
							&& ("Occupation".equals(memNumber) || "Execute".equals(memNumber));
					// Unlike the page-dimension controller, this read-only test does not first
					// consult isNeedCheckPerm.
					boolean onlyReadPerm = memberPermCache.isOnlyReadperm(dimnumber, memNumber);
					//组织是抵销组织，不可录入
					boolean offsetOrg = memNumber != null
							&& memNumber.endsWith("offsetentry")
							&& SysDimensionEnum.Entity.getNumber().equals(dimnumber);
					//审计线索是自动抵销，不可录入
					boolean offsetAT = SysDimensionEnum.AuditTrail.getNumber().equals(dimnumber)
							&& isOffsetAuditTrail(memNumber, styleControlContext);
					//非明细(导入数据时除外)、变动类型只读成员、只读权限、抵销成员时锁定
					if((!styleControlContext.isImportData() && !isLeaf) || changeType || onlyReadPerm
							|| offsetOrg || offsetAT) {
						lock = true;
						log.info("locked by "+(!isLeaf?"notLeaf" : (changeType ? "changeType"
								: (onlyReadPerm ? "onlyReadPerm"
								: (offsetOrg ? "offsetOrg" : (offsetAT ? "offsetAT" : "notPossible"))))) + (isrow? " row=":" col=") + rowcol);
						// The first failing member decides, and the remaining members of this
						// entry are not examined.
						break;
					}
					
				}
				
				// Only entries that passed every member test reach the combination check.
				if(!lock && needCheckMemPerm) {
					//校验写权限维度组合
					if(permDimGroups == null) {
						permDimGroups = MemPermControllerHelper
								.getRowColPermGroup(styleControlContext.getEbSpreadManager(), isrow);
					}
					for(PermDimGroup permDimGroup : permDimGroups) {
						//集合中包含参与权限校验的维度
						Set<String> dimNumSet = new HashSet<>(permDimGroup.getDimNums());
						//添加表单轴维度
						dimNumSet.addAll(isrow ? rowDims : colDims);
						
						// Built fresh for each permission group so that members added for one
						// group do not carry into the next group's check.
						Map<String,MemberItem> memberGroup = new HashMap<>(16);
						
						if(pageViewDimMemIds == null) {
							pageViewDimMemIds = MemPermControllerHelper.getPageViewDimMemIds(ebSpreadManager);
						}
						
						//页面维度
						pageViewDimMemIds.forEach((k,v)->{
							memberGroup.put(k,new MemberItem(true, v.getId(), v.getNumber()));
						});
						
						//表单轴维度覆盖页面维度(相同则覆盖)
						MemPermControllerHelper.putInMemberGroup(modelCacheHelper,dimensionViews,
								isrow ? rowDims : colDims, cellDimMembers, dimNumSet, memberGroup);
						
						// 检查写权限
						if (!writePermChecker.check(memberGroup)) {
							// A single failing group is enough to lock the entry.
							lock = true;
							log.info("locked by writePermChecker.check "+memberGroup.toString() + (isrow? " row=":" col=") + rowcol);
							break;
						}
					
					}
				}

				if (lock) {
					// 锁定值区内该行/列的所有单元格
					if (isrow) {
						// Only value-area columns are locked, from getValueAreaColStart up to but
						// excluding getRealMaxCols; e.g. row 3 with start 2 and max 5 locks (3,2),
						// (3,3) and (3,4), and lockCells gets 3 -> {2,3,4}.
						for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
							StyleCell styleCell = (StyleCell) sheet.getECell(rowcol, col);
							styleCell.setLocked(true);

							// 设置单元格样式
							styleCell.setForeColor("#000000");
							styleCell.setBackColor("#FFF8E1");
							
							Set<Integer> cols = styleControlContext.getLockCells()
									.computeIfAbsent(rowcol,t -> new HashSet<>(16));
							cols.add(col);
						}
					} else {
						// Mirror of the row case: each value-area cell of the column is locked and
						// recorded under its own row key, so locking column 4 across rows 1 and 2
						// adds 4 to the sets under keys 1 and 2.
						for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
							StyleCell styleCell = (StyleCell) sheet.getECell(row, rowcol);
							styleCell.setLocked(true);
							styleCell.setForeColor("#000000");
							styleCell.setBackColor("#FFF8E1");
							
							Set<Integer> cols = styleControlContext.getLockCells()
									.computeIfAbsent(row,t -> new HashSet<>(16));
							cols.add(rowcol);
						}
					}
				}
			}
		}
		
		/**
		 * Numbers of audit-trail members whose use is auto offset, filled on the first lookup and
		 * kept for the life of this controller instance.
		 */
		private Set<String> offsetAuditTrails = null;
		
		/**
		 * When no model cache can be found this returns false without filling the set, so the load
		 * is tried again on the next call.
		 */
		private boolean isOffsetAuditTrail(String memNumber, SpreadLockContext styleControlContext) {
			if(offsetAuditTrails == null) {
				IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
				if (modelCacheHelper == null && styleControlContext.getEbSpreadManager().getModelobj() != null) {
					modelCacheHelper = ModelCacheContext.getOrCreate(styleControlContext.getEbSpreadManager().getModelobj().getId());
				}

				if (modelCacheHelper != null) {
					offsetAuditTrails = modelCacheHelper.getMembers(SysDimensionEnum.AuditTrail.getNumber()).stream()
							.filter(e->AuditTrailUseEnum.AUTO_OFFSET.getCode().equals(e.getAuditTrailUse())).map(BaseCache::getNumber)
							.collect(Collectors.toSet());
					return offsetAuditTrails.contains(memNumber);
				}else {
					return false;
				}
			}
			return offsetAuditTrails.contains(memNumber);
		}
}
