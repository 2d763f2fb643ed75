/*
 * Checks the lookup of which configured field paths the workflow may not modify, against two
 * entity types registered in a static block. A path is either a header field name or entry names
 * joined by dots and ending in the field. The boolean on each FieldProp decides the result, and
 * false means locked. Paths that resolve to no field, or to an unknown entry, are left out of the
 * locked set rather than reported, and an unknown entity locks nothing.
 */
package kd.bos.ext.ssc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class BillAttributeModifyLockUtilTest {

    private static final String ENTITY = "ssc_lockbill";
    private static final String NESTED = "ssc_nestedlockbill";

    static {
        // Header total and entry amount are locked here; remark and entry price are modifiable.
        EntityMetadataCache.register(new MainEntityType(ENTITY, new FieldProp("remark", true),
            new FieldProp("total", false), new EntryProp("entry", new DynamicObjectType("entry",
                new FieldProp("amount", false), new FieldProp("price", true)))));
        // subamount exists twice, modifiable on the header and locked inside subdetail, so the
        // lookup must follow the whole path to tell them apart.
        EntityMetadataCache.register(new MainEntityType(NESTED, new FieldProp("subamount", true),
            new EntryProp("paydetail", new DynamicObjectType("paydetail", new EntryProp("subdetail",
                new DynamicObjectType("subdetail", new FieldProp("subamount", false), new FieldProp("subnote", true)))))));
    }

    @Test
    public void lockedSetHoldsTheHeaderAndEntryFieldsTheWorkflowMayNotModify() {
        // Of the seven paths only total and entry.amount come back; those naming a missing field
        // or entry are dropped silently.
        assertEquals(new java.util.HashSet<>(Arrays.asList("total", "entry.amount")),
            BillAttributeModifyLockUtil.getWfModifyLockedFields(ENTITY,
                Arrays.asList("remark", "total", "entry.amount", "entry.price", "entry.none", "none.amount", "")));
        assertFalse(BillAttributeModifyLockUtil.isWfModifyEnabled(ENTITY, "entry.amount"));
        assertFalse(BillAttributeModifyLockUtil.isWfModifyEnabled(ENTITY, "total"));
        assertTrue(BillAttributeModifyLockUtil.isWfModifyEnabled(ENTITY, "entry.price"));
        // an unknown entity locks nothing
        assertTrue(BillAttributeModifyLockUtil.isWfModifyEnabled("ssc_unknown", "total"));
        assertEquals(Collections.emptySet(),
            BillAttributeModifyLockUtil.getWfModifyLockedFields("ssc_unknown", Collections.singletonList("total")));
    }

    @Test
    public void subEntryFieldIsLookedUpInItsOwnEntryNotOnTheHeader() {
        assertFalse(BillAttributeModifyLockUtil.isWfModifyEnabled(NESTED, "paydetail.subdetail.subamount"));
        assertTrue(BillAttributeModifyLockUtil.isWfModifyEnabled(NESTED, "paydetail.subdetail.subnote"));
        // The bare subamount resolves to the header field, which is modifiable, so only the nested
        // path appears in the set.
        assertEquals(Collections.singleton("paydetail.subdetail.subamount"),
            BillAttributeModifyLockUtil.getWfModifyLockedFields(NESTED, Arrays.asList("subamount",
                "paydetail.subdetail.subamount", "paydetail.subdetail.subnote", "paydetail.subdetail.none")));
    }
}
