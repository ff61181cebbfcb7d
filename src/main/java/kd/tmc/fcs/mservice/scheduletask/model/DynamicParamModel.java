/*
 * Identifies a dynamic parameter by application, business object and operation, and builds the
 * string key that prefixes such parameters. Both static overloads produce the same dash-joined
 * format, so a key built from an instance, from strings or from an Object appId always matches.
 */
package kd.tmc.fcs.mservice.scheduletask.model;

import java.io.Serializable;

/**
     * 动态参数模型
 */
public class DynamicParamModel implements Serializable {

    private static final long serialVersionUID = -4250315688529843627L;

    private String appId;
    private String business;
    private String oper;

    public String getUniqueKey() {
        return getUniqueKey(this.appId, this.business, this.oper);
    }

    /**
     * Java concatenation renders null fields as "null"; for "a", "b", "c" the key is "a-b-c-",
     * with a trailing dash.
     */
    public static String getUniqueKey(String appId, String business, String oper) {
        return appId + "-" + business + "-" + oper + "-";
    }

    public static String getUniqueKey(Object appid, String business, String oper) {
        return appid + "-" + business + "-" + oper + "-";
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBusiness() {
        return business;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }
}
