package kd.fi.iep.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Registers the source operation of an event execution scheme with the event centre: an event
 * definition (evt_event, number entity_oper) and this project's subscription to it
 * (evt_subscription, number iep_entity_oper), each created only when missing.
 */
public class IntellExceEventHelper {

    /** The id of the event definition of the entity's operation, created when missing. */
    public static long ensureEventDefinition(String entity, String oper, String appId, String entityName, String operName) {
        String number = entity + "_" + oper;
        DynamicObject event = BusinessDataServiceHelper.loadSingle("evt_event", "id",
                new QFilter[] {new QFilter("number", "=", number)});
        if (event != null) {
            return event.getLong("id");
        }
        event = newObject("evt_event", "t_evt_event", number, entity, oper, appId, entityName, operName);
        SaveServiceHelper.save(new DynamicObject[] {event});
        return event.getLong("id");
    }

    /** The id of this project's subscription to the event, created when missing. */
    public static long ensureEventSubscription(long eventId, String entity, String oper, String appId, String entityName, String operName) {
        String number = "iep_" + entity + "_" + oper;
        QFilter filter = new QFilter("event", "=", eventId).and(new QFilter("number", "=", number));
        DynamicObject sub = BusinessDataServiceHelper.loadSingle("evt_subscription", "id", filter.toArray());
        if (sub != null) {
            return sub.getLong("id");
        }
        sub = newObject("evt_subscription", "t_evt_subscription", number, entity, oper, appId, entityName, operName);
        sub.set("event", eventId);
        SaveServiceHelper.save(new DynamicObject[] {sub});
        return sub.getLong("id");
    }

    private static DynamicObject newObject(String entityNumber, String table, String number, String entity, String oper,
            String appId, String entityName, String operName) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        obj.set("id", DBServiceHelper.genLongIds(table, 1)[0]);
        obj.set("number", number);
        obj.set("name", entityName + "-" + operName);
        obj.set("entity", entity);
        obj.set("operation", oper);
        obj.set("bizappid", appId);
        return obj;
    }
}
