/*
 * Fills fields of the current form from one record of a related form. `execute` gets the related
 * form id from the reference property and reads the reference's value, using the new value when
 * the event is a field change. When `relationFormKey` has a second dotted segment, it loads that
 * second-level reference to get the final keys. `executeTakeRefBR` builds a select list and a
 * source-to-target mapping from the configs. It combines the configured filters with an id filter
 * and loads at most one record, by default the one with the highest id. `fillValueByMulField`
 * writes that record's fields, or nulls, into each mapped target.
 */
package kd.bos.nocode.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.nocode.ext.property.NoCodeProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.mservice.NoCodeDefValueCalculatorService;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 根据关联表单的记录为当前表单字段赋值
 */
public class RelationFormSingleExecutor {

    private FormRuleExecuteContext executeContext;

    private IDataModel model;

    public RelationFormSingleExecutor(FormRuleExecuteContext executeContext) {
        this.executeContext = executeContext;
        this.model = executeContext.getModel();
    }

    public void execute(Map<String, Object> configs, final IDataEntityProperty prop, String relationFormKey) {

        // `prop` must implement `INoCodeRefBillProp`, otherwise the cast throws.
        String relationFormId = ((INoCodeRefBillProp) prop).getBillEntityId();

        RaiseEventSource arg = executeContext.getRaiseEventSources().get(0);
        // With no data entities the method returns before any target is written, not even cleared.
        if (arg.getDataEntities().isEmpty()) {
            return;
        }

        DynamicObject dataEntity = arg.getDataEntities().get(0).getDataEntity();
        // When the event row belongs to an entry, the reference is read from the parent header
        // object instead.
        if (dataEntity.getDynamicObjectType() instanceof EntryType) {
            dataEntity = (DynamicObject) dataEntity.getParent();
        }
        // The first segment names the reference on this form and an optional second one names a
        // field on the related form. For example, "ref.sub" gives {"ref","sub"}.
        String[] fields = relationFormKey.split("\\.");
        Object value = dataEntity.get(fields[0]);
        value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        // On a field change the new value replaces the stored one, so the freshly chosen record
        // drives the lookup.
        if (arg.getDataEntities().get(0) instanceof ChangeData) {
            ChangeData data = (ChangeData) arg.getDataEntities().get(0);
            Object newValue = data.getNewValue();
            value = newValue instanceof DynamicObject ? ((DynamicObject) newValue).getPkValue() : newValue;
        }
        //多字段关联 重新获取最新的主键
        if (fields.length > 1 && StringUtils.isNotBlank(value)) {
            Set<Object> pks = Arrays.stream(value.toString().split(","))
                    .map(this::tryParseNumberId).collect(Collectors.toSet());
            if (pks.isEmpty()) {
                return;
            }
            QFilter filter = new QFilter("id", "in", pks);
            // Only id and the second-level field are loaded, since nothing else is read from these
            // records.
            DynamicObject[] records = BusinessDataServiceHelper.load(relationFormId, "id," + fields[1], new QFilter[]{filter});
            if (records.length == 0) {
                return;
            }
            // The second-level field's type is checked on the first record only. If it is not a
            // reference property, nothing is assigned.
            IDataEntityProperty p = records[0].getDataEntityType().getProperties().get(fields[1]);
            if (!(p instanceof INoCodeRefBillProp)) {
                return;
            }
            // Second-level keys are collected and comma lists are flattened. For example "5,6" and
            // "6" give {"5","6"}; empty ones are skipped. The joined order is not fixed.
            Set<String> refPks = Arrays.stream(records)
                    .map(dy -> dy.get(fields[1]))
                    .map(obj -> obj instanceof DynamicObject ? ((DynamicObject) obj).getPkValue() : obj)
                    .filter(obj -> obj != null)
                    .flatMap(pk -> Arrays.stream(pk.toString().split(",")))
                    .collect(Collectors.toSet());
            if (refPks.isEmpty()) {
                return;
            }
            // The joined second-level keys replace the first-level value before the lookup.
            value = String.join(",", refPks);
        }

        executeTakeRefBR(configs, relationFormId, value, relationFormKey);
    }

