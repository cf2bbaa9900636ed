/*
 * Serializable book keeping its sheets in a list in addSheet order; getSheet uses list indexing,
 * so an index outside 0..getSheetCount()-1 throws IndexOutOfBoundsException, and iteration walks
 * the same list.
 */
package kd.epm.eb.spread.template.spreadmanager.book;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class EBook implements IEBook, Serializable {

    private static final long serialVersionUID = 1L;

    private List<ISheet> sheets = new ArrayList<>();

    public void addSheet(ISheet sheet) {
        sheets.add(sheet);
    }

    @Override
    public ISheet getSheet(int index) {
        return sheets.get(index);
    }

    @Override
    public int getSheetCount() {
        return sheets.size();
    }

    @Override
    public Iterator<ISheet> iterator() {
        return sheets.iterator();
    }
}
