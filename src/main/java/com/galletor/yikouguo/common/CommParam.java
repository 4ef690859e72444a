/*
 * Holds shared session values for the whole process: the uid, map location, user details, a
 * loosely typed temporary object, a channel id and the current Site. One instance is created
 * lazily by getInstance and kept in a static field, so a value set by one caller is seen by every
 * later caller until it is replaced.
 */
package com.galletor.yikouguo.common;

import com.galletor.yikouguo.dao.Site;
import com.galletor.yikouguo.pojo.Location_Coords;
import com.galletor.yikouguo.pojo.User;

public class CommParam {

    private String uid;

    private Location_Coords mapLocation;

    private User userInfo;

    /**
     * Typed as Object, so each reader must cast it back to whatever type the last writer stored.
     */
    private Object tempObjec;

    private String Channelid;
    
    private Site current_site;

    public static CommParam instance;

    /**
     * The first call creates the instance and every later call returns that same object, so its
     * fields persist across screens for the life of the process.
     */
    public static CommParam getInstance() {
        if (instance == null) {
            instance = new CommParam();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way code outside the class obtains an instance.
     */
    private CommParam() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Location_Coords getMapLocation() {
        return mapLocation;
    }

    public void setMapLocation(Location_Coords mapLocation) {
        this.mapLocation = mapLocation;
    }

    public User getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(User userInfo) {
        this.userInfo = userInfo;
    }

    public Object getTempObjec() {
        return tempObjec;
    }

    public void setTempObjec(Object tempObjec) {
        this.tempObjec = tempObjec;
    }

    public String getChannelid() {
        return Channelid;
    }

    public void setChannelid(String channelid) {
        Channelid = channelid;
    }

	public Site getCurrent_site() {
		return current_site;
	}

	public void setCurrent_site(Site current_site) {
		this.current_site = current_site;
	}
    

}
