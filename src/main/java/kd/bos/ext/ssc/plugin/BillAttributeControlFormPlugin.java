/*
 * Applies per-control display and edit settings to the bill form once data is bound. The settings
 * come from a JSON list in custom param ssc_billAttributeConfig, which is parsed into
 * billAttriConfig, and BillAttributeModifyLockUtil marks the modifiable fields that must stay
 * locked. Each entry is dispatched by ctrlaptype: fields are unlocked, enabled or hidden; toolbar
 * and button keys are collected into a display set and a hide set; labels and images are shown. A
 * recursive walk from the root control then hides the pagepanel and every toolbar not kept, and
 * the collected buttons are hidden. initialize must run first, since billStatus drives the EDIT
 * and VIEW handling.
 */
package kd.bos.ext.ssc.plugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.ssc.util.BillAttributeModifyLockUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.util.StringUtils;

/**
 * @Description: 固定模式单据实施控件属性管控
 */
public class BillAttributeControlFormPlugin extends AbstractBillPlugIn {
    public static final Log log = LogFactory.getLog(BillAttributeControlFormPlugin.class);
    /**
     * Fetched from the view on the first entry-field unlock and reused for every later one.
     */
    private IClientViewProxy clientViewProxy = null;
    /**
     * Captured once in initialize and read by afterBindData and the helpers. Only EDIT allows
     * unlocking, and VIEW changes how toolbars are treated.
     */
    private OperationStatus billStatus = null;
    /**
     * Pool type value that permits field unlocking in fieldApControl. Any other pool type leaves
     * fields locked, though hiding still applies.
     */
    private String processing = "1";
    @SuppressWarnings("unused")
    private String complete = "2";
    /**
     * Collects the keys of hidden toolbars, each followed by ';', and is logged after the tree
     * walk. It is never cleared, so a repeated bind appends to the same text.
     */
    private StringBuilder sb = new StringBuilder("billattributecontrol: ");
    /**
     * Config entries keyed by the full, untrimmed ctrlapnumber. A later entry with the same number
     * replaces an earlier one.
     */
    private Map<String, Object> billAttriConfig = null;
    /**
     * Subset of the modifiable field numbers, as full numbers, that afterBindData keeps locked
     * even when their config allows modification.
     */
    private Set<String> wfModifyLockedFields = null;

