package kd.fi.iep.util;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 点赞：likes that users give a user on a form, kept in gl_fabulous (user = the liked user,
 * formid, creator = who liked, createtime). A user likes another user once per form.
 */
public class GLFabulousOperation {
    private static final String ENTITY = "gl_fabulous";

    /**
     * The number of likes the user received.
     *
     * @param formId        only likes given on this form; null for all forms
     * @param onlyMine      true: only likes given by the current user
     * @param distinctUsers true: each liking user counts once (across forms too)
     */
    public static int getFabulousOne(long userId, String formId, boolean onlyMine, boolean distinctUsers) {
        QFilter filter = new QFilter("user", "=", userId);
        if (formId != null) {
            filter.and(new QFilter("formid", "=", formId));
        }
        if (onlyMine) {
            filter.and(new QFilter("creator", "=", ContextUtil.getUserId()));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,creator", filter.toArray());
        if (!distinctUsers) {
            return rows.size();
        }
        Set<Long> creators = new HashSet<>();
        rows.forEach(r -> creators.add(r.getLong("creator")));
        return creators.size();
    }

    /** Whether the current user has already liked the user on the form. */
    public static boolean isThumbUp(long userId, String formId) {
        return getFabulousOne(userId, formId, true, false) > 0;
    }

    /** Whether the current user may like the user on the form: only once, so not yet liked. */
    public static boolean isCanThumbUp(long userId, String formId) {
        return !isThumbUp(userId, formId);
    }

    /** Saves a like by the current user for the user on the form. */
    public static void createFabulous(long userId, String formId) {
        DynamicObject fabulous = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        fabulous.set("id", DBServiceHelper.genLongIds("t_gl_fabulous", 1)[0]);
        fabulous.set("user", userId);
        fabulous.set("formid", formId);
        fabulous.set("creator", ContextUtil.getUserId());
        fabulous.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {fabulous});
    }
}
