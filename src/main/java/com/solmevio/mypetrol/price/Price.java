/*
 * Carries one station's price record: its place id, company code, name, the id and name of the
 * user who submitted it, a time, the three fuel prices and a validity flag.
 * PriceHelper.createPrice copies every field from a MapPlace. The no-argument constructor and
 * getter/setter pairs let the record be written and read by property name.
 */
package com.solmevio.mypetrol.price;

/**
 * The database record of a station's price, mapped by its getters and setters.
 */
public class Price {

    private String placeID;
    /**
     * Company is stored as an int code rather than by name.
     */
    private int company;
    private String name;
    /**
     * Together with userName, this ties the record to the user who submitted it. LoginActivityTest
     * writes a record carrying only firebaseID, userName and time, and expects userName to be
     * rewritten when that user confirms a new nickname.
     */
    private String firebaseID;
    private String userName;
    private long time;
    /**
     * A fuel price of -1 means the station has no recorded price. PriceHelper.getCappedRecordPrice
     * then uses the control price instead, and it does the same for a price above the cap.
     */
    private float ron95;
    private float ron97;
    private float diesel;
    /**
     * Defaults to true, so a record whose valid field is never set counts as valid.
     */
    private boolean valid = true;

    public Price() {
    }

    public String getPlaceID() {return placeID;}

    public void setPlaceID(String placeID) {this.placeID = placeID;}

    public int getCompany() {return company;}

    public void setCompany(int company) {this.company = company;}

    public String getName() {return name;}

    public void setName(String name) {this.name = name;}

    public String getFirebaseID() {return firebaseID;}

    public void setFirebaseID(String firebaseID) {this.firebaseID = firebaseID;}

    public String getUserName() {return userName;}

    public void setUserName(String userName) {this.userName = userName;}

    public long getTime() {return time;}

    public void setTime(long time) {this.time = time;}

    public float getRon95() {return ron95;}

    public void setRon95(float ron95) {this.ron95 = ron95;}

    public float getRon97() {return ron97;}

    public void setRon97(float ron97) {this.ron97 = ron97;}

    public float getDiesel() {return diesel;}

    public void setDiesel(float diesel) {this.diesel = diesel;}

    public boolean isValid() {return valid;}

    public void setValid(boolean valid) {this.valid = valid;}

    @Override
    public String toString() {
        return "Price{" +
                "placeID='" + placeID + '\'' +
                ", company=" + company +
                ", name='" + name + '\'' +
                ", firebaseID='" + firebaseID + '\'' +
                ", userName='" + userName + '\'' +
                ", time=" + time +
                ", ron95=" + ron95 +
                ", ron97=" + ron97 +
                ", diesel=" + diesel +
                ", valid=" + valid +
                '}';
    }
}
