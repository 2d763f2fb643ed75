/*
 * Checks WithdrawalSelectorUtil, which looks up enabled withdrawal reason ids for a bill type and
 * task type. It also saves and deletes the per-task unpass rows, and writes the chosen reason
 * names, joined by ";", into the task's unpassreasondesc. Fixture.reset clears the store first, so
 * the queried tables hold only rows made here.
 */
package kd.bos.ext.ssc.util;

import static kd.bos.ext.ssc.Fixture.task;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

import kd.bos.ext.ssc.Fixture;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class WithdrawalSelectorUtilTest {

    @Test
    public void unpassedReasonsOfATask() {
        Fixture.reset();
        task(51L, 1001L, "unpassreasondesc", "old");
        task(52L, 1002L);
        ORM.insert("task_withdrawal", "id", 81L, "name", "缺少发票");
        ORM.insert("task_withdrawal", "id", 82L, "name", "金额不符");
        // Of the four relations only 81 and 82 qualify, because 83 is disabled and 84 belongs to
        // task type 32.
        ORM.insert("task_withdrawal_re", "billtypeid", 11L, "tasktypeid", 31L, "enable", "1", "withdrawalid", 81L);
        ORM.insert("task_withdrawal_re", "billtypeid", 11L, "tasktypeid", 31L, "enable", "1", "withdrawalid", 82L);
        ORM.insert("task_withdrawal_re", "billtypeid", 11L, "tasktypeid", 31L, "enable", "0", "withdrawalid", 83L);
        ORM.insert("task_withdrawal_re", "billtypeid", 11L, "tasktypeid", 32L, "enable", "1", "withdrawalid", 84L);
        WithdrawalSelectorUtil util = new WithdrawalSelectorUtil();
        assertEquals(new HashSet<>(Arrays.asList(81L, 82L)), util.getWithdrawalIdBybilltypeAndTasktype(11L, 31L));

        // One unpass row is written per reason per task.
        util.saveTaskWithdrawalUnpass(Arrays.asList(81L, 82L), 51L);
        util.saveTaskWithdrawalUnpass(Collections.singletonList(82L), 52L);
        assertEquals("[{\"taskid\":51,\"withdrawal\":81}, {\"taskid\":51,\"withdrawal\":82}, {\"taskid\":52,\"withdrawal\":82}]",
            QueryServiceHelper.query("task_withdrawal_unpass", "taskid,withdrawal", null, "taskid asc").toString());
        // Deleting by task id removes only the rows of task 51.
        util.deleteTaskWithdrawalUnpassById(51L);
        assertEquals("[{\"taskid\":52,\"withdrawal\":82}]",
            QueryServiceHelper.query("task_withdrawal_unpass", "taskid,withdrawal", null).toString());

        // An empty list leaves the old description untouched instead of clearing it.
        util.saveTaskUnpass(Collections.emptyList(), 51L);
        assertEquals("old", BusinessDataServiceHelper.loadSingle(51L, "task_task").getString("unpassreasondesc"));
        // Id 99 has no withdrawal row, so only the two known names are joined, in list order.
        util.saveTaskUnpass(Arrays.asList(81L, 82L, 99L), 51L);
        assertEquals("缺少发票;金额不符", BusinessDataServiceHelper.loadSingle(51L, "task_task").getString("unpassreasondesc"));
    }
}
