// Stand-in for the form platform: the spreadsheet control; dispatches client calls and keeps replies.
package kd.bos.form.spread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;

/**
 * invoke plays a call from the client: it calls the registered action's public method of that
 * name taking a SpreadEvent. What the server sends back is kept and can be read with the getters.
 */
public class Spread {

    private final String key;
    private ISpreadAction spreadAction;
    private SpreadPostDataInfo postDataInfo;
    private final List<Map<String, Object>> updatedCells = new ArrayList<>();
    private final List<Map<String, Object>> cellStyles = new ArrayList<>();
    private final TreeSet<Integer> hiddenRows = new TreeSet<>();
    private final TreeSet<Integer> hiddenCols = new TreeSet<>();

    public Spread(String key) {
        this.key = key;
    }

    /** Registers the action; the last one registered wins. */
    public void addSpreadAction(ISpreadAction spreadAction) {
        this.spreadAction = spreadAction;
    }

    public SpreadPostDataInfo getPostDataInfo() {
        return postDataInfo;
    }

    public void invoke(String method, SpreadPostDataInfo data) {
        if (spreadAction == null) {
            throw new IllegalStateException("no spread action on control " + key);
        }
        this.postDataInfo = data;
        Method m;
        try {
            m = spreadAction.getClass().getMethod(method, SpreadEvent.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("no public " + method + "(SpreadEvent) on "
                    + spreadAction.getClass().getName(), e);
        }
        try {
            m.invoke(spreadAction, new SpreadEvent(this, data));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * In this stub, sent cells and styles are only kept as copies for the getters, while the
     * platform control passes them on to the client.
     */
    public void updateCellValue(List<? extends Map<String, Object>> cells) {
        copyInto(cells, updatedCells);
    }

    public void setCellStyle(List<? extends Map<String, Object>> styles) {
        copyInto(styles, cellStyles);
    }

    /**
     * Hiding here only records indexes in a sorted set, so an index hidden twice is listed once,
     * and showing an index never hidden does nothing.
     */
    public void setRowsVisible(List<Integer> rows, boolean visible) {
        setVisible(hiddenRows, rows, visible);
    }

    public void setColumnsVisible(List<Integer> cols, boolean visible) {
        setVisible(hiddenCols, cols, visible);
    }

    public List<Map<String, Object>> getUpdatedCells() {
        return Collections.unmodifiableList(updatedCells);
    }

    public List<Map<String, Object>> getCellStyles() {
        return Collections.unmodifiableList(cellStyles);
    }

    /** The hidden rows, ascending, each once. */
    public List<Integer> getHiddenRows() {
        return Collections.unmodifiableList(new ArrayList<>(hiddenRows));
    }

    /** The hidden columns, ascending, each once. */
    public List<Integer> getHiddenCols() {
        return Collections.unmodifiableList(new ArrayList<>(hiddenCols));
    }

    private static void copyInto(List<? extends Map<String, Object>> sent, List<Map<String, Object>> kept) {
        for (Map<String, Object> m : sent) {
            kept.add(new LinkedHashMap<>(m));
        }
    }

    private static void setVisible(TreeSet<Integer> hidden, List<Integer> indexes, boolean visible) {
        if (visible) {
            hidden.removeAll(indexes);
        } else {
            hidden.addAll(indexes);
        }
    }
}
