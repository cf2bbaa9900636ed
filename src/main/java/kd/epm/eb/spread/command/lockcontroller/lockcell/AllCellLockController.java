/*
 * Locks all data cells with the DARKCOLOR colour and then sets the context's stop-command flag. It
 * does this the same way for the plain sheet context in control and for the fixed multi-area
 * context in controlfix.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;

public class AllCellLockController implements ISpreadLockControl {
	
	private static final Log log = LogFactory.getLog(AllCellLockController.class);
	
	public static final String DARKCOLOR="#E6E8EE";
	
	@Override
	public void control(SpreadLockContext styleControlContext){
		styleControlContext.lockAllData(null, DARKCOLOR);		
		styleControlContext.setStopcommand(true);
	}
	
	 @Override
	 public void controlfix(FixSpreadLockContext styleControlContext){
		 styleControlContext.lockAllData(null, DARKCOLOR);
		 styleControlContext.setStopcommand(true);
	 }
}
