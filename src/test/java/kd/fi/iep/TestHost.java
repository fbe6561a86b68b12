package kd.fi.iep;

import java.nio.file.Path;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.orm.MemoryStore;

/** The one test helper: the shared fixture data, the host's open and the open behind the licence gate. */
public final class TestHost {

    static {
        System.setProperty("iep.data", Path.of("src/test/resources/data").toAbsolutePath().toString());
    }

    private TestHost() {
    }

    /** Fresh store from the fixture data, current user 1. */
    public static void reset() {
        MemoryStore.reset();
        RequestContext.get().setCurrUserId(1L);
    }

    /** A form parameter with custom params given as key, value pairs. */
    public static FormShowParameter param(String formId, Object... params) {
        return withParams(new FormShowParameter(), formId, params);
    }

    public static BillShowParameter bill(String formId, Object pk, OperationStatus status, Object... params) {
        BillShowParameter p = withParams(new BillShowParameter(), formId, params);
        p.setPkId(pk);
        p.setStatus(status);
        return p;
    }

    public static ListShowParameter list(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        return p;
    }

    private static <T extends FormShowParameter> T withParams(T p, String formId, Object... params) {
        p.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return p;
    }

    /** The host's open: preOpenForm first. */
    public static FormView open(FormShowParameter p) {
        return FormView.open(p);
    }

    /** Behind the licence gate: the form is built and the events after preOpenForm are fired. */
    public static FormView behindGate(FormShowParameter p) {
        FormView view = FormView.create(p);
        view.build();
        return view;
    }
}