    /**
     * Returns a Long when the text parses and the text itself otherwise. For example, "42" gives
     * 42L and "x1" stays "x1".
     */
    private Object tryParseNumberId(String input) {
        try {
            return Long.parseLong(input);
        } catch (Exception e) {
            return input;
        }
    }

    private void executeTakeRefBR(Map<String, Object> configs, String refId, Object pk, String relationFormKey) {
        // `configs` must hold a "result" list, or `result.size()` throws. Each of its maps gives a
        // `sourceField` and a `targetField`.
        List<Map<String, Object>> result = (List<Map<String, Object>>) configs.get("result");
        String selectField = "id,";
        Set<String> newSelectSet = new HashSet<>(result.size());
        Map<String, Set<String>> fieldMapping = new HashMap<>(result.size());

        // The select list always starts with id, which "currentRecord" is later mapped to.
        StringBuilder selectFieldBuilder = new StringBuilder(selectField);
        for (Map<String, Object> map : result) {
            String sourceField = (String) map.get("sourceField");
            String targetField = (String) map.get("targetField");
            // A source prefixed by the reference key is reduced to the related form's own field.
            // For example, with key "ref", "ref.name" becomes "name".
            if (sourceField.startsWith(relationFormKey + ".")) {
                sourceField = sourceField.substring(relationFormKey.length() + 1);
            }
            // Each source column is selected once, and "currentRecord" is never selected because
            // it is not a column.
            if (!newSelectSet.contains(sourceField) && !"currentRecord".equals(sourceField)) {
                selectFieldBuilder.append(sourceField).append(",");
            }
            newSelectSet.add(sourceField);
            // One source can feed several targets. For example, rows name→f1 and name→f2 give
            // name→{f1,f2}.
            Set<String> targetFields = new HashSet<>();
            if (fieldMapping.containsKey(sourceField)) {
                targetFields = fieldMapping.get(sourceField);
            }
            targetFields.add(targetField);
            fieldMapping.put(sourceField, targetFields);
        }
        selectField = selectFieldBuilder.toString();
        // Removes the trailing comma, as in "id,name," becoming "id,name"; the builder is never
        // shorter than "id,".
        selectField = selectField.substring(0, selectField.length() - 1);

        List<Map<String, Object>> filterInfos = (List<Map<String, Object>>) configs.getOrDefault("filterInfos", Collections.emptyList());
        NoCodeDefValueCalculatorService service = (NoCodeDefValueCalculatorService) ServiceFactory.getService("NoCodeDefValueCalculatorService");
        // `parseExpression` runs on the filter list with the current model before `getFilters`
        // turns that same list into filters for `refId`.
        service.parseExpression(filterInfos, this.executeContext.getModel());
        QFilter[] filters = service.getFilters(filterInfos, refId);

        // A blank key clears every mapped target by passing a null record.
        if (StringUtils.isBlank(pk)) {
            fillValueByMulField(fieldMapping, null);
            return;
        }
        // Unlike in `execute`, empty parts are dropped here, so ",," yields no keys and clears the
        // targets.
        Set<Object> pks = Arrays.stream(pk.toString().split(",")).filter(StringUtils::isNotEmpty)
                .map(this::tryParseNumberId).collect(Collectors.toSet());
        if (pks.isEmpty()) {
            fillValueByMulField(fieldMapping, null);
            return;
        }
        // The filters are copied into an `ArrayList` so the id filter can be added.
        List<QFilter> filterList = new ArrayList<>(Arrays.asList(filters));
        QFilter filter = new QFilter("id", "in", pks);
        filterList.add(filter);

        List<Map<String, Object>> sortInfos = (List<Map<String, Object>>) configs.getOrDefault("sortInfos", Collections.emptyList());
        StringBuilder orderByBuilder = new StringBuilder();
        String orderBy = "";
        // This guards against an explicit null under "sortInfos", which `getOrDefault` does not
        // replace.
        if (sortInfos != null) {
            for (Map<String, Object> map : sortInfos) {
                String number = (String) map.get("number");
                Boolean isAsc = (Boolean) map.get("isAsc");
                // Entries missing `number` or `isAsc` are skipped. For example, {f1,true} and
                // {f2,false} give "f1 asc,f2 desc".
                if (StringUtils.isBlank(number) || isAsc == null) {
                    continue;
                }
                String sortType = isAsc ? "asc" : "desc";
                orderByBuilder.append(number).append(" ").append(sortType).append(",");
            }
            orderBy = StringUtils.removeEnd(orderByBuilder.toString(),",");
        }
        // With no usable sort entry, the record with the highest id is taken.
        if (StringUtils.isBlank(orderBy)) {
            orderBy = "id desc";
        }


        // Only the first record in that order is loaded, so a single record supplies every target.
        DynamicObject[] cols = BusinessDataServiceHelper.load(refId, selectField, filterList.toArray(new QFilter[0]), orderBy, 1);
        if (cols.length == 0) {
            fillValueByMulField(fieldMapping, null);
            return;
        }
        fillValueByMulField(fieldMapping, cols[0]);
    }

