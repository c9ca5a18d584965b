/*
 * Serializable record of one device: name, password, type, address, IP, electrical readings,
 * version numbers and screen state, plus a socket channel and selector, all read and written
 * through plain getters and setters. Identity is devSn. equals and hashCode both use it, so items
 * with the same devSn become one entry in a HashSet or as HashMap keys. Sorting with
 * Collections.sort or a TreeSet instead goes by devName, through compareTo.
 */
package com.galdarix.comm.bean;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.Serializable;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Date;

public class DevItem implements Comparable<DevItem>, Serializable {
    /**
     * Fixed stream version; changing it makes previously serialized DevItem data fail to read with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private int id;//main key id
    private String groupId;//group id;
    /**
     * Sole basis of equals and hashCode, so it must be set before an item goes into a hash-based
     * collection, and changing it while the item is there loses the entry.
     */
    private String devSn;//dev MAC
    private String devPasswd;//dev password
    private String devType;//dev type
    private String devName;
    private String devAddr;
    private String devIp;
    private String initDate;//dev create time
    /**
     * Bitmap, ImageView, SocketChannel and Selector are not Serializable, so Java serialization of
     * an item succeeds only while devImg, devOnlineImage, socketChannel and selector are all null.
     */
    private Bitmap devImg;

    //Adjust device's socket parameters
    private String devVoltage;	//voltage
    private String devCurrent;	//current
    private boolean isSwitchReset = false;
    private String otherInfo;
    private boolean isCheck = false;
    private int devNetType = 0;
    private Date lastActivityTime = null;
    private String devElectric;
    private String devRate;
    private String devPower;
    private boolean isRememberReset = false;
    private String devVersion;
    private long devVersionLong;
    private String otaDevVersion;
    private long otaDevVersionLong;
    /**
     * Holds a view reference on the item, so an item kept in a list also keeps that view and its
     * Context reachable.
     */
    private ImageView devOnlineImage = null;
    private boolean isAddCheck = false;

    //Dual socket
    private SocketChannel socketChannel;
    private Selector selector;
    private boolean isWifi = false;
    private boolean isServer = false;
    private boolean isLive = false;

    private boolean isReadRememberReset = false;
    private int otaUpdateType = 0;


    public int getOtaUpdateType() {
        return otaUpdateType;
    }

    public void setOtaUpdateType(int otaUpdateType) {
        this.otaUpdateType = otaUpdateType;
    }

    public String getOtaDevVersion() {
        return otaDevVersion;
    }

    public void setOtaDevVersion(String otaDevVersion) {
        this.otaDevVersion = otaDevVersion;
    }

    public long getOtaDevVersionLong() {
        return otaDevVersionLong;
    }

    public void setOtaDevVersionLong(long otaDevVersionLong) {
        this.otaDevVersionLong = otaDevVersionLong;
    }

    public boolean isReadRememberReset() {
        return isReadRememberReset;
    }

    public void setReadRememberReset(boolean isReadRememberReset) {
        this.isReadRememberReset = isReadRememberReset;
    }

    public boolean isWifi() {
        return isWifi;
    }

    public boolean isLive() {
        return isLive;
    }

    public void setLive(boolean isLive) {
        this.isLive = isLive;
    }

    public void setWifi(boolean isWifi) {
        this.isWifi = isWifi;
    }

    public boolean isServer() {
        return isServer;
    }

    public void setServer(boolean isServer) {
        this.isServer = isServer;
    }

    public long getDevVersionLong() {
        return devVersionLong;
    }

    public boolean isAddCheck() {
        return isAddCheck;
    }

    public void setAddCheck(boolean isAddCheck) {
        this.isAddCheck = isAddCheck;
    }

    public void setDevVersionLong(long devVersionLong) {
        this.devVersionLong = devVersionLong;
    }

    public ImageView getDevOnlineImage() {
        return devOnlineImage;
    }

    public void setDevOnlineImage(ImageView devOnlineImage) {
        this.devOnlineImage = devOnlineImage;
    }

