/*
 * Holds the capped price of RON95, RON97 and diesel together with the time they took effect. The
 * no-argument constructor and getter/setter pairs let the record be filled by property name. Each
 * string getter formats its price through PriceHelper.formatWithCurrency.
 */
package com.solmevio.mypetrol.price;

/**
 * The government's capped price of each fuel and the time it took effect, read from the
 * database's control node.
 */
public class ControlPrice {

    /**
     * Prices are floats; a newly constructed instance holds 0 for each until a setter runs.
     */
    private float ron95Control;
    private float ron97Control;
    private float dieselControl;
    /**
     * PriceHelper.updateControlPrice compares this along with the three prices, so a new time
     * alone counts as a change.
     */
    private long time;

    public ControlPrice() {
    }

    public float getRon95Control() {return ron95Control;}

    public void setRon95Control(float ron95Control) {this.ron95Control = ron95Control;}

    public float getRon97Control() {return ron97Control;}

    public void setRon97Control(float ron97Control) {this.ron97Control = ron97Control;}

    public float getDieselControl() {return dieselControl;}

    public void setDieselControl(float dieselControl) {this.dieselControl = dieselControl;}

    public long getTime() {return time;}

    public void setTime(long time) {this.time = time;}

    /**
     * Two decimals in English format after "RM ", so 1.99f becomes "RM 1.99".
     */
    public String getRon95ControlString() {return PriceHelper.formatWithCurrency(ron95Control);}

    public String getRon97ControlString() {return PriceHelper.formatWithCurrency(ron97Control);}

    public String getDieselControlString() {return PriceHelper.formatWithCurrency(dieselControl);}

    @Override
    public String toString() {
        return "ControlPrice{" +
                "ron95Control=" + ron95Control +
                ", ron97Control=" + ron97Control +
                ", dieselControl=" + dieselControl +
                ", time=" + time +
                '}';
    }
}
