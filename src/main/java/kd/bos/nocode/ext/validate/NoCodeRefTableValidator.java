/*
 * Checks the row collection of a referenced-table field across a batch of entities, combining the
 * property's configured row range with per-page runtime state read as JSON from the form view's
 * page cache. validate runs a required pass, then a minimum-count pass, then a maximum-count pass,
 * and returns after the first message it adds. isFieldRequired and isFieldHide both look up the
 * field key in page-cache entries, and the required check also calls the hide check. Every path
 * needs the form view and at least one entity in the batch.
 */
package kd.bos.nocode.ext.validate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.validate.SingleFieldValidator;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;

/**
 * Checks a referenced-table field: required first, then the minimum row count, then the maximum
 * row count.
 */
public class NoCodeRefTableValidator extends SingleFieldValidator {
    private static final Log logger = LogFactory.getLog(NoCodeRefTableValidator.class);
    /**
     * Supplies each entity's row collection and the min/max strings of its data range.
     */
    private NoCodeRefBillTableProp property;
    /**
     * Source of the page cache used by the required and hide checks, and of the model whose entry
     * rows are logged.
     */
    private IFormView formView;
    
    
    /**
     * The property is kept both here and in the inherited vProperty field.
     */
    public NoCodeRefTableValidator(NoCodeRefBillTableProp vProperty, String fieldKey, String fieldName, IFormView formView) {
        this.property = vProperty;
        this.vProperty = vProperty;
        this.fieldName = fieldName;
        this.fieldKey = fieldKey;
        this.formView = formView;
    }
    
    /**
     * Stops at the first message across the whole batch, so only one failing entity is ever
     * reported.
     */
    public void validate() {
        logger.info("begin validate========");
        // The try-with-resources closes the span on every early return. The first tag reads
        // dataEntities[0], so an empty batch fails here before any check.
        try (EntityTraceSpan span = EntityTracer.create("NoCodeRefTableValidator", "validate")) {
            // 非空校验
            span.addTag("validate dataEntity:",  
            		SerializationUtils.toJsonString(dataEntities[0].getDataEntity().getDynamicObjectCollection(property)));
            
            // Only the first empty collection in the batch is reported; later entities are not
            // examined.
            if (isFieldRequired()) {
                for (ExtendedDataEntity extDataEntity : dataEntities) {
                    DynamicObjectCollection col = extDataEntity.getDataEntity().getDynamicObjectCollection(property);
                    if (col.isEmpty()) {
                    	// These logs record the first entity's rows, the model's entry rows for
                    	// the field key and a composed cache-key string; they do not change the
                    	// outcome.
                    	logger.info("validate dataEntity:{}",  
                        		SerializationUtils.toJsonString(dataEntities[0].getDataEntity().getDynamicObjectCollection(property)));
                    	logger.info("validate dataEntity1:{}",  
                    			SerializationUtils.toJsonString(formView.getModel().getEntryEntity(fieldKey)));
                    	
                    	logger.info("validate entryCacheKey:" + String.format("%s.pagecache.model.%s.%s.%s",
                 			   CacheKeyUtil.getAcctId(), property.getParent().getName(),
                 			   property.getName(), formView.getPageId()));
                        // Returning here also skips the hide check and both range passes.
                        addMessage(extDataEntity, this.buildRequiredErrMessage(), this.getErrorLevl());
                        // 终止校验
                        return;
                    }
                }
            }
            
            logger.info("fieldHide========");
            // 字段隐藏不校验
            if (isFieldHide()) {
                // The required pass has already run at this point, so a hidden field can still
                // fail it when the design-time value is "3".
                return;
            }
            
            // 明细行个数约束
            int min = Integer.parseInt(property.getDataRange().getMin());

            // Single-row style clamps the range to 0..1 whatever is configured. For example, a
            // range of 2..5 becomes 0..1.
            if (property.getMulti() == 0) {
                min = 0; // 单行样式, 由非空校验控制
            }
            
            logger.info("property.getMulti()========" + property.getMulti() 
              + "col.size()===" + dataEntities[0].getDataEntity().getDynamicObjectCollection(property).size());
            logger.info("validate dataEntity===="+ SerializationUtils.toJsonString(formView.getModel().getEntryEntity(fieldKey)));

            span.addTag("validate multi:", String.valueOf(property.getMulti()));
            span.addTag("validate min:", String.valueOf(min));
 
            // With single-row style min is 0, so this pass can never fail. For example, min 2 and
            // a collection of 1 row gives "at least 2".
            for (ExtendedDataEntity extDataEntity : dataEntities) {
                DynamicObjectCollection col = extDataEntity.getDataEntity().getDynamicObjectCollection(property);
                if (col.size() < min) {
                    addMessage(extDataEntity, buildMinErrMessage(min), getErrorLevl());
                    // 终止校验
                    return;
                }
            }
            
            // Integer.parseInt throws NumberFormatException if the configured max is blank or not
            // numeric; the min parse above behaves the same way.
            int max = Integer.parseInt(property.getDataRange().getMax());
            if (property.getMulti() == 0) {
                max = 1; // 单行样式, 限制一条
            }

            span.addTag("validate max:", String.valueOf(max));
            for (ExtendedDataEntity extDataEntity : dataEntities) {
                DynamicObjectCollection col = extDataEntity.getDataEntity().getDynamicObjectCollection(property);
                // For example, single-row style with 2 rows gives 2 > 1 and a "at most 1" message.
                if (col.size() > max) {
                    addMessage(extDataEntity, buildMaxErrMessage(max), getErrorLevl());
                    return;
                }
            }
        }

    }

