/*
 * Stand-in for the Baidu Location SDK (com.baidu.location): one location fix (latitude, longitude,
 * city, address), Parcelable so it can travel in a Bundle from the location service.
 */
package com.baidu.location;

import android.os.Parcel;
import android.os.Parcelable;

public class BDLocation implements Parcelable {

    private double mLatitude;
    private double mLongitude;
    private String mCity;
    private String mAddrStr;

    public BDLocation() {
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getAddrStr() {
        return mAddrStr;
    }

    public void setAddrStr(String addrStr) {
        mAddrStr = addrStr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This stub parcels only latitude, longitude, city and address, while the real BDLocation also
     * carries other fields, such as the location type, radius and time, which are not kept here.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeString(mCity);
        dest.writeString(mAddrStr);
    }

    public static final Parcelable.Creator<BDLocation> CREATOR = new Parcelable.Creator<BDLocation>() {

        @Override
        public BDLocation createFromParcel(Parcel source) {
            BDLocation location = new BDLocation();
            location.mLatitude = source.readDouble();
            location.mLongitude = source.readDouble();
            location.mCity = source.readString();
            location.mAddrStr = source.readString();
            return location;
        }

        @Override
        public BDLocation[] newArray(int size) {
            return new BDLocation[size];
        }
    };
}
