/*
 * Exercises two bill-attribute plug-ins against one shared JSON config of seven controls by
 * opening a stand-alone bill view and reading back each control's visible/enabled/metadata triple
 * and the client calls it queued. registerBillType supplies the workflow modify flags the plug-ins
 * consult, and open builds show parameters and a form tree before running initialize ahead of
 * afterBindData. Without a taskID, the first plug-in changes nothing. In edit status it hides and
 * lays out controls for any pool, but unlocks fields only for pool type 1. The second plug-in
 * needs no task parameters and only hides, never unlocks, for a quality task.
 */
package kd.bos.ext.ssc.plugin;

import static org.junit.Assert.assertEquals;

import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.ext.ssc.Fixture;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;

public class BillAttributeControlFormPluginTest {

    /**
     * Each entry names a control by key, or a field inside an entry or card entry as parent.field,
     * with hide and modify flags; price is both hidden and modifiable, so it ends up hidden yet
     * enabled, and only remark carries qualitytaskhide.
     */
    private static final String CONFIG = "["
        + "{'ctrlapnumber':'remark','ctrlaptype':'field','hide':false,'modify':true,'qualitytaskhide':true},"
        + "{'ctrlapnumber':'entryentity.amount','ctrlaptype':'field','hide':false,'modify':true},"
        + "{'ctrlapnumber':'entryentity.price','ctrlaptype':'field','hide':true,'modify':true},"
        + "{'ctrlapnumber':'cardentry.cardfield','ctrlaptype':'field','hide':false,'modify':true},"
        + "{'ctrlapnumber':'tbmain','ctrlaptype':'AdvConToolbarAp','hide':false,'modify':false},"
        + "{'ctrlapnumber':'tbmain.bar_submit','ctrlaptype':'BarItemAp','hide':true,'modify':false},"
        + "{'ctrlapnumber':'lbl_tip','ctrlaptype':'labelorimage','hide':false,'modify':false}]";

    @BeforeClass
    public static void registerBillType() {
        // amount is locked by the workflow, remark and price are not
        EntityMetadataCache.register(new MainEntityType(Fixture.BILL, new FieldProp("remark", true),
            new EntryProp("entryentity", new DynamicObjectType("entryentity", new FieldProp("amount", false),
                new FieldProp("price", true)))));
    }

