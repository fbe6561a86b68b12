/* Stand-in for the host platform's API. */
package kd.bos.servicehelper.license;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.license.api.LicenseCheckResult;

/** The licence check: this stand-in has no licence server and always refuses. */
public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String group) {
        FormShowParameter tip = new FormShowParameter();
        tip.setFormId("bos_licensetip");
        tip.getOpenStyle().setShowType(ShowType.Modal);
        tip.setCustomParam("group", group);
        return new LicenseCheckResult(Boolean.FALSE, String.format("没有“%s”的许可，请联系管理员。", group), tip);
    }
}
