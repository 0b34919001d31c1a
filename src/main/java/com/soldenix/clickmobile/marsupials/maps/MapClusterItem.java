/*
 * Wraps a map marker for the Google Maps utility clustering library: the position is fixed at
 * construction and read through getPosition, while the icon, title and linked DAOObject ride along
 * and can be replaced later through setters.
 */
package com.soldenix.clickmobile.marsupials.maps;

import android.graphics.Bitmap;

import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MapClusterItem implements ClusterItem {
    private final LatLng mPosition;
    private Bitmap mIcon;
    private String mTitle;
    private DAOObject mDaoObject;

    /**
     * Position-only form; icon, title and DAO object stay null until set.
     */
    public MapClusterItem(LatLng position) {
        mPosition = position;
    }

    public MapClusterItem(LatLng position, Bitmap icon, String title, DAOObject dao) {
        mPosition = position;
        mIcon = icon;
        mTitle = title;
        mDaoObject = dao;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    /**
     * Writes the same field as setmTitle, so the two setters are interchangeable.
     */
    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public void setIcon(Bitmap icon) {
        this.mIcon = icon;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    public DAOObject getmDaoObject() {
        return mDaoObject;
    }

    public void setmDaoObject(DAOObject mDaoObject) {
        this.mDaoObject = mDaoObject;
    }
}
