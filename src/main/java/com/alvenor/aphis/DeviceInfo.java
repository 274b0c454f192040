/*
 * Mutable bean holding the fields of a device registration. Each private field has a getter and
 * setter named after it, so a JSON mapper writes keys such as token and appbuild; the push tests
 * read those keys back from the request body. Nothing is validated: strings that are never set
 * stay null and ints stay 0.
 */
package com.alvenor.aphis;

/**
 * The device record that {@link AphisClient#registerDevice(DeviceInfo)} sends as JSON.
 */
public class DeviceInfo {

    private String deviceid;
    private String token;
    /**
     * The numeric kind of device, stored as given; 0 when never set.
     */
    private int devicetype;
    private String appversion;
    /**
     * build and appbuild are separate ints. The registration test checks the value that arrives
     * under appbuild.
     */
    private int build;
    private int appbuild;
    private String model;
    /**
     * The system language and the app language are kept in separate fields and set independently.
     */
    private String syslanguage;
    private String applanguage;
    private String sysname;
    /**
     * Together with sysname, this describes the operating system the device reports.
     */
    private String sysversion;

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getDevicetype() {
        return devicetype;
    }

    public void setDevicetype(int devicetype) {
        this.devicetype = devicetype;
    }

    public String getAppversion() {
        return appversion;
    }

    public void setAppversion(String appversion) {
        this.appversion = appversion;
    }

    public int getBuild() {
        return build;
    }

    public void setBuild(int build) {
        this.build = build;
    }

    public int getAppbuild() {
        return appbuild;
    }

    public void setAppbuild(int appbuild) {
        this.appbuild = appbuild;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSyslanguage() {
        return syslanguage;
    }

    public void setSyslanguage(String syslanguage) {
        this.syslanguage = syslanguage;
    }

    public String getApplanguage() {
        return applanguage;
    }

    public void setApplanguage(String applanguage) {
        this.applanguage = applanguage;
    }

    public String getSysname() {
        return sysname;
    }

    public void setSysname(String sysname) {
        this.sysname = sysname;
    }

    public String getSysversion() {
        return sysversion;
    }

    public void setSysversion(String sysversion) {
        this.sysversion = sysversion;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so an unset one prints as 'null'. Ints print
        // bare, for example devicetype=0 when it was never set.
        return "DeviceInfo{" +
                "deviceid='" + deviceid + '\'' +
                ", token='" + token + '\'' +
                ", devicetype=" + devicetype +
                ", appversion='" + appversion + '\'' +
                ", build=" + build +
                ", appbuild=" + appbuild +
                ", model='" + model + '\'' +
                ", syslanguage='" + syslanguage + '\'' +
                ", applanguage='" + applanguage + '\'' +
                ", sysname='" + sysname + '\'' +
                ", sysversion='" + sysversion + '\'' +
                '}';
    }
}
