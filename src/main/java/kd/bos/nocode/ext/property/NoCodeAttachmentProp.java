/*
 * Turns attachment default values into stored attachment record ids and configures the attachment
 * field's upload count range, default value, filter fields and save validators. When
 * formatDefValue gets JSON text, it collects the uids and looks up the existing bd_attachment
 * records by uid. For any uid that has no record, it hands those entries to createNewAttachments,
 * which builds the records and saves them in one call before their ids are returned.
 * createFilterFields resolves three attachment properties through the basedata type behind the
 * item property "fbasedataid". getValidators adds a count check and, for required fields, replaces
 * the platform required check.
 */
package kd.bos.nocode.ext.property;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.RequiredValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDataRangeField;
import kd.bos.nocode.ext.operation.validate.MinMaxCountValidator;
import kd.bos.nocode.ext.validate.NoCodeRequiredValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class NoCodeAttachmentProp extends AttachmentProp implements NoCodeProp {
	private static final long serialVersionUID = 8606440000659767412L;
	public static final String ATT_ID = "id";
	private static final String ATT_PKID = "attPkId";
	private static final String BILL_NUMBER = "number";
	public static final String ATT_NAME = "name";
	private static final String ATT_SIZE = "size";
	public static final String ATT_UID = "uid";
	private static final String ATT_URL = "url";
	private static final String ATT_TYPE = "type";
	private static final String ATT_CREATOR = "creator";
	private static final String ATT_CREATETIME = "createtime";
	private static final String ATT_MODIFYTIME = "modifytime";
	private static final String ATT_DESCRIPTION = "description";
	private static final String ATT_STATUS = "status";
	private static final String ATT_TEMPFILE = "tempfile";
	private static final String ATT_SORT = "sort";
	private static final String FILESOURCE = "filesource";
	/**
	 * Status value written to every record that createNewAttachments builds.
	 */
	private static final String ATT_SUCCESS_STATUS = "B";
	public static final String ATT_ENTITYID = "bd_attachment";

	/**
	 * Written to tempfile on each created record.
	 */
	private static final int ATT_OFFICIAL = 1;

	/**
	 * Starts as an empty string, which getNoCodeDefValue returns until a value is set.
	 */
	private String attachmentDefValue = "";

	/**
	 * Serialized as UploadNum, and starts with the bounds "0" and "9".
	 */
	private NoCodeDataRangeField dataRange = new NoCodeDataRangeField("0", "9");

	private static final Log log = LogFactory.getLog(NoCodeAttachmentProp.class);

	@ComplexPropertyAttribute(name = "UploadNum")
	public NoCodeDataRangeField getDataRange() {
		return dataRange;
	}

	public void setDataRange(NoCodeDataRangeField dataRange) {
		this.dataRange = dataRange;
	}

	@SimplePropertyAttribute(name = "UploadDefValue")
	public String getAttachmentDefValue() {
		return attachmentDefValue;
	}

	public void setAttachmentDefValue(String attachmentDefValue) {
		this.attachmentDefValue = attachmentDefValue;
	}

	public NoCodeAttachmentProp(String name, DynamicObjectType dynamicItemPropertyType) {
		super(name, dynamicItemPropertyType);
	}

	public NoCodeAttachmentProp() {
	}

	@Override
	public String getNoCodeDefValue() {
		return attachmentDefValue;
	}

	/**
	 * Delegates to calcDefaultValue and passes this property as the field whose default is applied
	 * to the given row.
	 */
	public void applyDefaultValue(IDataModel model, DynamicObject dataEntity, int rowIndex) {
		calcDefaultValue(model, dataEntity, rowIndex, this);
	}

	/**
	 * Null input, an empty string, or any non-list non-string gives null. A list of maps gives an
	 * array of each map's attPkId, with null where the key is absent. Text must be a JSON array of
	 * objects. For example, entries with uids a and b, where only a is stored as id 10, give [10,
	 * x], with x the id generated for b. Any exception is logged and null is returned.
	 */
	@Override
	public Object formatDefValue(Object value) {

		if (value == null) {
			return null;
		}

		try {
			if (!(value instanceof String) || StringUtils.isEmpty((String) value)) {
				if (!(value instanceof List)) {
					return null;
				}
				List<Map<String, Object>> attachments = (List<Map<String, Object>>) value;
				return attachments.stream().map(d -> d.get(ATT_PKID)).toArray();
			}
			JSONArray attaches = JSON.parseArray((String) value);
			HashSet<String> uids = new HashSet<>();
			for (int i = 0; i < attaches.size(); i++) {
				JSONObject attach = attaches.getJSONObject(i);
				uids.add(attach.getString(ATT_UID));
			}
			// Duplicate uids collapse here, and only id and uid are loaded.
			QFilter filter = new QFilter(ATT_UID, "in", uids);
			String selects = String.join(",", ATT_ID, ATT_UID);
			DynamicObject[] attObjs = BusinessDataServiceHelper.load(ATT_ENTITYID, selects, filter.toArray());
			HashMap<String, Long> data = new HashMap<>();
			// Holds every loaded id in load order, not input order, while data keeps one id per
			// uid.
			ArrayList<Long> values = new ArrayList<>();
			for (DynamicObject attObj : attObjs) {
				data.put(attObj.getString(ATT_UID), attObj.getLong(ATT_ID));
				values.add(attObj.getLong(ATT_ID));
			}
			// What remains are uids with no stored attachment record.
			uids.removeAll(data.keySet());
			if (!uids.isEmpty()) {
				JSONArray array = new JSONArray();
				// Every input entry whose uid is missing is copied, so two entries sharing a uid
				// both get records.
				for (int i = 0; i < attaches.size(); i++) {
					JSONObject attach = attaches.getJSONObject(i);
					String uid = attach.getString(ATT_UID);
					if (uids.contains(uid)) {
						array.add(attach);
					}
				}
				// 为库中尚不存在的附件创建附件记录
				long[] newAttachments = createNewAttachments(array);
				// Ids of newly created records follow the stored ones, in no guaranteed order
				// among themselves.
				values.addAll(Arrays.stream(newAttachments).boxed().collect(Collectors.toSet()));
			}
			return values.toArray();
		} catch (Exception e) {
			log.error(e);
		}
		return null;
	}

	/**
	 * 根据默认值创建附件
	 */
	private long[] createNewAttachments(JSONArray defAttaches) {
		ArrayList<DynamicObject> allAttObjs = new ArrayList<>();
		// One timestamp is shared, so every record without its own times gets the same create and
		// modify dates.
		Date now = new Date();
		// All ids are reserved in one batch before any record is built, one per entry.
		long[] ids = ORM.create().genLongIds(ATT_ENTITYID, defAttaches.size());
		for (int i = 0; i < defAttaches.size(); i++) {
			JSONObject attachment = defAttaches.getJSONObject(i);
			// 通过实体id构造一个空的附件实体
			DynamicObject attObj = BusinessDataServiceHelper.newDynamicObject(ATT_ENTITYID);

			attObj.set(ATT_ID, ids[i]);
			String fileName = (String) attachment.get(ATT_NAME);
			// The type is the text after the last dot, for example "report.pdf" gives "pdf". A
			// name without a dot is used whole.
			String type = fileName != null ? fileName.substring(fileName.lastIndexOf('.') + 1) : "";
			// The size may be a number or numeric text. Other text throws, and formatDefValue
			// catches it.
			long size = attachment.get(ATT_SIZE) == null ? 0L : Long.parseLong(attachment.get(ATT_SIZE).toString());
			attObj.set(ATT_NAME, fileName);
			attObj.set(ATT_SIZE, size);
			attObj.set(ATT_UID, attachment.get(ATT_UID));
			attObj.set(ATT_URL, attachment.get(ATT_URL));
			attObj.set(ATT_TYPE, type);
			attObj.set(ATT_DESCRIPTION, attachment.get(ATT_DESCRIPTION));
			attObj.set(FILESOURCE, attachment.get(FILESOURCE));
			Object attSortObj = attachment.get(ATT_SORT);
			if (attSortObj != null) {
				attObj.set(ATT_SORT, attSortObj);
			}
			attObj.set(ATT_TEMPFILE, ATT_OFFICIAL);
			// A random UUID gives each created record its own number.
			attObj.set(BILL_NUMBER, UUID.randomUUID().toString());
			attObj.set(ATT_STATUS, ATT_SUCCESS_STATUS);
			// The current date is the default, replaced by uploadTime when the key exists.
			// uploadTime and lastModified must hold Long values for these casts.
			attObj.set(ATT_CREATETIME, now);
			if (attachment.containsKey("uploadTime")) {
				attObj.set(ATT_CREATETIME, new Date((Long) attachment.get("uploadTime")));
			}
			Object modifyTime = attachment.get("lastModified");
			if (modifyTime == null) {
				attObj.set(ATT_MODIFYTIME, now);
			} else {
				attObj.set(ATT_MODIFYTIME, new Date((Long) modifyTime));
			}
			// The creator is the user of the current request, not a value from the entry.
			attObj.set(ATT_CREATOR, RequestContext.get().getUserId());
			allAttObjs.add(attObj);
		}
		// Records are saved together only after every entry has been built, so a parse failure in
		// any entry saves none of them.
		SaveServiceHelper.save(allAttObjs.toArray(new DynamicObject[0]));
		return ids;
	}

	/**
	 * Builds one filter field each for the attachment size, name and type.
	 */
	public List<FilterField> createFilterFields(MainEntityType mainType) {
		// The capacity of 64 is only an initial size, and this method adds three fields.
		List<FilterField> filterFields = new ArrayList<>(64);
		// 生成附件大小、名称和类型的关联字段
		String refEntityId = this.getBaseEntityId();
		IDataEntityProperty refProp1 = null;
		IDataEntityProperty refProp2 = null;
		// For a field named att1 the keys become att1.fbasedataid.size, att1.fbasedataid.name and
		// att1.fbasedataid.type.
		String srcKey = this.getName();

		List<String> keyList = new ArrayList<>(3);
		keyList.add(srcKey + ".fbasedataid.size");
		keyList.add(srcKey + ".fbasedataid.name");
		keyList.add(srcKey + ".fbasedataid.type");

		String[] keys;
		for (String key : keyList) {
			// For example, "att1.fbasedataid.size" splits into ["att1", "fbasedataid", "size"].
			keys = key.split("\\.");
			// These keys have three parts, so only this branch runs. refProp2 stays null and
			// refEntityId becomes the attachment basedata type name.
			if (keys.length > 2) {
				// keys[1] names a basedata property of the collection item type, and keys[2] is
				// looked up on its basedata type. If that property is missing or is not a
				// BasedataProp, a cast or null error is thrown.
				BasedataEntityType bdType1 = (BasedataEntityType) ((BasedataProp) this
						.getDynamicCollectionItemPropertyType().getProperty(keys[1])).getComplexType();
				refProp1 = bdType1.findProperty(keys[2]);
				refEntityId = bdType1.getName();

				// These deeper lookups need four or five key parts.
				if (refProp1 instanceof BasedataProp && keys.length > 3) {
					BasedataEntityType bdType2 = (BasedataEntityType) ((BasedataProp) refProp1).getComplexType();
					refProp2 = bdType2.findProperty(keys[3]);
					refEntityId = bdType2.getName();
				} else if (refProp1 instanceof MulBasedataProp && keys.length > 4) {
					BasedataEntityType bdType2 = (BasedataEntityType) ((BasedataProp) this
							.getDynamicCollectionItemPropertyType().getProperty(keys[3])).getComplexType();
					refProp2 = bdType2.findProperty(keys[4]);
					refEntityId = bdType2.getName();
				}

			}

			// Each field pairs this property with the resolved attachment property and the
			// basedata type name.
			filterFields.add(new FilterField(mainType, this, refProp1, refProp2, refEntityId));

		}
		return filterFields;
	}

	@Override
	public List<AbstractValidator> getValidators() {
		// 去掉平台在保存时的必填校验, 统一使用组件自带的
		List<AbstractValidator> validators = super.getValidators();
		// The count check is added whether or not the field is required.
		validators.add(new MinMaxCountValidator(this, this.getName(), getDisplayName().toString()));

		// The platform required check is replaced only for required fields.
		if (isMustInput()) {
			// Removal runs before the no-code validator is added, so the new validator stays even
			// if it is a RequiredValidator subtype.
			validators.removeIf(RequiredValidator.class::isInstance);
			NoCodeRequiredValidator requiredValidator = new NoCodeRequiredValidator(getCompareProp(), this.getName(),
					getDisplayName().toString(), getValueComparator());
			validators.add(requiredValidator);
		}
		return validators;
	}

	/**
	 * Returns true regardless of the property's settings.
	 */
	public boolean isEnableNull() {
		return true;
	}

	/**
	 * Returns false regardless of the property's settings.
	 */
	public boolean isSupportQingAnalysis() {
		return false;
	}

}
