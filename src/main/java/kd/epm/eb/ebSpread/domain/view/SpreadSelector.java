/*
 * Holds a selected cell rectangle of the spreadsheet as non-negative row and column bounds, and
 * renders it as start and end positions joined by a colon via ExcelUtils.
 */
package kd.epm.eb.ebSpread.domain.view;

import java.io.Serializable;

import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.utils.ToStringHelper;

/**
 * 选择器的rect值
 *
 */
public class SpreadSelector implements Serializable{
	
	private static final long serialVersionUID = 1L;
	/** 起始行 */
	private int startRow = -1;
	/** 起始的列 */
	private int startCol = -1;
	/** 结束行 */
	private int endRow = -1;
	/** 结束列 */
	private int endCol = -1;

	public SpreadSelector(int startRow, int startCol, int endRow, int endCol) {
		// Negative arguments are clamped to 0, so the -1 defaults never survive construction; the
		// order of start and end is not checked.
		this.startRow = startRow < 0 ? 0 : startRow;
		this.startCol = startCol < 0 ? 0 : startCol;
		this.endRow = endRow < 0 ? 0 : endRow;
		this.endCol = endCol < 0 ? 0 : endCol;
	}

	public int getStartRow() {
		return startRow;
	}

	public int getStartCol() {
		return startCol;
	}

	public int getEndRow() {
		return endRow;
	}

	public int getEndCol() {
		return endCol;
	}

	/**
	 * 是否多单元格选中
	 */
	public boolean isMultiSelectCells() {
		// A single cell gives false, e.g. (2,3)-(2,3); (2,3)-(2,4) spans two cells and gives true.
		return this.startRow != this.endRow || this.startCol != this.endCol;
	}
	
	public String getRangePosition() {
		return getStartPosition() + ":" + getEndPosition();
	}

	public String getEndPosition() {
		return ExcelUtils.xy2Pos(endCol, endRow);
	}

	public String getStartPosition() {
		return ExcelUtils.xy2Pos(startCol, startRow);
	}
	
	/**
	 * Builds the same string as getRangePosition.
	 */
	public String getRect() {
		return getStartPosition() + ":" + getEndPosition();
	}

	@Override
	public String toString() {
		return ToStringHelper.deepToString(this);
	}

}
