package kd.fi.iep.info;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of an operation of a business object of an application. The parameter form
 * names its property of each parameter uniqueKey + parameter number.
 */
public class DynamicParamModel {
    private String uniqueKey;
    private List<ParamEntry> params = new ArrayList<>();

    /**
     * The key of an application's business object operation: appId_bussiness_oper, each
     * character other than a letter, digit or underscore made an underscore, so that it can start
     * a property name. Its hashCode() keys the preset filters in gl_intelloper_filter.
     */
    public static String getUniqueKey(String appId, String bussiness, String oper) {
        return (appId + "_" + bussiness + "_" + oper).replaceAll("\\W", "_");
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public List<ParamEntry> getParams() {
        return params;
    }

    public void setParams(List<ParamEntry> params) {
        this.params = params;
    }
}
