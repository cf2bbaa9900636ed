/*
 * A book of sheets that can be iterated, read by index and counted.
 */
package kd.epm.eb.spread.template.spreadmanager.book;

import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public interface IEBook extends Iterable<ISheet> {

    ISheet getSheet(int index);

    int getSheetCount();
}
