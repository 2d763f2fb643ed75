/*
 * Manages the reasons a shared-service task failed a policy check.
 * getWithdrawalIdBybilltypeAndTasktype reads which reason ids are enabled for a bill type and task
 * type pair from task_withdrawal_re. deleteTaskWithdrawalUnpassById and saveTaskWithdrawalUnpass
 * remove and add a task's reason links in task_withdrawal_unpass. saveTaskUnpass writes the chosen
 * reasons' names, built by transformWithdrawal, into the task's unpassreasondesc field. Saving
 * only inserts new rows, so repeated saves for one task add more links unless the delete runs
 * first.
 */
package kd.bos.ext.ssc.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 制度未通过原因工具类
 */
public class WithdrawalSelectorUtil {
    /**
     * 根据billtypeid和tasktypeid查询ID
     *
     * @param billtypeid 单据类型
     * @param tasktypeid 任务类型
     * @return 已存在的id
     */
    public Set<Long> getWithdrawalIdBybilltypeAndTasktype(long billtypeid, long tasktypeid) {
        // A set, so a reason linked twice to the same pair is returned once; an empty set means no
        // enabled link exists.
        Set<Long> set = new HashSet<>(16);
        String selectField = "withdrawalid";
        QFilter billtypeidFilter = new QFilter("billtypeid", "=", billtypeid);
        QFilter tasktypeidFilter = new QFilter("tasktypeid", "=", tasktypeid);
        // Only rows whose enable flag is the string "1" count as existing links.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection collection = QueryServiceHelper.query(
            "ssc.WithdrawalSelectorListPlugin.setData",
            "task_withdrawal_re", selectField,
            new QFilter[] {billtypeidFilter, tasktypeidFilter, enableFilter}, null);
        for (int i = 0; i < collection.size(); i++) {
            set.add(collection.get(i).getLong("withdrawalid"));
        }
        return set;
    }

    /**
     * 根据任务Id删除制度未通过原因关联实体
     *
     * @param taskid 任务id
     * @return 删除结果
     */
    public boolean deleteTaskWithdrawalUnpassById(Long taskid) {
        String selectField = "id";
        QFilter idFilter = new QFilter("taskid", "=", taskid);
        DynamicObjectCollection collection = QueryServiceHelper.query("ssc.WithdrawalSelectorListPlugin.deleteTaskWithdrawalUnpassById",
            "task_withdrawal_unpass", selectField,
            new QFilter[] {idFilter}, null);
        // No linked rows means there is nothing to delete, and the method still reports success.
        if (collection.size() == 0) {
            return true;
        }
        // The ids are collected first so that every matching row is removed in one
        // BusinessDataWriter.delete call against the task_withdrawal_unpass entity type.
        Object[] ids = new Object[collection.size()];
        // 如果不相等，list中有元素
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject taskWithdrawalUnpass = collection.get(i);
            ids[i] = taskWithdrawalUnpass.get("id");
        }
        ORM orm = ORM.create();
        BusinessDataWriter.delete(orm.getDataEntityType("task_withdrawal_unpass"), ids);
        // Both returns give true; a failing query or delete surfaces as an exception, not as a
        // false result.
        return true;
    }

    /**
     * 新增制度未通过实体关联数据
     *
     * @param withdrawalIDList 制度未通过原因
     * @param taskId 任务id
     * @return 保存结果
     */
    public boolean saveTaskWithdrawalUnpass(List<Long> withdrawalIDList, long taskId) {
        // Builds one new task_withdrawal_unpass entity per reason id, in list order, each carrying
        // the same taskId, and saves them in one call; an empty list leads to saving an empty
        // array.
        ORM orm = ORM.create();
        // 创建实体集合来保存结果
        DynamicObject[] dataEntities = new DynamicObject[withdrawalIDList.size()];

        for (int i = 0; i < withdrawalIDList.size(); i++) {
            Long withdrawal = withdrawalIDList.get(i);
            // 实例化一个实体
            DynamicObject taskWithdrawalUnpass = orm.newDynamicObject("task_withdrawal_unpass");
            // 给实体字段设置值
            taskWithdrawalUnpass.set("taskid", taskId);
            taskWithdrawalUnpass.set("withdrawal", withdrawal);

            dataEntities[i] = taskWithdrawalUnpass;
        }
        SaveServiceHelper.save(dataEntities);
        return true;
    }

    /**
     * 将选中作为通过原因更新到制度未通过原因中
     *
     * @param withdrawalIDList 制度未通过原因
     * @param taskId 任务id
     */
    public void saveTaskUnpass(List<Long> withdrawalIDList, long taskId) {
        if (withdrawalIDList == null || withdrawalIDList.isEmpty()) {
            // 如果制度未通过原因选择器为空，则不做处理
            return;
        }
        // Names are resolved before the task is loaded, so the stored text lists reason names
        // joined by semicolons rather than ids.
        String withdrawalStr = transformWithdrawal(withdrawalIDList);
        DynamicObject[] taskObjs = BusinessDataServiceHelper.load("task_task", "unpassreasondesc",
            new QFilter[] {new QFilter("id", "=", taskId)});
        // The filter is on the primary key, so at most one task comes back; only its
        // unpassreasondesc field is loaded and overwritten.
        taskObjs[0].set("unpassreasondesc", withdrawalStr);
        SaveServiceHelper.save(new DynamicObject[] {taskObjs[0]});
        return;
    }

    /**
     * 转换制度未通过原因为字符串
     *
     * @param withdrawalIDList 制度未通过原因
     * @return 转换成的字符串
     */
    public String transformWithdrawal(List<Long> withdrawalIDList) {
        QFilter idFilter = new QFilter("id", "in", withdrawalIDList);
        QFilter[] filters = {idFilter};
        DynamicObjectCollection withdrawalcols = QueryServiceHelper.query("ssc.WithdrawalSelectorListPlugin.saveTaskUnpass",
            "task_withdrawal", "id,name", filters, null);
        StringBuilder withdrawalStr = new StringBuilder();
        // No matching reasons gives an empty string, which saveTaskUnpass then writes as the
        // description.
        if (withdrawalcols == null || withdrawalcols.isEmpty()) {
            return withdrawalStr.toString();
        }
        // The first name is added without a separator and ';' goes before each later one, so names
        // A, B, C become "A;B;C".
        withdrawalStr.append(withdrawalcols.get(0).getString("name"));
        for (int i = 1; i < withdrawalcols.size(); i++) {
            withdrawalStr.append(';').append(withdrawalcols.get(i).getString("name"));
        }
        return withdrawalStr.toString();
    }
}