    @Override
    public void initialize() {
        super.initialize();
        // Only the first call reads the status, so a later initialize does not refresh it.
        if (billStatus == null) {
            BillView view = (BillView) this.getView();
            billStatus = view.getStatus();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 获取表单属性，任务ID, 流程池，流程池-我的工作
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String taskID = (String) showParam.getCustomParam("taskID");
        String pooltype = (String) showParam.getCustomParam("pooltype");
        String pooltype_mytask = (String) showParam.getCustomParam("pooltype-mytask");
        // pooltype wins when it is not empty, and pooltype-mytask is the fallback. For example,
        // pooltype null and pooltype-mytask "1" gives "1".
        String pooltypeTemp = StringUtils.isNotEmpty(pooltype) ? pooltype : pooltype_mytask;
        // 只要有任何单据内控件需要管控，就需要传taskID来获取配置信息
        // pooltype 判断由每个控件管控自己判断
        
        if (StringUtils.isEmpty(taskID) || StringUtils.isEmpty(pooltypeTemp)) {
            // Without both values nothing is changed: no config is read, and no control is hidden,
            // unlocked or shown.
            log.error(String.format("异常：taskID=%s, billStatus=%s, "
                    + "pooltype=%s, pooltype_mytask=%s", taskID, billStatus.name(), pooltype, pooltype_mytask));
            return;
        } else {
            log.info(String.format("start invoke getBillAttriConfig(), "
                    + "taskID=%s, billStatus=%s, pooltype=%s, pooltype_mytask=%s", taskID, billStatus.name(), pooltype, pooltype_mytask));
        }
        // 需要设置显示的toolbar
        Set<String> needDisplayTbs = new HashSet<String>(8);
        // 需要设置隐藏的按钮
        Set<String> needHideTbItems = new HashSet<String>(8);
        /*
        field: 字段标识
        labelorimage:文本控件或图片的标识
        AdvConToolbarAp: 表单工具栏
        BarItemAp: 表单菜单按钮
        MBarItemAp: 表单菜单按钮
        */
        List<String> ctrlApTypes = Arrays.asList("AdvConToolbarAp", "BarItemAp", "MBarItemAp", "AdvConBarItemAp");
        
        // Must run before the loop, because it fills billAttriConfig and wfModifyLockedFields,
        // which the loop reads.
        setBillAttriConfigAndModifyFields(taskID);
        
        // HashMap iteration order is not fixed, so each entry acts only on its own control.
        // Effects that span entries go through the two sets, which are applied after the loop.
        for (Map.Entry<String, Object> attriInfoEntry : billAttriConfig.entrySet()) {
            // 控件属性信息，包括是否隐藏、是否修改等
            Map<String, Object> attriInfo = (Map<String, Object>) attriInfoEntry.getValue();
            // 控件编码
            String ctrlApNum = (String) attriInfo.get("ctrlapnumber");
            // 带点的编码取最后一个点之后的部分
            boolean hasPoint = false;
            // For example, "entryentity.amount" becomes "amount" with hasPoint true, while
            // "tbmain" stays as it is with hasPoint false.
            if (ctrlApNum.indexOf('.') >= 0) {
                int pointIndex = ctrlApNum.lastIndexOf('.');
                ctrlApNum = ctrlApNum.substring(pointIndex + 1);
                hasPoint = true;
            }
            boolean hide = (boolean) attriInfo.get("hide");
            boolean modify = (boolean) attriInfo.get("modify");
            // 控件类型
            String ctrlApType = (String) attriInfo.get("ctrlaptype");
            if ("field".equals(ctrlApType)) {
                // The workflow lock overrides the config: a field in the locked set is never
                // unlocked, even when its config allows modification. The set holds full numbers
                // (entry.field), so it is asked with the config's key, the untrimmed ctrlapnumber.
                if (modify && wfModifyLockedFields != null && wfModifyLockedFields.contains(attriInfoEntry.getKey())) {
                    modify = false;
                }
                // Receives the trimmed number, because controls are looked up by their own key.
                fieldApControl(pooltypeTemp, ctrlApNum, hide, modify);
            } else if (ctrlApTypes.contains(ctrlApType)) {
                // 按钮管控
                btnOrToolBarApHandle(needDisplayTbs, needHideTbItems, ctrlApNum, hasPoint, hide);
            } else if ("labelorimage".equals(ctrlApType)) {
                labelOrImageApControl(ctrlApNum, hide);
            }
        }
        // Starting from the root means toolbars nested at any depth of containers are reached.
        List<Control> ctrlList = Collections.singletonList(this.getView().getRootControl());
        // With an empty display set, as when the config is empty, every toolbar found is hidden.
        loopAndHideToolBar(ctrlList, needDisplayTbs);
        log.info(sb.toString());
        // In VIEW status the button-level hiding is skipped, because the tree walk has already
        // hidden every toolbar.
        if (!OperationStatus.VIEW.equals(billStatus)) {
            // 不是查看态才需要隐藏
            hideToolBarItem(needHideTbItems);
        }
        this.getView().setVisible(Boolean.FALSE, new String[] {"titlepanelflex"});
    }
    
    /**
     * Parses the JSON into billAttriConfig and gathers the numbers whose modify is Boolean true,
     * or a string that Boolean.parseBoolean reads as true (e.g. "TRUE"). It then asks
     * BillAttributeModifyLockUtil which of these the data entity type keeps locked. taskID is used
     * only for logging.
     */
    @SuppressWarnings("unchecked")
    private void setBillAttriConfigAndModifyFields(String taskID) {
        String billAttriConfJson = (String) this.getView().getFormShowParameter().getCustomParam("ssc_billAttributeConfig");
        // An empty JSON still leaves both fields as empty collections, so afterBindData can
        // iterate without null checks.
        if (StringUtils.isEmpty(billAttriConfJson)) {
            log.info("getBillAttriConfig. billAttriConfJson is empty, taskID = {}", taskID);
            billAttriConfig = new HashMap<String, Object>(0);
            wfModifyLockedFields = new HashSet<String>(0);
            return;
        }
        List<Map<String, Object>> billAttriConfList = (List<Map<String, Object>>) SerializationUtils.fromJsonStringToList(billAttriConfJson, Map.class);
        billAttriConfig = new HashMap<String, Object>(billAttriConfList.size());
        Set<String> confModifyFields = new HashSet<String>(billAttriConfList.size());
        for (Map<String, Object> ctrlApInfo : billAttriConfList) {
            String ctrlapNumber = (String) ctrlApInfo.get("ctrlapnumber");
            billAttriConfig.put(ctrlapNumber, ctrlApInfo);
            Object isModify = ctrlApInfo.get("modify");
            if ((isModify instanceof Boolean && (boolean) isModify) 
                    || (isModify instanceof String && Boolean.parseBoolean((String) isModify))) {
                confModifyFields.add(ctrlapNumber);
            }
        }
        wfModifyLockedFields = BillAttributeModifyLockUtil.getWfModifyLockedFields(getModel().getDataEntityType(), confModifyFields);
    }
    
    /**
     * Unlocks and enables the field only when modify is true, the status is EDIT and the pool type
     * equals processing. Hiding is independent, so one call can both unlock and hide a field.
     * entryKey stays null for controls that are not FieldEdit, which sends them down the header
     * path.
     */
    private void fieldApControl(String pooltype, String fieldNumber, boolean hide, boolean modify) {
        // 已过滤掉了非字段
        Control ctrlAp = this.getControl(fieldNumber);
        String entryKey = null;
        if (ctrlAp instanceof FieldEdit) {
            FieldEdit field = (FieldEdit) ctrlAp;
            entryKey = field.getEntryKey();
        }
        
        // 非流程不做禁用控制
        if (modify && OperationStatus.EDIT.equals(billStatus) && processing.equals(pooltype)) {
            if (StringUtils.isEmpty(entryKey)) {
                // 表头字段
                unlockField(fieldNumber, null);
            } else {
                // 分录字段
                Control entryCtrlAp = this.getControl(entryKey);
                // 卡片分录按表头字段处理
                if (entryCtrlAp instanceof CardEntry) {
                    // Card-entry fields are unlocked through control metadata, like header fields,
                    // not through the column method.
                    unlockField(fieldNumber, null);
                } else {
                    // Grid entry fields are unlocked as a column of their entry control.
                    unlockField(fieldNumber, entryKey);
                }
            }
            // Enabling follows the unlock on all three paths.
            this.getView().setEnable(Boolean.TRUE, new String[]{fieldNumber});
        }
        if (hide) {
            this.getView().setVisible(Boolean.FALSE, new String[]{fieldNumber});
        }
    }

    private void btnOrToolBarApControl(String billStatus, String ctrlApNumber, boolean hide) {
        // 隐藏
        if (hide) {
            this.getView().setVisible(Boolean.FALSE, new String[]{ctrlApNumber});
        }
    }

    /**
     * Only two combinations are recorded. An undotted key that is not hidden goes to
     * needDisplayTbs (e.g. "tbmain"), and a dotted key that is hidden goes to needHideTbItems
     * (e.g. "tbmain.bar_save" as "bar_save"). An undotted hidden key is left out, so the tree walk
     * hides it, and a dotted visible key is ignored.
     */
    private void btnOrToolBarApHandle(Set<String> needDisplayTbs, Set<String> needHideTbItems,
                                            String ctrlApNum, boolean hasPoint, boolean hide) {
        if (!hasPoint && !hide) {
            // 只有Toolbar才需要显示
            needDisplayTbs.add(ctrlApNum);
        } else if (hasPoint && hide) {
            // 按钮或者菜单在hideToolBarItem中统一隐藏
            needHideTbItems.add(ctrlApNum);
        }
    }
    
    /**
     * A hidden flag leaves the control unchanged. Otherwise only a Label or Image gets its
     * metadata vi set to 63 and is made visible.
     */
    private void labelOrImageApControl(String ctrlApNumber, boolean hide) {
        if (hide) {
            // Label或者Image不做隐藏
            return;
        }
        Control ctrlAp = this.getControl(ctrlApNumber);
        if (ctrlAp instanceof Label || ctrlAp instanceof Image) {
            setCtrlMetadataVisible(ctrlApNumber);
            getView().setVisible(Boolean.TRUE, new String[]{ctrlApNumber});
        }
    }
    
    /**
     * The header path writes l = 0 into the control metadata. The entry path calls setColProp on
     * the entry control, with the field as the column and the same l = 0.
     */
    private void unlockField(String fieldNumber, String entryKey) {
        if (StringUtils.isEmpty(entryKey)) {
            Map<String, Object> prop = new HashMap<String, Object>(1);
            prop.put("l", 0);
            this.getView().updateControlMetadata(fieldNumber, prop);
        } else {
            if (clientViewProxy == null) {
                clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            }
            // 分录字段通过客户端设置列属性解锁
            clientViewProxy.invokeControlMethod(entryKey, "setColProp", new Object[]{fieldNumber, "l", 0});
        }
    }

    private void setCtrlMetadataVisible(String ctrlApNumber) {
        if (StringUtils.isNotEmpty(ctrlApNumber)) {
            Map<String, Object> prop = new HashMap<String, Object>(1);
            prop.put("vi", 63);
            this.getView().updateControlMetadata(ctrlApNumber, prop);
        }
    }

    /**
     * Walks container items depth-first. The control keyed pagepanel is hidden, each Toolbar is
     * hidden when isNeedHide says so, and other Containers are descended into. Toolbars and
     * pagepanel are not descended into.
     */
    private void loopAndHideToolBar(List<Control> ctrlList, Set<String> needDisplayTbs) {
        if (ctrlList == null || ctrlList.size() == 0) {
            return;
        }
        Iterator<Control> it = ctrlList.iterator();
        while (it.hasNext()) {
            Control control = it.next();
            String key = control.getKey();
            // 如果有菜单
            if ("pagepanel".equals(key)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"pagepanel"});
            } else if (control instanceof Toolbar) {
                // 是否需要隐藏Toolbar
                if (isNeedHide(needDisplayTbs, key)) {
                    sb.append(key + ";");
                    this.getView().setVisible(Boolean.FALSE, new String[]{key});
                }
            } else if (control instanceof Container) {
                loopAndHideToolBar(((Container) control).getItems(), needDisplayTbs);
            }
        }
    }

    /**
     * Returns false only when the status is not VIEW and the key is in the display set, so in VIEW
     * every toolbar is hidden.
     */
    private boolean isNeedHide(Set<String> needDisplayTbs, String key) {
        // 查看态不需区分，默认Toolbar全隐藏
        if (!OperationStatus.VIEW.equals(billStatus) && needDisplayTbs.contains(key)) {
            return false;
        }
        return true;
    }
    
    private void hideToolBarItem(Set<String> needHideTbItems) {
        // An empty set skips the view call.
        if (needHideTbItems.size() > 0) {
            this.getView().setVisible(Boolean.FALSE, needHideTbItems.toArray(new String[needHideTbItems.size()]));
        }
    }
}
