// Stand-in for the form platform: the lookup (F7) request of a Spread cell, filled as a bean.
package kd.bos.form.spread;

public class LookUpDataArgs {

    private int r;
    private int c;
    private Object value;
    private String text;

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
