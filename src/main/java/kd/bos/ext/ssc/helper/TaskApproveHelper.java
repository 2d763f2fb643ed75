/*
 * Loads one source bill with a single lookup.
 */
package kd.bos.ext.ssc.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 任务中心操作取数辅助类
 */
public class TaskApproveHelper {

    /**
     * 查询源单据数据
     *
     * @param entityNumber 单据实体编码
     * @param billId 单据id
     * @return 单据数据，不存在时为null
     */
    public static DynamicObject getSourceBillData(String entityNumber, String billId) {
        // loadSingle takes the id first and the entity number second, the reverse of this method's
        // parameters.
        return BusinessDataServiceHelper.loadSingle(billId, entityNumber);
    }
}
