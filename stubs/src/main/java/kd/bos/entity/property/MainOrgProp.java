/* Stand-in for the host platform's API. */
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {
    private String orgFunc;

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
