/* Stand-in for the host platform's API. */
package kd.bos.form.operate;

/** An operation of a form, such as save, run by the host. */
public class AbstractOperate {
    private final String operateKey;

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
