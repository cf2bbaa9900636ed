package kd.epm.eb.spread.command.style;

/**
 * Style sent to the client: back colour, fore colour ("#RRGGBB") and the lock flag; a null field
 * leaves that part of the style unchanged.
 */
public class CellStyleInfo {

    private String bkc;
    private String frc;
    /**
     * A Boolean rather than a boolean, so null can mean the lock is left unchanged.
     */
    private Boolean l;

    public String getBkc() {
        return bkc;
    }

    public void setBkc(String bkc) {
        this.bkc = bkc;
    }

    public String getFrc() {
        return frc;
    }

    public void setFrc(String frc) {
        this.frc = frc;
    }

    public Boolean getL() {
        return l;
    }

    public void setL(Boolean l) {
        this.l = l;
    }
}
