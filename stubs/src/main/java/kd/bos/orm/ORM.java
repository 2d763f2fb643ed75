/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** Holds the entities in memory, one table per entity name. */
public class ORM {

    private static final Map<String, List<DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(getDataEntityType(entityName));
    }

    public MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        return type != null ? type : new MainEntityType(entityName);
    }

    /** Stand-in: an object of the entity built from name/value pairs, not saved. */
    public static DynamicObject build(String entityName, Object... nameValues) {
        DynamicObject obj = create().newDynamicObject(entityName);
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        return obj;
    }

    /** Stand-in: builds an object of the entity from name/value pairs and saves it. */
    public static DynamicObject insert(String entityName, Object... nameValues) {
        DynamicObject obj = build(entityName, nameValues);
        save(obj);
        return obj;
    }

    /** Stand-in: the stored rows of an entity. */
    public static List<DynamicObject> table(String entityName) {
        return TABLES.computeIfAbsent(entityName.toLowerCase(Locale.ROOT), k -> new ArrayList<>());
    }

    /** Stand-in: empties every table. */
    public static void clear() {
        TABLES.clear();
    }

    /** Inserts the object, with a new id when it has none, or replaces the row with its id. */
    public static void save(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", IDS.incrementAndGet());
        }
        List<DynamicObject> table = table(obj.getDataEntityType().getName());
        table.removeIf(new QFilter("id", "=", obj.get("id"))::test);
        table.add(obj);
    }
}
