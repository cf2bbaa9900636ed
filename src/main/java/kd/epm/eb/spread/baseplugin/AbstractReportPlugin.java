package kd.epm.eb.spread.baseplugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.LookUpDataArgs;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spread.IReportModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * Base of the report form plug-ins: the report's spread manager and template model come from the
 * page cache, where the form that opens a report leaves them serialized.
 */
public abstract class AbstractReportPlugin extends AbstractFormPlugin
        implements IReportModelSupport, ISpreadBaseSupport, SpreadActionListener {
    public static final String SPREAD_KEY = "report";
    public static final String CACHE_SPREAD_MANAGER = "spreadManager";
    public static final String CACHE_TEMPLATE_MODEL = "templateModel";
    public static final String CACHE_LOCK_ALL_REPORT = "lockAllReport";
    public static final String CACHE_REFRESH_ROWS = "refreshRows";

    private IEbSpreadManager spreadManager;
    private ITemplateModel templateModel;
    private ISpreadContainer spreadContainer;
    private SpreadSelector spreadSelector;

    @Override
    public IEbSpreadManager getSpreadManager() {
        if (spreadManager == null) {
            // Read from the page cache the first time and then kept for this instance; null when
            // nothing is cached.
            spreadManager = (IEbSpreadManager) ObjectSerialUtil.deSerializedBytes(getPageCache().get(CACHE_SPREAD_MANAGER));
        }
        return spreadManager;
    }

    @Override
    public void cacheSpreadManager() {
        // Changes to the manager reach the page cache only when this runs.
        getPageCache().put(CACHE_SPREAD_MANAGER, ObjectSerialUtil.toByteSerialized(getSpreadManager()));
    }

    public ITemplateModel getTemplateModel() {
        if (templateModel == null) {
            // Read once from the page cache, then kept for this instance.
            templateModel = (ITemplateModel) ObjectSerialUtil.deSerializedBytes(getPageCache().get(CACHE_TEMPLATE_MODEL));
        }
        return templateModel;
    }

    @Override
    public ISpreadContainer getspreadContainer() {
        if (spreadContainer == null) {
            // Built on the spread control named "report" the first time it is requested.
            spreadContainer = new SpreadContainer(getView().getControl(SPREAD_KEY));
        }
        return spreadContainer;
    }

    public SpreadSelector getSpreadSelector() {
        // Null until setSpreadSelector is called.
        return spreadSelector;
    }

    @Override
    public void setSpreadSelector(SpreadSelector spreadSelector) {
        this.spreadSelector = spreadSelector;
    }

    /**
     * A report opened on its own is its own parent.
     */
    public AbstractReportPlugin getParentPlugin() {
        return this;
    }

    /**
     * Leaves the rows a paste changed in the page cache, as "startRow,endRow", for the next refresh.
     */
    public void cacheRefreshRows(int startRow, int endRow) {
        // Rows 3 to 7 are stored as "3,7", and a later call replaces the earlier value.
        getPageCache().put(CACHE_REFRESH_ROWS, startRow + "," + endRow);
    }

    /**
     * These handlers are empty here; subclasses override the events they handle.
     */
    @Override
    public void cellClick(SpreadSelector spreadSelector) {
    }

    @Override
    public void cellValueUpdate(CellValueEvent event) {
    }

    /**
     * The F7 lookup the spread action calls by name for a member typed into a cell.
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
    }
}
