/*
 * Locks rows, columns or whole areas of a fixed spreadsheet whose members cannot take input:
 * non-leaf members (except during data import), ChangeType members Occupation and Execute, and
 * members without write permission. Area page dimensions are also checked for read-only members,
 * offset entities and auto-offset audit trails. controlfix runs the column pass and then the row
 * pass, and only the row pass looks at each area's page dimensions, so an area locked there skips
 * its row scan. Row or column headers that pass these member checks are then tested against
 * write-permission groups whenever the checker lacks full permission. The set of offset
 * audit-trail members is loaded into a field on first use and reused after that.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.ArrayList;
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
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.lockcell.MemPermControllerHelper;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

/**
 * 页面环境根据非底层的值锁定后，底层单元格再增加其他控制后解锁
 */
public class FixNoLeafCellLockController implements ISpreadLockControl {
    private final static Log log = LogFactory.getLog(FixNoLeafCellLockController.class);

    @Override
    public void controlfix(FixSpreadLockContext styleControlContext) {
        // Without a spread manager there is nothing to check, so neither pass runs.
        if (styleControlContext == null || styleControlContext.getEbSpreadManager() == null) {
            return;
        }
        //检查列
        checkRowColsLock(styleControlContext, false);
        //检查行（含分页页面环境维度）
        checkRowColsLock(styleControlContext, true);
    }