    /**
     * A null `col` clears each target; otherwise each target receives the mapped source value.
     * Targets that are not on the model are ignored.
     */
    private void fillValueByMulField(Map<String, Set<String>> fieldMapping, DynamicObject col) {
        for (Map.Entry<String, Set<String>> entry : fieldMapping.entrySet()) {
            String sourceField = entry.getKey();
            Set<String> targetFields = entry.getValue();
            for (String targetField : targetFields) {
                if (model.getProperty(targetField) != null) {
                    IDataEntityProperty property = model.getProperty(targetField);
                    // A reference-table target stores the value in its reference key, then clears
                    // its rows and refreshes the cache and view.
                    if (property instanceof NoCodeRefBillTableProp) {
                        String key = ((NoCodeRefBillTableProp) property).getRefBillKey();
                        // "currentRecord" maps to the record's id column.
                        if ("currentRecord".equals(sourceField)) {
                            sourceField = "id";
                        }
                        model.setValue(key, col == null ? null : col.get(sourceField));
                        DynamicObjectCollection collection = model.getEntryEntity(property.getName());
                        collection.clear();
                        model.updateEntryCache(collection);
                        executeContext.getView().updateView(property.getName());
                        continue;
                    } else if (property.getParent() instanceof EntryType) {
                        IDataEntityProperty p = model.getProperty(property.getParent().getName());
                        if (p instanceof NoCodeRefBillTableProp) {
                            DynamicObjectCollection collection = this.model.getEntryEntity(p.getName());
                            for (int i = 0; i < collection.size(); i++) {
                                // This cast assumes such entry fields are `NoCodeProp`.
                                NoCodeProp prop = (NoCodeProp) property;
                                if (col == null) {
                                    model.setValue(targetField, null, i);
                                } else {
                                    if ("currentRecord".equals(sourceField)) {
                                        sourceField = "id";
                                    }
                                    Object value = prop.formatDefValue(col.get(sourceField));
                                    model.setValue(targetField, value, i);
                                }
                            }
                            continue;
                        }
                    } else if (property instanceof NoCodeProp) {
                        NoCodeProp prop = (NoCodeProp) property;
                        if (col == null) {
                            model.setValue(targetField, null);
                            continue;
                        }
                        if ("currentRecord".equals(sourceField)) {
                            sourceField = "id";
                        }
                        Object value = prop.formatDefValue(col.get(sourceField));
                        model.setValue(targetField, value);
                        continue;
                    }
                    // Every remaining target receives the raw record value without formatting, or
                    // null when there is no record.
                    if (col == null) {
                        model.setValue(targetField, null);
                        continue;
                    }
                    if ("currentRecord".equals(sourceField)) {
                        sourceField = "id";
                    }
                    model.setValue(targetField, col.get(sourceField));
                }
            }
        }

    }

}
