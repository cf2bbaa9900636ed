package kd.epm.eb.spread.template.spread;

import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * A plug-in that holds a report's spread manager.
 */
public interface IReportModelSupport {

    /**
     * Changes to the returned manager are kept only after cacheSpreadManager is called.
     */
    IEbSpreadManager getSpreadManager();

    /**
     * Writes the spread manager back to the page cache after it was changed.
     */
    void cacheSpreadManager();
}