    private String buildRequiredErrMessage() {
        // Uses a shared resource key from bos-entity-metadata, with the Chinese text as the
        // fallback, and inserts fieldName.
        return String.format(
                ResManager.loadKDString(
                        "“%s”不能为空!",
                        "RequiredValidator_2",
                        "bos-entity-metadata",
                        new Object[0]
                ), fieldName);
    }

    private String buildMinErrMessage(int min) {
        // Inserts fieldName and the effective minimum, which is already adjusted for single-row
        // style.
        return String.format(
                ResManager.loadKDString(
                        "“%s”至少要录入%s条数据",
                        "NoCodeRefTableValidator_0",
                        "bos-nocode-ext",
                        new Object[0]
                ), fieldName, min);
    }

    private String buildMaxErrMessage(int max) {
        // Inserts fieldName and the effective maximum, which is 1 for single-row style.
        return String.format(
                ResManager.loadKDString(
                        "“%s”最多只能录入%s条数据",
                        "NoCodeRefTableValidator_1",
                        "bos-nocode-ext",
                        new Object[0]
                ), fieldName, max);
    }
    /**
     * A design-time "3" forces required and returns before the hide check. Otherwise runtime
     * values in the page cache win: "6" means not required and "5" means required. Only when
     * neither is set does a design-time "2" make the field required. A required field that is
     * hidden is treated as not required.
     */
    private boolean isFieldRequired() {
        boolean isRequired = false;
        // The custom property is compared as a string, so a non-string value is matched through
        // its toString form.
        String fieldRequiredDesigner = property.getCustomProperty("FieldRequired") == null? null:property.getCustomProperty("FieldRequired").toString();
        
        // 设计时必填直接返回
        if("3".equals(fieldRequiredDesigner)) {
        	return true;
        }
        
        Map<String, String> requiredMap = new HashMap<>();
        // The cache entry is a JSON object that maps field keys to required codes. When it is
        // blank, the map stays empty and only the design-time value counts.
        String requiredStr = this.formView.getPageCache().get("nocodefieldrequiredmap");
        if (StringUtils.isNotBlank(requiredStr)) {
            // The raw Map type is unchecked, so a cached value that is not a string simply fails
            // the equals tests below.
            requiredMap = SerializationUtils.fromJsonString(requiredStr, Map.class);
        }

        // 运行时页面缓存中的必填状态
        if ("6".equals(requiredMap.get(this.fieldKey))) {
            isRequired = false;
        } else if ("5".equals(requiredMap.get(this.fieldKey))) {
            isRequired = true;
        } else if ("2".equals(fieldRequiredDesigner)) {
            isRequired = true;
        }
        // For example, design-time "2" with no cache entry reaches here as required; if the hide
        // check then reports hidden, the result is false.
        if (!isRequired) {
            return false;
        } else {
            if (this.isFieldHide()) {
                isRequired = false;
            }
            return isRequired;
        }
    }

    /**
     * Starts from the hidden-fields list. An entry in the state map then overrides it: "1" means
     * visible and any other value means hidden. For example, a field in the hidden list with state
     * "1" is visible.
     */
    private boolean isFieldHide() {
        boolean isHide = false;
        // The cache entry is a JSON array of field keys that start out hidden.
        String hideStr = this.formView.getPageCache().get("nocodehiddenfields");
        if (StringUtils.isNotBlank(hideStr)) {
            List<String> fields = SerializationUtils.fromJsonString(hideStr, List.class);
            if (fields.contains(this.fieldKey)) {
                isHide = true;
            }
        }

        // 可见字段
        Map<String, String> stateMap = new HashMap<>();
        // The cache entry is a JSON object that maps field keys to visibility states, and it is
        // applied after the hidden list.
        String stateStr = this.formView.getPageCache().get("nocodefieldstatemap");
        if (StringUtils.isNotBlank(stateStr)) {
            stateMap = SerializationUtils.fromJsonString(stateStr, Map.class);
        }

        // Only the presence of the key matters here, so an entry with a null or empty value also
        // counts as hidden.
        if (stateMap.containsKey(this.fieldKey)) {
            if ("1".equals(stateMap.get(this.fieldKey))) {
                isHide = false;
            } else {
                isHide = true;
            }
        }

        return isHide;
    }

}
