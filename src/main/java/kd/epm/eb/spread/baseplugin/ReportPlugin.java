/*
 * Attaches the spread action that fits the template type, then, once the data is bound, locks
 * cells, sends styles to the client and hides the rows and columns the filter leaves out.
 * Templates of type 1 are dynamic and every other type is fixed, and each path builds its own lock
 * context. The lock controllers run in order on that shared context, and each one can stop the
 * ones after it. Styles are sent only after the chain has finished, then the filter is applied,
 * and the spread manager is cached last.
 */
package kd.epm.eb.spread.baseplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import kd.bos.form.IFormView;
import kd.bos.form.spread.Spread;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AllCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.DataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.NoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.PageViewDimNoLeafController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixDataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixNoLeafCellLockController;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.styleset.CellMarkerForAdjustDataColorController;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;

/**
 * The report form plug-in the platform loads: it registers the spread actions, then locks, styles
 * and filters the report once its data is bound.
 */
public class ReportPlugin extends AbstractReportPlugin {

    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first, so the spread action below is added on top of the
        // listeners the base class sets up.
        super.registerListener(e);
        Spread spread = getView().getControl(SPREAD_KEY);
        // Fixed templates get the fixed JS action and dynamic ones the plain one; the same type
        // test later picks the lock path.
        spread.addSpreadAction(isFixTemplate() ? new FixSpreadJsAction(this, SPREAD_KEY) : new SpreadJsAction(this, SPREAD_KEY));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IEbSpreadManager spreadManager = getSpreadManager();
        ITemplateModel templateModel = getTemplateModel();
        // Boolean.parseBoolean gives false for a missing (null) cache entry, so the report is
        // locked whole only when the cache explicitly holds "true".
        boolean lockAllReport = Boolean.parseBoolean(getPageCache().get(CACHE_LOCK_ALL_REPORT));
        String reportProcessId = String.valueOf(spreadManager.getReportProcessId());
        IFormView view = getView();
        ISpreadContainer spreadContainer = getspreadContainer();
        // The fixed path runs each controller's controlfix. A controller that only implements
        // control keeps the empty default there, so it does nothing on this path.
        if (isFixTemplate()) {
            FixSpreadLockContext context = new FixSpreadLockContext(spreadManager, templateModel);
            context.setProcessId(spreadManager.getProcessId());
            context.setProcessType(spreadManager.getProcessType());
            // Order matters because the chain stops at the first controller that sets the stop
            // flag. For example, if the approval controller stops, none of the next five run.
            runLockChain(lockAllReport, controller -> controller.controlfix(context), context::isStopcommand,
                    new FixApproveNeedLockCellController(reportProcessId, view), new FixNoLeafCellLockController(),
                    new FixDataLockCellLockController(), new FixActualChangesLeafCellLockController(),
                    new AdjustDecomposeCellLockController(), new DimRelationLockController(view));
            // Marker styles are gathered in a context separate from the lock styles.
            FixSpreadStyleControlContext styleContext = new FixSpreadStyleControlContext(spreadManager);
            new CellMarkerForAdjustDataColorController().controlFix(styleContext);
            // Lock styles are sent before the adjust-data marker styles.
            spreadContainer.setCellStyle(context.getAreasStyles());
            spreadContainer.setCellStyle(styleContext.getAreasStyles());
        } else {
            SpreadLockContext context = new SpreadLockContext(spreadManager, templateModel);
            context.setProcessId(spreadManager.getProcessId());
            context.setProcessType(spreadManager.getProcessType());
            // Only the dynamic context is told about the whole-report lock; on the fixed path the
            // flag only adds the all-cell controller to the chain.
            context.setLockAllReport(lockAllReport);
            // The dynamic path runs each controller's control method, with the page-view non-leaf
            // check placed before the cell-level ones.
            runLockChain(lockAllReport, controller -> controller.control(context), context::isStopcommand,
                    new ApproveNeedLockCellController(reportProcessId, view), new PageViewDimNoLeafController(),
                    new NoLeafCellLockController(), new DataLockCellLockController(),
                    new AdjustDecomposeCellLockController(), new DimRelationLockController(view));
            // The first sheet's own per-cell lock and colours go out first, and the areas the lock
            // chain collected go out after them.
            spreadContainer.setCellStyle(spreadManager.getEbook().getSheet(0));
            spreadContainer.setCellStyle(context.getAreasStyles());
        }
        // The spread manager is cached only after the controllers and the filter have worked on
        // it.
        applyFilter(spreadManager, templateModel, spreadContainer);
        cacheSpreadManager();
    }

    /**
     * Hides the rows and columns outside the template's filter; the entity filter defaults to the
     * report's entity and what it holds.
     */
    private void applyFilter(IEbSpreadManager spreadManager, ITemplateModel templateModel, ISpreadContainer spreadContainer) {
        // A template with no filter dimensions hides nothing.
        if (templateModel.getFilterDims() == null || templateModel.getFilterDims().isEmpty()) {
            return;
        }
        String entity = SysDimensionEnum.Entity.getNumber();
        PageViewDimMember entityMember = spreadManager.getPageViewDims().get(entity);
        // When the page has no entity member, a null entity number is passed on to the filter
        // lookups.
        String entityNumber = entityMember == null ? null : entityMember.getNumber();
        Long processId = spreadManager.getProcessId();
        IModelCacheHelper modelCacheHelper = spreadManager.getModelCacheHelper();
        // The entity's view id comes from the report's dimension views and is used to read the
        // default filter.
        Long orgViewId = DimensionViewServiceHelper.getViewId(spreadManager.getDimemsionViews(), entity, null);
        // The filter cache entry is keyed by the process id followed by "filterMemberCache", so
        // each process keeps its own entry.
        Map<String, List<MemberCondition>> filter = ReportDimFilterUtils.getDefaultFilter(getPageCache().get(processId + "filterMemberCache"),
                modelCacheHelper, entityNumber, templateModel, getPageCache(), processId, orgViewId);
        // With no default filter there is nothing to hide.
        if (filter == null || filter.isEmpty()) {
            return;
        }
        List<Map<String, List<MemberCondition>>> filterList = new ArrayList<>();
        filterList.add(filter);
        // For dynamic reports the utility hides the rows itself, and the method ends there.
        if (!isFixTemplate()) {
            ReportDimFilterUtils.handleDynamicReportProcessFilterHidden(spreadManager, filterList, spreadContainer, entityNumber);
            return;
        }
        List<Map<String, Set<String>>> filterNumbers = new ArrayList<>();
        // For fixed reports the conditions are first resolved into sets of member numbers, which
        // are written into filterNumbers.
        ReportDimFilterUtils.resolveFilterMember(filterList, MemberPropCacheService.getOrCreate(spreadManager.getModelobj().getId()), modelCacheHelper, filterNumbers,
                spreadManager.getBusModelid(), entityNumber, spreadManager);
        // Sets keep a row or column that several areas hide from being sent twice.
        Set<Integer> rowHidden = new HashSet<>();
        Set<Integer> colHidden = new HashSet<>();
        for (MultiAreaManager area : spreadManager.getMultiAreaManager()) {
            // Areas stand one below the other, so an area filtered out as a whole hides its rows.
            ReportDimFilterUtils.handleFixReportProcessFilterHidden(area, filterNumbers, "col", spreadContainer, 0, rowHidden, colHidden);
        }
        // The client is called only when there is something to hide.
        if (!rowHidden.isEmpty()) {
            spreadContainer.setRowsVisible(new ArrayList<>(rowHidden), false);
        }
        if (!colHidden.isEmpty()) {
            spreadContainer.setColumnsVisible(new ArrayList<>(colHidden), false);
        }
    }

    /**
     * Runs the lock controllers in order until one stops the command; a report opened to view only
     * is locked whole first.
     */
    private static void runLockChain(boolean lockAllReport, Consumer<ISpreadLockControl> run, BooleanSupplier stopped,
                                     ISpreadLockControl... controllers) {
        // The copy is needed because Arrays.asList has a fixed size, so add(0, ...) on it would
        // throw UnsupportedOperationException.
        List<ISpreadLockControl> chain = new ArrayList<>(Arrays.asList(controllers));
        if (lockAllReport) {
            // Put at index 0 so the whole report is locked before any other controller runs.
            chain.add(0, new AllCellLockController());
        }
        for (ISpreadLockControl controller : chain) {
            run.accept(controller);
            // The stop flag is checked after each call, so the controller that raises it finishes
            // its own work and only the later ones are skipped.
            if (stopped.getAsBoolean()) {
                break;
            }
        }
    }

    private boolean isFixTemplate() {
        // Only type 1 counts as dynamic; any other value, including the int default 0, is treated
        // as fixed.
        return getTemplateModel().getTemplateBaseInfo().getTemplatetype() != 1;
    }
}
