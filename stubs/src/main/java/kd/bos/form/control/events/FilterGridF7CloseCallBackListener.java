/* Stand-in for the host platform's API. */
package kd.bos.form.control.events;

public interface FilterGridF7CloseCallBackListener {

    void f7CloseCallBack(FilterGridF7CloseCallBackEvent evt);
}