    public SocketChannel getSocketChannel() {
        return socketChannel;
    }

    public void setSocketChannel(SocketChannel socketChannel) {
        this.socketChannel = socketChannel;
    }

    public Selector getSelector() {
        return selector;
    }

    public void setSelector(Selector selector) {
        this.selector = selector;
    }

    /**
     * Static accessor for the stream version constant; it reads no instance state.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public boolean isRememberReset() {
        return isRememberReset;
    }

    public void setRememberReset(boolean isRememberReset) {
        this.isRememberReset = isRememberReset;
    }

    public String getDevVersion() {
        return devVersion;
    }

    public void setDevVersion(String devVersion) {
        this.devVersion = devVersion;
    }

    public Date getLastActivityTime() {
        return lastActivityTime;
    }

    public void setLastActivityTime(Date lastActivityTime) {
        this.lastActivityTime = lastActivityTime;
    }

    public String getDevElectric() {
        return devElectric;
    }

    public void setDevElectric(String devElectric) {
        this.devElectric = devElectric;
    }

    public String getDevRate() {
        return devRate;
    }

    public void setDevRate(String devRate) {
        this.devRate = devRate;
    }

    public String getDevPower() {
        return devPower;
    }

    public void setDevPower(String devPower) {
        this.devPower = devPower;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getDevSn() {
        return devSn;
    }

    public void setDevSn(String devSn) {
        this.devSn = devSn;
    }

    public String getDevPasswd() {
        return devPasswd;
    }

    public void setDevPasswd(String devPasswd) {
        this.devPasswd = devPasswd;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public String getDevAddr() {
        return devAddr;
    }

    public void setDevAddr(String devAddr) {
        this.devAddr = devAddr;
    }

    public String getInitDate() {
        return initDate;
    }

    public void setInitDate(String initDate) {
        this.initDate = initDate;
    }

    public String getOtherInfo() {
        return otherInfo;
    }

    public void setOtherInfo(String otherInfo) {
        this.otherInfo = otherInfo;
    }

    public String getDevIp() {
        return devIp;
    }

    public void setDevIp(String devIp) {
        this.devIp = devIp;
    }

    public Bitmap getDevImg() {
        return devImg;
    }

    public void setDevImg(Bitmap devImg) {
        this.devImg = devImg;
    }

    public String getDevVoltage() {
        return devVoltage;
    }

    public void setDevVoltage(String devVoltage) {
        this.devVoltage = devVoltage;
    }

    public String getDevCurrent() {
        return devCurrent;
    }

    public void setDevCurrent(String devCurrent) {
        this.devCurrent = devCurrent;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public boolean isSwitchReset() {
        return isSwitchReset;
    }

    public void setSwitchReset(boolean isSwitchReset) {
        this.isSwitchReset = isSwitchReset;
    }

    public int getDevNetType() {
        return devNetType;
    }

    public void setDevNetType(int devNetType) {
        this.devNetType = devNetType;
    }

    /**
     * Orders by devName with String.compareTo, which is case-sensitive: "Plug" sorts before "lamp"
     * since 'P' is 80 and 'l' is 108. Both names must be non-null. Items with the same name but
     * different devSn compare as 0 while equals says they differ, so a TreeSet keeps only one of
     * them.
     */
    @Override
    public int compareTo(DevItem another) {
        return this.getDevName().compareTo(another.getDevName());
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument falls through to false.
        if (obj != null) {
            if (this == obj) {
                return true;
            } else if (obj instanceof DevItem) {
                DevItem devItem = (DevItem) obj;
                // An item whose devSn is not set equals no other item.
                return devItem.devSn != null && devItem.devSn.equals(this.devSn);
            }
        }
        // Reached for null and for any object that is not a DevItem.
        return false;
    }

    /**
     * Hashes devSn alone, matching equals: equal items share a devSn and so a hash. devSn must be
     * non-null here, since its hashCode is called directly.
     */
    @Override
    public int hashCode() {
        return this.devSn.hashCode();
    }


}
