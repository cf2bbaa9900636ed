// Stand-in for the form platform: the server side of a Spread control's client calls.
package kd.bos.form.spread.event;

public interface ISpreadAction {

    void updateCellValue(SpreadEvent e);
}
