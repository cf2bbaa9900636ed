/*
 * Marks spread cells as locked by asking a data-lock cache about arrays of member numbers, one
 * slot per control dimension, with slot positions taken from
 * BgmdDataLockUtils.getControlDimNumberMap. control fills the slots from the page-view dimensions,
 * then picks a strategy that can complete them: one lookup for the whole sheet, one lookup per
 * column or row header, or one lookup per cell across both axes. Cells locked per header or per
 * cell are styled by fillStyleCell, and their positions are recorded in the context's getLockCells
 * map of row to column set.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockUtils;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

// 按行列控制数据锁定的单元格
public class DataLockCellLockController implements ISpreadLockControl {
	private static final Log log = LogFactory.getLog(DataLockCellLockController.class);
	@Override
	public void control(SpreadLockContext styleControlContext) {
		Long bizModel = styleControlContext.getTemplateModel().getTemplateBaseInfo().getBizModel();
        Long modelId = styleControlContext.getTemplateModel().getModelId();
        IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelId ,bizModel);
        // Each control dimension number maps to a fixed slot in the member array; slots never set
        // stay null, and checkFull and checkPre test exactly that.
        Map<String, Integer> controlDimNumbers = BgmdDataLockUtils.getControlDimNumberMap();
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        String[] members = new String[controlDimNumbers.size()];
        // Only page-view dimensions that are control dimensions set a slot, and a page-view entry
        // with a null member leaves its slot null.
        for(Map.Entry<String, PageViewDimMember> entry : ebSpreadManager.getPageViewDims().entrySet()) {
        	String dimNumber = entry.getKey();
        	String memNumber = entry.getValue() != null ? entry.getValue().getNumber() : null;
        	if (controlDimNumbers.containsKey(dimNumber)) {
        		members[controlDimNumbers.get(dimNumber)] =  memNumber;
        	}
        }
    	// 第一次尝试
        if (checkFull(members)) {
        	// With every slot filled by the page view alone, one cache call decides for the whole
        	// sheet, and fillStyleCell is not used on this path.
        	if (dataLockCache.isDataLock(members)) {
        		styleControlContext.lockAllData(null, "#E6E8EE");
        		log.info("locked by DataLockCellLockController");
        	}
        } else {
        	// tryOnce asks whether one axis supplies every slot the page view left empty; columns
        	// are tried before rows, so when both would do, whole columns are locked.
        	List<String> colpartitionDims = styleControlContext.getEbSpreadManager().getColpartitionDims();
        	List<String> rowpartitionDims = styleControlContext.getEbSpreadManager().getRowpartitionDims();
        	List<List<CellDimMember>> colPartitionDimMems = ebSpreadManager.getColpartitionDimMems();
        	List<List<CellDimMember>> rowPartitionDimMems = ebSpreadManager.getRowpartitionDimMems();
	        // 第二次尝试
	        if (tryOnce(colpartitionDims, members, controlDimNumbers)) {
	        	genCellDataLockByOneAxis(styleControlContext, dataLockCache, colpartitionDims, colPartitionDimMems, members, controlDimNumbers, false);
	        }
	        else if (tryOnce(rowpartitionDims, members, controlDimNumbers)) {
	        	genCellDataLockByOneAxis(styleControlContext, dataLockCache, rowpartitionDims, rowPartitionDimMems, members, controlDimNumbers, true);
	        } 
	        // 第三次尝试
	        else if (tryAgain(colpartitionDims, members, controlDimNumbers)) {
	        	genCellDataLockByTwoAxis(styleControlContext, dataLockCache, members, controlDimNumbers, true, false);
	        } 
	        else if (tryAgain(rowpartitionDims, members, controlDimNumbers)) {
	        	genCellDataLockByTwoAxis(styleControlContext, dataLockCache, members, controlDimNumbers, true, true);
	        } 
	        // 第四次尝试 
	        else {
	        	// Neither axis alone is enough, so every row and column combination is checked
	        	// without pruning, with rows as the outer loop.
	        	genCellDataLockByTwoAxis(styleControlContext, dataLockCache, members, controlDimNumbers, false, true);
	        }
        }    
        
	}
	
	/**
	 * Walks the headers of one axis, using the list index directly as the sheet row or column
	 * index and skipping null entries. Each header writes its control slots onto a fresh copy of
	 * the page-view members, so values from one header never leak into the next, and a cache hit
	 * locks that entire row or column.
	 */
	private void genCellDataLockByOneAxis(SpreadLockContext styleControlContext, IBgmdDataLockCache dataLockCache, 
			List<String> rowColpartitionDims, List<List<CellDimMember>> rowColPartitionDimMems, String[] members, Map<String, Integer> controlDimNumbers, boolean isrow) {
		List<Pair<Integer, Integer>> pairs = genPairs(controlDimNumbers, rowColpartitionDims);
		ISheet sheet = styleControlContext.getEbSpreadManager().getEbook().getSheet(0);
		for (int rowcol =0; rowcol< rowColPartitionDimMems.size(); rowcol++) {
			List<CellDimMember> cellDimMembers = rowColPartitionDimMems.get(rowcol);
			if(cellDimMembers == null) continue;
			String[] currentMembers = copyMembers(members);
			for (Pair<Integer, Integer> pair : pairs) {
				currentMembers[pair.p2] = cellDimMembers.get(pair.p1).getDimMemberNumber();
			}
			if (dataLockCache.isDataLock(currentMembers)) {
				doLockSheetByOneAxis(isrow, sheet, rowcol, styleControlContext);
			}
		}	
	}
	
	/**
	 * byRow picks the outer axis (rows when true), and oneAxisForPre turns on pruning once the
	 * outer axis has filled its slots. Control slots from both axes are written onto copies, and
	 * the single cell at their crossing is locked on a hit; with byRow true, row header 5 and
	 * column header 3 give sheet cell (5, 3).
	 */
	private void genCellDataLockByTwoAxis(SpreadLockContext styleControlContext, IBgmdDataLockCache dataLockCache, 
			String[] members, Map<String, Integer> controlDimNumbers, boolean oneAxisForPre, boolean byRow) {
		IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
		ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
		List<String> colpartitionDims = styleControlContext.getEbSpreadManager().getColpartitionDims();
    	List<String> rowpartitionDims = styleControlContext.getEbSpreadManager().getRowpartitionDims();
    	List<List<CellDimMember>> colPartitionDimMems = ebSpreadManager.getColpartitionDimMems();
    	List<List<CellDimMember>> rowPartitionDimMems = ebSpreadManager.getRowpartitionDimMems();
    	List<Pair<Integer, Integer>> rowPairs = genPairs(controlDimNumbers, rowpartitionDims);
    	List<Pair<Integer, Integer>> colPairs = genPairs(controlDimNumbers, colpartitionDims);
    	List<List<CellDimMember>> firstPartitionDimMems =  byRow  ? rowPartitionDimMems : colPartitionDimMems;
    	List<Pair<Integer, Integer>> firstPairs =  byRow  ? rowPairs : colPairs;
    	List<List<CellDimMember>> secondPartitionDimMems =  byRow  ? colPartitionDimMems : rowPartitionDimMems;
    	List<Pair<Integer, Integer>> secondPairs =  byRow  ? colPairs : rowPairs;
		for (int rowcol =0; rowcol< firstPartitionDimMems.size(); rowcol++) {
			List<CellDimMember> cellDimMembers = firstPartitionDimMems.get(rowcol);
			if(cellDimMembers == null) continue;
			String[] currentMembers = copyMembers(members);
			for (Pair<Integer, Integer> firstPair : firstPairs) {
				currentMembers[firstPair.p2] = cellDimMembers.get(firstPair.p1).getDimMemberNumber();
			}
			// 第一轴维度组合已确定未锁定时跳过
			if (oneAxisForPre && dataLockCache.checkUnLockByHeadDimension(currentMembers)) continue;
			secondAxis: for (int rowcol2 =0; rowcol2< secondPartitionDimMems.size(); rowcol2++) {
				List<CellDimMember> cellDimMembers2 = secondPartitionDimMems.get(rowcol2);
				if(cellDimMembers2 == null) continue;
				// The inner copy starts from the outer copy, so outer slots are kept while inner
				// writes stay per cell.
				String[] currentMembers2 = copyMembers(currentMembers);
				for (Pair<Integer, Integer> secondPair : secondPairs) {
					CellDimMember cellDimMember = cellDimMembers2.get(secondPair.p1);
					// A null member skips this cell only; the cells after it are still checked.
					if (cellDimMember == null){
						continue secondAxis;
					}
					currentMembers2[secondPair.p2] = cellDimMember.getDimMemberNumber();
				}
				if (dataLockCache.isDataLock(currentMembers2)) {
					StyleCell styleCell;
					if (byRow) {
						styleCell = (StyleCell) sheet.getECell(rowcol, rowcol2);
					} else {
						styleCell = (StyleCell) sheet.getECell(rowcol2, rowcol);
					}
					fillStyleCell(styleCell, styleControlContext);
				}
			}
		}
	}
	/**
	 * Each pair holds p1, the dimension's position inside a header's member list, and p2, its slot
	 * in the member array; dimensions that are not control dimensions are left out. For partition
	 * dims [X, Y] where only Y maps to slot 2, the result is the single pair (1, 2).
	 */
	private List<Pair<Integer, Integer>> genPairs(Map<String, Integer> controlDimNumbers, List<String> colpartitionDims) {
		List<Pair<Integer, Integer>> colPairs = new ArrayList<Pair<Integer, Integer>>(10);
		for(int i=0; i<colpartitionDims.size(); i++) {
			String dimNumber = colpartitionDims.get(i);
			if (controlDimNumbers.containsKey(dimNumber)) {
				colPairs.add(new Pair<>(i, controlDimNumbers.get(dimNumber)));
			}
		}
		return colPairs;
	}
	
	/**
	 * Only the value area is locked: a row from getValueAreaColStart up to getRealMaxCols,
	 * exclusive, or a column from getValueAreaRowStart up to getRealMaxRows, exclusive.
	 */
	private void doLockSheetByOneAxis(boolean isrow, ISheet sheet, int rowcol, SpreadLockContext styleControlContext) {
		if (isrow) {
			for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col ++) {
				StyleCell styleCell = (StyleCell) sheet.getECell(rowcol, col);
				fillStyleCell(styleCell, styleControlContext);
			}
		} else {
			for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row ++) {
				StyleCell styleCell = (StyleCell) sheet.getECell(row, rowcol);
				fillStyleCell(styleCell, styleControlContext);
			}
		}
	}
	/**
	 * Locked cells get fixed fore and back colors; the column set for a row is created on first
	 * use, and being a set, repeated locks of one cell add no duplicate column.
	 */
	private void fillStyleCell(StyleCell styleCell, SpreadLockContext styleControlContext) {
		styleCell.setLocked(true);
		styleCell.setForeColor("#000000");
		styleCell.setBackColor("#FFF8E1");
		Set<Integer> cols = styleControlContext.getLockCells().computeIfAbsent(styleCell.getRow(), t -> new HashSet<>(16));
		cols.add(styleCell.getCol());
	
	}
	
	/**
	 * The axis's control slots are marked as filled on a copy, and the check passes only if no
	 * slot is then null; members itself is not changed.
	 */
	private boolean tryOnce(List<String> colpartitionDims, String[] members, Map<String, Integer> controlDimNumbers) {
		String[] currentMembers = fillCurrentMembers(colpartitionDims, members, controlDimNumbers);
		return checkFull(currentMembers);
	}

	/**
	 * Same marking as tryOnce, but slot 4 may still be null, which is the case the pruned two-axis
	 * scan handles.
	 */
	private boolean tryAgain(List<String> colpartitionDims, String[] members, Map<String, Integer> controlDimNumbers) {
		String[] currentMembers = fillCurrentMembers(colpartitionDims, members, controlDimNumbers);
		return checkPre(currentMembers);
	}
	
	/**
	 * Any non-null text counts as filled for checkFull and checkPre; the result is used only by
	 * those checks and is never passed to the cache.
	 */
	private String[] fillCurrentMembers(List<String> colpartitionDims, String[] members, Map<String, Integer> controlDimNumbers) {
		String[] currentMembers = copyMembers(members);
		for (int i = 0; i < colpartitionDims.size(); i ++) {
			String dimNumber = colpartitionDims.get(i);
			if (controlDimNumbers.containsKey(dimNumber)) {
				Integer index = controlDimNumbers.get(dimNumber);
				currentMembers[index] = "xxx";
			}
		}
		return currentMembers;
	}
	
	private String[] copyMembers(String[] members) {
		String[] currentMembers = new String[members.length];
		System.arraycopy(members, 0, currentMembers, 0, members.length);
		return currentMembers;
	}
	
	// 除下标4外的维度都有值
	private boolean checkPre(String[] members) {
		// Slot 4 is ignored, so an array whose only null is slot 4 still passes.
		for (int i = 0; i < members.length; i++) {
			if (i == 4) continue;
			String member = members[i];
			if(member == null) {
				return false;
			}
		}
		return true;
	}
	// 全都有值
	private boolean checkFull(String[] members) {
		// An empty array, meaning no control dimensions, passes, which sends control straight to
		// the whole-sheet lookup.
		for(String member: members){
			if(member == null) {
				return false;
			}
		}
		return true;
	}
}
