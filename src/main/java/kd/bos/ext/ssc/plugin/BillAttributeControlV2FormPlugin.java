/*
 * Applies a JSON list of control settings, passed in custom param ssc_billAttributeConfig, to the
 * form once data is bound. Fields are unlocked, enabled or hidden, toolbar and button keys are
 * sorted into display and hide sets, and labels or images are shown. The isQualityTask flag
 * switches the hide flag to qualitytaskhide and turns off unlocking. After the config loop, a walk
 * from the root control hides the pagepanel and every toolbar not kept, then hides the collected
 * buttons and the title panel. billStatus is read in initialize from the show parameter and drives
 * the EDIT and VIEW handling.
 */
package kd.bos.ext.ssc.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * @Description: 固定模式单据实施控件属性管控V2版本
 */
public class BillAttributeControlV2FormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(BillAttributeControlV2FormPlugin.class);

    /**
     * clientViewProxy 客户端代理
     */
    private IClientViewProxy clientViewProxy = null;

    /**
     * billStatus 单据状态
     */
    private OperationStatus billStatus = null;

    private boolean globalModify = false;

    @Override
    public void initialize() {
        super.initialize();
        if (billStatus == null) {
            // Read only while still null, so the first status seen is kept.
            this.billStatus = getView().getFormShowParameter().getStatus();
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A missing param counts as false; a present one must be a Boolean.
        boolean isQualityTask = formShowParameter.getCustomParam("isQualityTask") != null
                && (Boolean) formShowParameter.getCustomParam("isQualityTask");
        String billAttributeConfigJSON = (String) formShowParameter.getCustomParam("ssc_billAttributeConfig");
        List<Map<String, Object>> configList = new ArrayList<>(10);

        // An empty or null JSON leaves configList empty. Then no control is configured, and the
        // tree walk hides every toolbar.
        if (StringUtils.isNotEmpty(billAttributeConfigJSON)) {
            configList = SerializationUtils.fromJsonStringToList(billAttributeConfigJSON, Map.class);
        }
        Map<String, Object> configMap = new HashMap<>(16);
        for (Map<String, Object> ctrlApInfo : configList) {
            // Keyed by the full number, so a repeated ctrlapnumber keeps only its last entry.
            configMap.put(ctrlApInfo.get("ctrlapnumber").toString(), ctrlApInfo);
        }

        // 需要设置显示的toolbar
        Set<String> needDisplayTbs = new HashSet<>(8);
        // 需要设置隐藏的按钮
        Set<String> needHideTbs = new HashSet<>(8);

        for (Map.Entry<String, Object> entry : configMap.entrySet()) {
            Map<String, Object> config = (Map<String, Object>) entry.getValue();
            String ctrlApNumber = (String) config.get("ctrlapnumber");
            boolean hasPoint = false;
            // For example, "tbmain.bar_save" becomes "bar_save" with hasPoint true.
            if (ctrlApNumber.indexOf('.') >= 0) {
                int pointIndex = ctrlApNumber.lastIndexOf('.');
                ctrlApNumber = ctrlApNumber.substring(pointIndex + 1);
                hasPoint = true;
            }

            // Quality tasks read the qualitytaskhide flag; all other tasks read hide.
            String hideKey = isQualityTask ? "qualitytaskhide" : "hide";
            String ctrlApType = (String) config.get("ctrlaptype");
            List<String> ctrlApTypes = Arrays.asList("AdvConToolbarAp", "BarItemAp", "MBarItemAp", "AdvConBarItemAp");
            // Defaults differ by type: fields and labels stay shown when the hide flag is absent,
            // while buttons and toolbars are hidden. modify defaults to false and is always false
            // for quality tasks.
            if ("field".equals(ctrlApType)) {
                // 单据端不受可修改控制
                boolean modify = !isQualityTask && (boolean) config.getOrDefault("modify", false);
                boolean hide = (boolean) config.getOrDefault(hideKey, false);
                setFieldApVisibleAndEnable(ctrlApNumber, modify, hide);
            } else if (ctrlApTypes.contains(ctrlApType)) {
                // A missing hide flag means hidden. A dotted item then goes to needHideTbs, and an
                // undotted toolbar stays out of needDisplayTbs, so the walk hides it.
                boolean hide = (boolean) config.getOrDefault(hideKey, true);
                extractHideOrDisplay(needDisplayTbs, needHideTbs, ctrlApNumber, hasPoint, hide);
            } else if ("labelorimage".equals(ctrlApType)) {
                boolean hide = (boolean) config.getOrDefault(hideKey, false);
                setLabelOrImageVisible(ctrlApNumber, hide);
            }
        }
        List<Control> ctrlList = Collections.singletonList(this.getView().getRootControl());
        loopAndHideToolBar(ctrlList, needDisplayTbs);
        // Collected items are hidden only outside VIEW, because in VIEW the walk has already
        // hidden every toolbar.
        if (!OperationStatus.VIEW.equals(billStatus) && !needHideTbs.isEmpty()) {
            // 不是查看态才需要隐藏
            this.getView().setVisible(Boolean.FALSE, needHideTbs.toArray(new String[needHideTbs.size()]));
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{"titlepanelflex"});
    }

    /**
     * Unlocks and enables the field whenever modify is true and the status is EDIT, with no pool
     * type condition. Hiding is applied on its own afterwards.
     */
    private void setFieldApVisibleAndEnable(String fieldNumber, boolean modify, boolean hide) {
        // 已过滤掉了非字段
        Control ctrlAp = this.getControl(fieldNumber);
        String entryKey = null;
        if (ctrlAp instanceof FieldEdit) {
            FieldEdit field = (FieldEdit) ctrlAp;
            entryKey = field.getEntryKey();
        }

        if (modify && OperationStatus.EDIT.equals(billStatus)) {
            // 表头字段及卡片分录字段通过控件元数据解锁，分录字段通过客户端设置列属性解锁
            if (StringUtils.isEmpty(entryKey) || this.getControl(entryKey) instanceof CardEntry) {
                // Header fields and card-entry fields are unlocked through control metadata.
                unlockField(fieldNumber, null);
            } else {
                // Grid entry fields are unlocked as a column of their entry control.
                unlockField(fieldNumber, entryKey);
            }
            this.getView().setEnable(Boolean.TRUE, new String[]{fieldNumber});
        }
        if (hide) {
            this.getView().setVisible(Boolean.FALSE, new String[]{fieldNumber});
        }
    }

    /**
     * Writes l = 0 into control metadata on the header path. On the entry path it calls setColProp
     * on the entry control, fetching the client proxy once and caching it.
     */
    private void unlockField(String fieldNumber, String entryKey) {
        if (StringUtils.isEmpty(entryKey)) {
            Map<String, Object> prop = new HashMap<String, Object>(1);
            prop.put("l", 0);
            this.getView().updateControlMetadata(fieldNumber, prop);
        } else {
            if (clientViewProxy == null) {
                clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            }
            clientViewProxy.invokeControlMethod(entryKey, "setColProp", new Object[]{fieldNumber, "l", 0});
        }
    }

    /**
     * Records an undotted visible key for display and a dotted hidden key for hiding; the other
     * two combinations record nothing.
     */
    private void extractHideOrDisplay(Set<String> needDisplayTbs, Set<String> needHideTbs,
                                      String ctrlApNumber, boolean hasPoint, boolean hide) {
        if (!hasPoint && !hide) {
            // 只有Toolbar才需要显示
            needDisplayTbs.add(ctrlApNumber);
        } else if (hasPoint && hide) {
            // 按钮或者菜单在afterBindData末尾统一隐藏
            needHideTbs.add(ctrlApNumber);
        }
    }

    /**
     * Leaves a hidden label or image unchanged. A Label or Image that is not hidden gets metadata
     * vi set to 63 and is made visible.
     */
    private void setLabelOrImageVisible(String ctrlApNumber, boolean hide) {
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


    private void setCtrlMetadataVisible(String ctrlApNumber) {
        if (StringUtils.isNotEmpty(ctrlApNumber)) {
            Map<String, Object> prop = new HashMap<String, Object>(1);
            prop.put("vi", 63);
            this.getView().updateControlMetadata(ctrlApNumber, prop);
        }
    }

    /**
     * Walks container items depth-first. pagepanel is hidden, a Toolbar is kept only outside VIEW
     * when its key is in needDisplayTbs, and other containers are descended into.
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
                // 查看态不需区分，默认Toolbar全隐藏
                if (!OperationStatus.VIEW.equals(billStatus) && needDisplayTbs.contains(key)) {
                    continue;
                }
                this.getView().setVisible(Boolean.FALSE, new String[]{key});
            } else if (control instanceof Container) {
                loopAndHideToolBar(((Container) control).getItems(), needDisplayTbs);
            }
        }
    }
}