    /**
     * @param styleControlContext 上下文信息
     * @param isrow               true检查行,false检查列
     */
    private void checkRowColsLock(FixSpreadLockContext styleControlContext, boolean isrow) {
        IMemberPermCache memberPermCache = styleControlContext.getEbSpreadManager().getMemberPerm();
        IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
        Long modelId = styleControlContext.getEbSpreadManager().getModelobj().getId();
        Long datasetId = styleControlContext.getEbSpreadManager().getDatasetid();
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        // Leaf status is checked again against dimension views only for non-preset dimensions and
        // for Entity. Other dimensions keep the leaf flag carried on the sheet.
        Set<String> needCheckAnalyseView = modelCacheHelper.getDimensionList()
                .stream().filter(dimension -> !dimension.isPreset() || SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())).map(BaseCache::getNumber).collect(Collectors.toSet());
        Map<String, Long> dimensionViews = null;
        if (styleControlContext.getEbSpreadManager() != null) {
            dimensionViews = styleControlContext.getEbSpreadManager().getDimemsionViews();
        }
        List<String> dimnumbers = null;
        // Loaded lazily on the first permission check and then reused for every area and header in
        // this pass.
        Map<String, Member> pageViewDimMemIds = null;
        boolean areaLocked = false;
        //参与写权限控制的维度分组
        List<PermDimGroup> permDimGroups = MemPermControllerHelper.getPermDimGroupsWithData(modelId, datasetId);
        //写权限校验器
        DimMemberPermChecker writePermChecker = MemPermControllerHelper.getWritePermChecker(styleControlContext.getEbSpreadManager());
        // When there is no checker, or it already grants all permission, the group-based check
        // below is skipped entirely.
        boolean needCheckMemPerm = (writePermChecker != null && !writePermChecker.hasAllPerm());
        //行列被维度锁定的维度分组
        List<PermDimGroup> rowColPermDimGroups = null;
        for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {
            //页面环境维度优先判断
            Map<String, PageViewDimMember> pageViewDimMemberMap = multiAreaManager.getAreaPageViewDims();
            // Reset for each area, so a lock or permission groups from the previous area do not
            // carry over.
            areaLocked = false;
            rowColPermDimGroups = null;
            // Page dimensions are checked only in the row pass, so each area gets at most one
            // whole-area lock.
            if (pageViewDimMemberMap != null && pageViewDimMemberMap.size() > 0 && isrow) {
                //任一页面环境维度需要锁定时，整个分页区域锁定
                for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                    PageViewDimMember pageViewDimMember = entry.getValue();
                    if (pageViewDimMember == null) {
                        continue;
                    }
                    String dimNumber = entry.getKey();
                    String memNumber = pageViewDimMember.getNumber();
                    boolean isLeaf = pageViewDimMember.isIsleaf();
                    // A dimension view can turn a sheet-level leaf into a non-leaf. A non-leaf
                    // flag is never re-checked.
                    if (isLeaf && needCheckAnalyseView.contains(dimNumber)) {
                        isLeaf = DimensionViewServiceHelper.isLeaf(modelCacheHelper, dimensionViews, isLeaf, dimNumber, memNumber, multiAreaManager.getAreaIndex());
                    }
                    boolean changeType = SysDimensionEnum.ChangeType.getNumber().equals(dimNumber) && ("Occupation".equals(memNumber) || "Execute".equals(memNumber));
                    //是否是介入的权限控制的维度成员，这种情形下只是只读权限
                    boolean onlyReadPerm = memberPermCache.isOnlyReadperm(dimNumber, memNumber);
                    boolean offsetOrg = memNumber != null && memNumber.endsWith("offsetentry") && SysDimensionEnum.Entity.getNumber().equals(dimNumber);
                    boolean offsetAT = SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber) && isOffsetAuditTrail(memNumber, styleControlContext);
                    // A member that is a leaf and passes every other test leaves the area open,
                    // and any one failed test locks the whole area.
                    if (isLeaf && !changeType && !onlyReadPerm && !offsetOrg && !offsetAT) {
                        continue;
                    }
                    //和锁表一样，直接框选首行首列全部锁定
                    MultiAreaManager.ValueArea valueArea = multiAreaManager.getValueAreaStart();
                    //y坐标差,x坐标差
                    int rows = multiAreaManager.getAreaRange().getY_end() - valueArea.getData_row_start() + 1;
                    int cols = multiAreaManager.getAreaRange().getX_end() - valueArea.getData_col_start() + 1;
                    AreasStyle areasStyle = styleControlContext.getAreaStyle("#000000", "#FFF8E1");
                    // Guards against a style that has no range list before the box is added.
                    if (areasStyle.getRange() == null) {
                        areasStyle.setRange(new ArrayList<>());
                    }
                    areasStyle.getRange().add(new CellArea(valueArea.getData_row_start(), valueArea.getData_col_start(), rows, cols));
                    styleControlContext.getAreasStyles().add(areasStyle);
                    areaLocked = true;
                    // The logged reason is the first failing test, in the same order as the checks
                    // above.
                    log.info("locked by "+(!isLeaf?"notLeaf":changeType?"changeType":onlyReadPerm?"onlyReadPerm":offsetOrg?"offsetOrg":offsetAT?"offsetAT":"notPossible")+" areaIndex="+multiAreaManager.getAreaIndex());
                    // One locking dimension is enough, so the remaining page dimensions are not
                    // examined.
                    break;
                }
            }
            if (areaLocked) {
                continue;
            }

            List<List<CellDimMember>> rowcoldimmems;
            if (!isrow) {
                rowcoldimmems = multiAreaManager.getColpartitionDimMems();
                dimnumbers = multiAreaManager.getColpartitionDims();
            } else {
                rowcoldimmems = multiAreaManager.getRowpartitionDimMems();
                dimnumbers = multiAreaManager.getRowpartitionDims();
            }
            for (int rowcol = 0; rowcol < rowcoldimmems.size(); rowcol++) {
                List<CellDimMember> cellDimMembers = rowcoldimmems.get(rowcol);
                //空行(列)
                if (cellDimMembers == null || cellDimMembers.size() == 0) {
                    continue;
                }
                boolean lock = false;
                //逐个检查行(列)维度成员，属性成员跳过
                int i = 0;
                for (CellDimMember cellDimMember : cellDimMembers) {
                    if (cellDimMember == null) {
                        // A null cell ends the scan of this header, and the cells after it are not
                        // checked.
                        break;
                    }
                    if (cellDimMember.isProperty()) {
                        continue;
                    }
                    String dimNumber = dimnumbers.get(i);
                    String memNumber = cellDimMember.getDimMemberNumber();
                    i++;
                    boolean isLeaf = cellDimMember.isIsleaf();
                    if (isLeaf && needCheckAnalyseView.contains(dimNumber)) {
                        isLeaf = DimensionViewServiceHelper.isLeaf(modelCacheHelper, dimensionViews, cellDimMember.isIsleaf(), dimNumber, memNumber, multiAreaManager.getAreaIndex());
                    }
                    boolean changeType = SysDimensionEnum.ChangeType.getNumber().equals(dimNumber) && ("Occupation".equals(memNumber) || "Execute".equals(memNumber));
                    // This differs from the page check, which uses isOnlyReadperm: here any member
                    // lacking write permission counts.
                    boolean onlyReadPerm = !memberPermCache.hasWritePerm(dimNumber, memNumber);
                    // Because && binds tighter than ||, a non-leaf locks only when not importing
                    // data, while changeType or a missing write permission lock in every case.
                    if (!styleControlContext.isImportData() && !isLeaf || changeType || onlyReadPerm) {
                        lock = true;
                        log.info("locked by "+(!isLeaf?"notLeaf":changeType?"changeType":onlyReadPerm?"onlyReadPerm":"notPossible")+(isrow?" row=":" col=")+rowcol);
                        break;
                    }
                }
                //行列维度都解除了，再用行、列的权限分组进行判断
                if (!lock && needCheckMemPerm) {
                    // Worked out once per area and axis, on the first header that passes the
                    // member checks.
                    if (rowColPermDimGroups == null) {
                        rowColPermDimGroups = MemPermControllerHelper.getRowColPermGroup(multiAreaManager, isrow, permDimGroups);
                    }
                    if (rowColPermDimGroups != null && rowColPermDimGroups.size() > 0) {
                        //取出页面环境维度（一次）
                        if (pageViewDimMemIds == null) {
                            pageViewDimMemIds = MemPermControllerHelper.getPageViewDimMemIds(styleControlContext.getEbSpreadManager());
                        }
                        for (PermDimGroup permDimGroup : rowColPermDimGroups) {
                            //复制一份，避免addAll修改分组自身的维度集合
                            Set<String> dimNumSet = new HashSet<>(permDimGroup.getDimNums());
                            // The group's dimensions are joined with all of this axis's
                            // dimensions, so the member group can take every header member.
                            dimNumSet.addAll(dimnumbers);
                            Map<String, MemberItem> memberGroup = new HashMap<>(16);
                            // Page members are put in first, and putInMemberGroup then adds this
                            // header's members for the dimensions in dimNumSet.
                            pageViewDimMemIds.forEach((k, v) -> {
                                memberGroup.put(k, new MemberItem(true, v.getId(), v.getNumber()));
                            });
                            MemPermControllerHelper.putInMemberGroup(modelCacheHelper, dimensionViews, dimnumbers, cellDimMembers, dimNumSet, memberGroup);
                            // Failing any single group is enough to lock the header.
                            if (!writePermChecker.check(memberGroup)) {
                                lock = true;
                                log.info(String.format("locked by writePermChecker.check %s %s %s",memberGroup.toString(),isrow?"row=":"col=",rowcol));
                                break;
                            }
                        }
                    }
                }
                if (lock) {
                    // Locks the whole row or column by its index in the header list, the same
                    // index lockRowCol receives from the data-lock controller.
                    styleControlContext.lockRowCol("#000000", "#FFF8E1", rowcol, multiAreaManager, isrow);
                }
            }
        }
    }

    /**
     * Cached per instance. It stays null when no model cache can be found, so loading is tried
     * again on the next call.
     */
    private Set<String> offsetAuditTrails = null;

    /**
     * 是抵消的审计维度
     */
    private boolean isOffsetAuditTrail(String memNumber, FixSpreadLockContext styleControlContext) {
        if (offsetAuditTrails == null) {
            IModelCacheHelper modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
            if (modelCacheHelper == null && styleControlContext.getEbSpreadManager().getModelobj() != null) {
                modelCacheHelper = ModelCacheContext.getOrCreate(styleControlContext.getEbSpreadManager().getModelobj().getId());
            }
            if(modelCacheHelper!=null) {
                // Only audit-trail members marked for automatic offset are kept, by number.
                offsetAuditTrails = modelCacheHelper.getMembers(SysDimensionEnum.AuditTrail.getNumber()).stream().filter(e -> AuditTrailUseEnum.AUTO_OFFSET.getCode().equals(e.getAuditTrailUse())).map(BaseCache::getNumber).collect(Collectors.toSet());
                return offsetAuditTrails.contains(memNumber);
            }
            return false;
        } else {
            return offsetAuditTrails.contains(memNumber);
        }
    }

}
