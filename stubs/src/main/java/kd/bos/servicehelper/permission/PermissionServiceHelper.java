/* Stand-in for the host platform's API. */
package kd.bos.servicehelper.permission;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

/** Answers from the user data in the store: issuperuser, and permissions as "entity:item" joined by commas. */
public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        DynamicObject user = MemoryStore.find("bos_user", userId);
        return user != null && user.getBoolean("issuperuser");
    }

    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        DynamicObject user = MemoryStore.find("bos_user", userId);
        String granted = user == null ? null : user.getString("permissions");
        return granted != null && Arrays.asList(granted.split(",")).contains(entity + ":" + permItem);
    }
}