    /** Opens the bill as the host does: initialize, then afterBindData. */
    private static BillView open(AbstractFormPlugin plugin, OperationStatus status, Object... customParams) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(status);
        showParameter.setCustomParam("ssc_billAttributeConfig", CONFIG);
        // Extra parameters are read as key/value pairs two at a time, so an odd count throws at
        // customParams[i + 1].
        for (int i = 0; i < customParams.length; i += 2) {
            showParameter.setCustomParam((String) customParams[i], customParams[i + 1]);
        }
        // The tree matches the config keys: remark sits on the header with no parent, amount and
        // price inside entryentity, cardfield in a card entry, two toolbars under flex, and two
        // panels the config never names yet which edit status hides.
        Container root = new Container("root", new FieldEdit("remark", null),
            new Container("entryentity", new FieldEdit("amount", "entryentity"), new FieldEdit("price", "entryentity")),
            new CardEntry("cardentry", new FieldEdit("cardfield", "cardentry")),
            new Container("flex", new Toolbar("tbmain", new Control("bar_save"), new Control("bar_submit")),
                new Toolbar("tbother")),
            new Label("lbl_tip"), new Container("pagepanel"), new Container("titlepanelflex"));
        BillView view = new BillView(showParameter, root, EntityMetadataCache.getDataEntityType(Fixture.BILL));
        plugin.setView(view);
        plugin.initialize();
        plugin.afterBindData(null);
        return view;
    }

    /** visible/enabled/metadata of a control, as the plug-in left it. */
    private static String state(BillView view, String key) {
        // A null part means the plug-in never set that attribute, so "false/true/null" reads as
        // hidden, enabled and without metadata, and {l=0} is metadata with l set to 0.
        return view.getVisible(key) + "/" + view.getEnable(key) + "/" + view.getControlMetadata(key);
    }

    /** The client calls in a fixed order, each as JSON. */
    private static String clientCalls(BillView view) {
        // Each call renders as a JSON array of target, method and arguments; sorting makes the
        // comparison independent of the order the plug-in issued them.
        return view.getClientCalls().stream().map(JSON::toJSONString).sorted().collect(Collectors.toList()).toString();
    }

    /** Toolbars, items, labels and panels after an edit-status bind with the config. */
    private static void assertLayoutInEdit(BillView view) {
        // tbmain has modify false yet is left alone, while the unnamed toolbar tbother is hidden;
        // bar_submit follows its own hide flag and bar_save is untouched.
        assertEquals("null/null/null", state(view, "tbmain"));
        assertEquals("false/null/null", state(view, "tbother"));
        assertEquals("null/null/null", state(view, "bar_save"));
        assertEquals("false/null/null", state(view, "bar_submit"));
        assertEquals("true/null/{vi=63}", state(view, "lbl_tip"));
        assertEquals("false/null/null", state(view, "pagepanel"));
        assertEquals("false/null/null", state(view, "titlepanelflex"));
    }

    @Test
    public void fixedModeControlsTheBillInEditStatusOfPoolOne() {
        BillView view = open(new BillAttributeControlFormPlugin(), OperationStatus.EDIT, "taskID", "1", "pooltype", "1");
        // Header and card-entry fields are unlocked through control metadata, whereas entry fields
        // get a setColProp call on their entry instead.
        assertEquals("null/true/{l=0}", state(view, "remark"));
        assertEquals("null/true/{l=0}", state(view, "cardfield"));
        assertEquals("false/true/null", state(view, "price"));
        // the workflow locks entryentity.amount, so it stays locked although the config allows it
        assertEquals("null/null/null", state(view, "amount"));
        // Only price gets a column call; amount is missing because the workflow lock wins over the
        // config.
        assertEquals("[[\"entryentity\",\"setColProp\",[\"price\",\"l\",0]]]", clientCalls(view));
        assertLayoutInEdit(view);
    }

    @Test
    public void fixedModeUnlocksNothingOutsideEditStatusOrPoolOne() {
        // The pool type arrives under pooltype-mytask with value 2, which is not pool one, so
        // hiding and layout still apply but no field is enabled.
        BillView otherPool = open(new BillAttributeControlFormPlugin(), OperationStatus.EDIT, "taskID", "1",
            "pooltype-mytask", "2");
        assertEquals("null/null/null", state(otherPool, "remark"));
        assertEquals("false/null/null", state(otherPool, "price"));
        assertEquals("[]", clientCalls(otherPool));
        assertLayoutInEdit(otherPool);

        BillView viewStatus = open(new BillAttributeControlFormPlugin(), OperationStatus.VIEW, "taskID", "1",
            "pooltype", "1");
        assertEquals("null/null/null", state(viewStatus, "remark"));
        assertEquals("false/null/null", state(viewStatus, "tbmain"));
        assertEquals("null/null/null", state(viewStatus, "bar_submit"));
        assertEquals("[]", clientCalls(viewStatus));

        // Without a taskID even the layout steps are skipped, so tbother and titlepanelflex keep
        // their defaults.
        BillView noTask = open(new BillAttributeControlFormPlugin(), OperationStatus.EDIT, "pooltype", "1");
        assertEquals("null/null/null", state(noTask, "tbother"));
        assertEquals("null/null/null", state(noTask, "titlepanelflex"));
        assertEquals("null/null/null", state(noTask, "remark"));
    }

    @Test
    public void secondVersionUnlocksModifiableFieldsInEditStatus() {
        // Unlike the first plug-in, this one also unlocks amount, as the column call below shows,
        // so the workflow lock does not stop it.
        BillView view = open(new BillAttributeControlV2FormPlugin(), OperationStatus.EDIT);
        assertEquals("null/true/{l=0}", state(view, "remark"));
        assertEquals("null/true/{l=0}", state(view, "cardfield"));
        assertEquals("false/true/null", state(view, "price"));
        assertEquals("[[\"entryentity\",\"setColProp\",[\"amount\",\"l\",0]], "
            + "[\"entryentity\",\"setColProp\",[\"price\",\"l\",0]]]", clientCalls(view));
        assertLayoutInEdit(view);
    }

    @Test
    public void secondVersionHidesForQualityTasksAndUnlocksNothingThereOrInViewStatus() {
        // isQualityTask is passed as a Boolean rather than a string.
        BillView quality = open(new BillAttributeControlV2FormPlugin(), OperationStatus.EDIT, "isQualityTask", true);
        assertEquals("false/null/null", state(quality, "remark"));
        // price has no qualitytaskhide, so it stays shown for a quality task
        assertEquals("null/null/null", state(quality, "price"));
        assertEquals("[]", clientCalls(quality));

        BillView viewStatus = open(new BillAttributeControlV2FormPlugin(), OperationStatus.VIEW);
        assertEquals("null/null/null", state(viewStatus, "remark"));
        // In view status the main toolbar is hidden while its submit item keeps its default, the
        // reverse of edit status.
        assertEquals("false/null/null", state(viewStatus, "tbmain"));
        assertEquals("null/null/null", state(viewStatus, "bar_submit"));
        assertEquals("false/null/null", state(viewStatus, "titlepanelflex"));
        assertEquals("[]", clientCalls(viewStatus));
    }
}
