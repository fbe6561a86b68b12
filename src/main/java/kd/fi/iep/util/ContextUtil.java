package kd.fi.iep.util;

import kd.bos.context.RequestContext;

public class ContextUtil {

    /** The id of the current user of the request. */
    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
