/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Selects "path [as] alias" lists into flat rows keyed by alias. A path through a collection
 * property gives one row per item of that collection.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(null, entityName, selectFields, filters, orderBy);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
                                                QFilter[] filters, String orderBy) {
        String[][] columns = columns(selectFields);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject obj : ORM.table(entityName)) {
            for (DynamicObject each : expand(obj, columns)) {
                if (QFilter.testAll(each, filters)) {
                    DynamicObject row = new DynamicObject(obj.getDataEntityType());
                    for (String[] column : columns) {
                        row.set(column[1], QFilter.flat(each.get(column[0])));
                    }
                    rows.add(row);
                }
            }
        }
        // orderBy takes just one field with an optional desc here, unlike the platform, which
        // accepts a comma-separated list of fields.
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator = Comparator.comparing(r -> r.get(order[0]),
                Comparator.nullsFirst(QFilter::compare));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return new DataSet(query(algoKey, entityName, selectFields, filters, orderBy));
    }

    private static String[][] columns(String selectFields) {
        String[] fields = selectFields.split(",");
        String[][] columns = new String[fields.length][];
        for (int i = 0; i < fields.length; i++) {
            String[] parts = fields[i].trim().split("\\s+");
            columns[i] = new String[] {parts[0], parts[parts.length - 1]};
        }
        return columns;
    }

    private static List<DynamicObject> expand(DynamicObject obj, String[][] columns) {
        for (String[] column : columns) {
            int dot = column[0].indexOf('.');
            Object head = dot < 0 ? null : obj.get(column[0].substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection items = (DynamicObjectCollection) head;
                DynamicObjectCollection each = new DynamicObjectCollection();
                for (DynamicObject item : items.isEmpty() ? Collections.<DynamicObject>singletonList(null) : items) {
                    DynamicObject copy = obj.copy();
                    copy.set(column[0].substring(0, dot), item);
                    each.add(copy);
                }
                return each;
            }
        }
        return Collections.singletonList(obj);
    }
}
