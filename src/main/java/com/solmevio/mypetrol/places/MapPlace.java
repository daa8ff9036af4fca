package com.solmevio.mypetrol.places;

import com.solmevio.mypetrol.price.Price;
import com.google.android.gms.maps.model.LatLng;

public class MapPlace {

    private String placeId;
    private int company;
    private String name;
    private LatLng latLng;
    private int radialDistance;
    private int travelDistance;

    private String firebaseId = "firebaseID_default";
    private String userName = "userName_default";
    private long time = -1;
    private float ron95 = -1;
    private float ron97 = -1;
    private float diesel = -1;
    private int likes = 0;
    private boolean isLiked = false;
    private boolean isValid = true;

    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    public static final int COMPANY_BHP     = 100;
    public static final int COMPANY_CALTEX  = 200;
    public static final int COMPANY_PETRON  = 300;
    public static final int COMPANY_PETRONAS = 400;
    public static final int COMPANY_SHELL   = 500;

    public MapPlace(String placeId,
                    int company,
                    String name,
                    LatLng latLng) {
        this (placeId, company, name, latLng, -1, -1);
    }

    public MapPlace(String placeId,
                    int company,
                    String name,
                    LatLng latLng,
                    int radialDistance,
                    int travelDistance) {

        this.name = name;
        this.company = company;
        this.placeId = placeId;
        this.latLng = latLng;
        this.radialDistance = radialDistance;
        this.travelDistance = travelDistance;
    }

	/* Getter methods */

    /**
     * @return The unique identifier of this place.
     */
    public String getPlaceId() {
        return placeId;
    }

    /**
     * @return The company id of this place.
     */
    public int getCompany() {
        return company;
    }

    /**
     * @return The name of this place.
     */
    public String getName() {
        return name;
    }

    /**
     * @return The coordinates for this place.
     * <br>
     * If you just want a String, use {@link #latLngText()} instead.
     */
    public LatLng getLatLng()
    {
        return latLng;
    }

    /**
     * @return The coordinates for this place in <code>"latitude,longitude"</code> format.
     */
    public String latLngText()
    {
        return latLng.latitude + "," + latLng.longitude;
    }

    /**
     * @return The radial distance (in metres) of this place
     * from search location.
     */
    public int getRadialDistance()
    {
        return radialDistance;
    }

    /**
     * @return The travel distance (in metres) of this place
     * from search location through road.
     */
    public int getTravelDistance()
    {
        return travelDistance;
    }

    /**
     * @return The Firebase identifier of this place.
     */
    public String getFirebaseId() {return firebaseId;}

    /**
     * @return The username of this place creator.
     */
    public String getUserName() {return userName;}

    /**
     * @return The unix timestamp of the price for this place.
     */
    public long getTime() {return time;}

    /**
     * @return The RON95 price of this place.
     */
    public float getRon95() {return ron95;}

    /**
     * @return The RON97 price of this place.
     */
    public float getRon97() {return ron97;}

    /**
     * @return The diesel price of this place.
     */
    public float getDiesel() {return diesel;}

    /**
     * @return The number of likes for this place.
     */
    public int getLikes() {return likes;}

    /**
     * @return The {@link #isLiked} property of this place.
     */
    public boolean isLiked() {return isLiked;}

    /**
     * @return The {@link #isValid} property of this place.
     */
    public boolean isValid() {return isValid;}



	/* Setter methods */

    /**
     * Sets the company of this place.
     * @param company      The place's id of the company.
     */
    public void setCompany(int company) {this.company = company;}

    /**
     * Sets the name of this place.
     * @param name         The new value for the place's name.
     */
    public void setName(String name) {this.name = name;}

    /**
     * Sets the travel distance (in metres) of this place
     * from search location through road.
     * @param travelDistance The new value of the place's travel distance.
     *                       Default is -1, indicating no travel distance is computed.
     *
     */
    public void setTravelDistance(int travelDistance) { this.travelDistance = travelDistance; }

    /**
     * Sets the Firebase identifier of this place.
     * @param firebaseId      The new value for the place's firebaseId
     */
    public void setFirebaseId(String firebaseId) {this.firebaseId = firebaseId;}

    /**
     * Sets the username of this place creator.
     * @param userName      The new value for the place's username
     */
    public void setUserName(String userName) {this.userName = userName;}

    /**
     * Sets the unix timestamp of the price for this place.
     * @param time      The new value for the place's time
     */
    public void setTime(long time) {this.time = time;}

    /**
     * Sets the RON95 price of this place.
     * @param ron95      The new value for the place's ron95
     */
    public void setRon95(float ron95) {this.ron95 = ron95;}

    /**
     * Sets the RON97 price of this place.
     * @param ron97      The new value for the place's ron97
     */
    public void setRon97(float ron97) {this.ron97 = ron97;}

    /**
     * Sets the diesel price of this place.
     * @param diesel      The new value for the place's diesel
     */
    public void setDiesel(float diesel) {this.diesel = diesel;}

    /**
     * Sets the number of like for this place.
     * @param likes      The new value for the place's number of likes
     */
    public void setLikes(int likes) {this.likes = likes;}

    /**
     * Sets the like status of this place.
     * @param like      The new like status
     */
    public void setLiked(boolean like) {isLiked = like;}

    /**
     * Sets the {@link #isValid} property of this place.
     * @param valid  {@code true} if this place is valid.
     */
    public void setValid(boolean valid) {isValid = valid;}


	/* Utility methods */

    /**
     * Updates this place with the content of a {@link Price}.
     */
    public void updateFrom(Price price) {
        setCompany(price.getCompany());
        setName(price.getName());
        setFirebaseId(price.getFirebaseID());
        setUserName(price.getUserName());
        setTime(price.getTime());
        setRon95(price.getRon95());
        setRon97(price.getRon97());
        setDiesel(price.getDiesel());
        setValid(price.isValid());
    }

    @Override
    public String toString() {
        return "MapPlace{" +
                "placeID='" + placeId + '\'' +
                ", company=" + company +
                ", name='" + name + '\'' +
                ", latLng=" + latLngText() + '\'' +
                ", radialDistance=" + radialDistance +
                ", travelDistance=" + travelDistance +
                ", firebaseID='" + firebaseId + '\'' +
                ", userName='" + userName + '\'' +
                ", time=" + time +
                ", ron95=" + ron95 +
                ", ron97=" + ron97 +
                ", diesel=" + diesel +
                ", like=" + likes +
                ", isLiked=" + isLiked +
                ", isValid=" + isValid +
                '}';
    }
}
