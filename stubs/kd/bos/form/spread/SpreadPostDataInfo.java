// Stand-in for the form platform: what the client posts with a Spread call.
package kd.bos.form.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The setters copy the lists: the actions sort and remove in place, as on a posted JSON array.
public class SpreadPostDataInfo {

    private List<Integer> selRows;
    private List<Integer> selCols;
    private List<LinkedHashMap<String, Object>> values;
    private Map<String, Object> invokeParams;

    public List<Integer> getSelRows() {
        return selRows;
    }

    public void setSelRows(List<Integer> selRows) {
        this.selRows = selRows == null ? null : new ArrayList<>(selRows);
    }

    public List<Integer> getSelCols() {
        return selCols;
    }

    public void setSelCols(List<Integer> selCols) {
        this.selCols = selCols == null ? null : new ArrayList<>(selCols);
    }

    public List<LinkedHashMap<String, Object>> getValues() {
        return values;
    }

    public void setValues(List<LinkedHashMap<String, Object>> values) {
        this.values = values == null ? null : new ArrayList<>(values);
    }

    public Map<String, Object> getInvokeParams() {
        return invokeParams;
    }

    public void setInvokeParams(Map<String, Object> invokeParams) {
        this.invokeParams = invokeParams;
    }
}
