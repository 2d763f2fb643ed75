/*
 * Prepares the tests' data. reset clears the tables and the registered services, then stores the
 * request context, the idi app, the root org, the sscmanual parameter and task bill 11 with its
 * schema. task, idiParam and service then add rows, parameters and recording services for each
 * test. Each test calls reset first, because every helper reads and writes the same static tables.
 */
package kd.bos.ext.ssc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** The tests' data on the stand-in host: task bill 11, task type 31, centre 61, bill entity BILL. */
public final class Fixture {

    public static final String BILL = "ssc_testbill";

    private Fixture() {
    }

    /** Empties the stand-in, then fills the task bill with its enabled data-insight schema. */
    public static void reset() {
        // Clearing both first keeps rows and services from an earlier test out of this one.
        ORM.clear();
        DispatchServiceHelper.clear();
        // Trace id trace-1 becomes part of the cache keys the tests expect, such as
        // idi_billcontrol_trace-1_0.
        RequestContext.set(new RequestContext("trace-1", 7L));
        // App id IDI and root org 1 are the keys idiParam writes parameters under.
        AppMetadataCache.put("idi", new AppInfo("IDI"));
        OrgUnitServiceHelper.setRootOrgId(1L);
        idiParam("sscmanual", true);
        DynamicObject schema = ORM.build("idi_schema", "id", 41L, "number", "S1", "enable", "1");
        ORM.insert("task_taskbill_child", "id", 21L, "tasktype", 31L, "datainsightctrl", true,
            "datainsightschema", new DynamicObjectCollection(ORM.build("m", "FBasedataId", schema)));
        ORM.insert("task_taskbill", "id", 11L, "entryentity", new DynamicObjectCollection(ORM.build("e", "childpkid", 21L)),
            "bindbill", ORM.build("b", "number", BILL));
    }

    /** A task_task row of task bill 11, task type 31, centre 61, for bill billId of BILL; more overrides. */
    public static DynamicObject task(long id, long billId, Object... more) {
        // Defaults: assignid is the id plus 100 and billno is B plus the bill id, so task(51,
        // 1001) has billno B1001 and assignid 151.
        DynamicObject task = ORM.insert("task_task", "id", id, "billtype", ORM.build("b", "id", 11L),
            "tasktypeid", ORM.build("t", "id", 31L, "qualityjudge", "0"), "sscid", ORM.build("o", "id", 61L),
            "billnumber", BILL, "billid", String.valueOf(billId), "billlongid", billId, "billno", "B" + billId,
            "assignid", String.valueOf(id + 100), "pooltype", "1", "qualitysamplelibrary", 0L,
            "personid", ORM.build("u", "id", 9L));
        // more is read as name/value pairs and set after the insert. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < more.length; i += 2) {
            task.set((String) more[i], more[i + 1]);
        }
        return task;
    }

    public static void idiParam(String key, Object value) {
        SystemParamServiceHelper.setAppParameter(new AppParam("IDI", "10", 1L, 0L), key, value);
    }

    /** Registers a service that answers with the given one and keeps each call's arguments. */
    public static List<Object[]> service(String cloud, String app, String name, DispatchServiceHelper.BizService answer) {
        List<Object[]> calls = new ArrayList<>();
        DispatchServiceHelper.register(cloud, app, name, (method, args) -> {
            // Arguments are recorded before the answer runs, so a call whose answer throws is
            // still counted.
            calls.add(args);
            return answer.invoke(method, args);
        });
        // The returned list keeps growing with every later call.
        return calls;
    }
}
