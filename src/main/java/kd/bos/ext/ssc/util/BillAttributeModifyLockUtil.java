/*
 * Works out which fields of a bill entity may be changed while the bill is in workflow, based on
 * each field's IFieldHandle workflow-modifiable flag. Both public entry points get the entity
 * metadata, either from the entity number through EntityMetadataCache or as a MainEntityType
 * passed in. They then check one field at a time through isWfModifyEnabledInternal. That method
 * looks up plain keys directly and sends dotted entry paths to findNestedProperty. Anything that
 * can't be resolved counts as modifiable, so a field is reported as locked only when its handle
 * says it is not workflow-modifiable.
 */
package kd.bos.ext.ssc.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 工单属性工作流修改锁定工具类
 * isWfModifyEnabled 结果true表示可以被修改，false表示不可修改
 **/
public class BillAttributeModifyLockUtil {

	private static final Log log = LogFactory.getLog(BillAttributeModifyLockUtil.class);

	private BillAttributeModifyLockUtil() {
	}

	/**
	 * 获取在工作流修改锁定的字段集合, false的字段集合
	 */
	public static Set<String> getWfModifyLockedFields(String entityNumber, Collection<String> fieldNumbers) {
		// Blank input gives an empty locked set rather than an error, so callers can iterate over
		// the result without a null check.
		if (StringUtils.isEmpty(entityNumber) || CollectionUtils.isEmpty(fieldNumbers)) {
			return Collections.emptySet();
		}
		try {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			if (entityType == null) {
				return Collections.emptySet();
			}
			return getWfModifyLockedFields(entityType, fieldNumbers);
		} catch (Exception e) {
			log.error("getWfModifyLockedFields(String entityNumber, Collection<String> fieldNumbers) occurred an error, entityNumber = {}", entityNumber, e);
			return Collections.emptySet();
		}
	}


	/**
	 * 获取在工作流修改锁定的字段集合, false的字段集合
	 */
	public static Set<String> getWfModifyLockedFields(MainEntityType entityType, Collection<String> fieldNumbers) {
		if (entityType == null || CollectionUtils.isEmpty(fieldNumbers)) {
			log.info("getWfModifyLockedFields called with null entityType or empty fieldNumbers");
			return Collections.emptySet();
		}
		// The capacity matches the input because at most every requested field can be locked.
		// Unlike the empty-set early exits, this set is mutable.
		Set<String> lockedFields = new HashSet<>(fieldNumbers.size());
		for (String fieldNumber : fieldNumbers) {
			// Blank entries are skipped and are never reported as locked.
			if (StringUtils.isEmpty(fieldNumber)) {
				continue;
			}
			if (!isWfModifyEnabledInternal(entityType, fieldNumber)) {
				lockedFields.add(fieldNumber);
			}
		}
		return lockedFields;
	}

	/**
	 * 判断工单的字段是否可以被工作流修改
	 */
	public static boolean isWfModifyEnabled(String entityNumber, String fieldNumber) {
		// Returns true because missing input means "enabled", which matches the empty locked set
		// returned by the set-based method.
		if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(fieldNumber)) {
			return true;
		}
		try {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			if (entityType == null) {
				return true;
			}
			return isWfModifyEnabledInternal(entityType,fieldNumber);
		} catch (Exception e) {
			log.error("isWfModifyEnabled occurred an error, entityNumber = {}", entityNumber, e);
			return true;
		}
	}


	private static boolean isWfModifyEnabledInternal(MainEntityType entityType, String fieldNumber) {
		IDataEntityProperty property = null;
		//检查是否分录字段
		if (fieldNumber.contains(".")) {
			String[] segments = fieldNumber.split("\\.");
			property = findNestedProperty(entityType, segments);
		}else {
			property = entityType.findProperty(fieldNumber);
		}
		// A field that can't be found counts as modifiable, so it never ends up in the locked set.
		if (property == null) {
			return true;
		}
		// Only properties that implement IFieldHandle carry the workflow flag. Any other property
		// falls through to true.
		if (property instanceof IFieldHandle) {
			IFieldHandle fieldHandle = (IFieldHandle) property;
			return fieldHandle.isWorkflowModifiable();
		}
		return true;
	}

	/**
	 * Resolves a dotted path. The first segment must be an EntryProp on the main type, and each
	 * later segment is looked up among the item properties of the entry before it, down through
	 * nested entries. Any missing piece yields null, and the caller then treats the field as
	 * modifiable.
	 */
	private static IDataEntityProperty findNestedProperty(MainEntityType entityType, String[] segments) {
		IDataEntityProperty current = null;
		// The search starts at the main type. currentType moves down to an entry's item type only
		// after a three-segment hop.
		DynamicObjectType currentType = entityType;

		for (int i = 0; i < segments.length; i++) {
			String key = segments[i];
			// Looks up the first segment on the main type. After a descent it looks up the segment
			// two positions on, using the nested entry's item type.
			current = currentType.findProperty(key);
			if (current == null) {
				return null; // 找不到字段
			}
			// 如果不是最后一段，则继续向下查找（仅支持分录类型）
			if (i < segments.length - 1) {
				if (current instanceof EntryProp) {
					EntryProp entryProp = (EntryProp) current;
					DataEntityPropertyCollection subProperties = entryProp.getDynamicCollectionItemPropertyType().getProperties();
					if (subProperties == null || subProperties.size() == 0) {
						return null;
					}
					String nextKey = segments[i + 1];
					IDataEntityProperty nextProp = (IDataEntityProperty) subProperties.get(nextKey);
					if (nextProp == null) {
						return null;
					}

					// 如果是最后一个字段，直接返回它
					if ((i + 1) == (segments.length - 1)) {
						return nextProp;
					}

					// 否则继续往下一层走
					current = nextProp;
					if (!(current instanceof EntryProp)) {
						return null; // 非分录类型，不支持继续深入
					}
					currentType = ((EntryProp) current).getDynamicCollectionItemPropertyType();

					// Together with the loop's own increment, this moves i past nextKey. For
					// "e1.e2.f", the next pass looks up "f" with findProperty on e2's item type.
					i++; // 跳过已经处理过的nextKey
				} else {
					return null; // 非分录类型，不支持继续深入
				}
			}
		}
		// Reached when the last segment was resolved by findProperty on currentType, as in
		// "e1.e2.f". For a path with one segment, such as "a.", it is the top-level property.
		return current;
	}

}
