/*
 * Works out a field's default value from a JSON setting, and fills fields from records of a
 * related form found through a stored query rule. getValue first copies the model, row entity,
 * property and row index into instance fields, which dealWithFormula and dealWithQueryForm then
 * read, so those helpers depend on getValue having run. A query-form default goes through
 * dealWithQueryForm, then getDependencyRules, then getQueryFormRecord. getQueryFormRecord resolves
 * ${model.x} placeholders in the filters, builds QFilters, loads the matching records and maps
 * their source fields onto target field names.
 */
package kd.bos.nocode.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.expression.NoCodeCalcExprParser;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.FormulaFilterUtils;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class NoCodeDefValueCalculatorServiceImpl implements NoCodeDefValueCalculatorService {
    /**
     * These fields are set by getValue and getQueryFormRecord and read by dealWithFormula,
     * dealWithQueryForm and the two-argument parseExpression overload.
     */
    protected IDataModel model;
    protected DynamicObject dataEntity;
    protected DynamicProperty fieldProp;
    private static final String FIELD_NAME = "fieldName";
    private static final Log logger = LogFactory.getLog(NoCodeDefValueCalculatorServiceImpl.class);

    /**
     * Row index stored by getValue and handed to the formula parameter in dealWithFormula.
     */
    int rowIndex;
    @Override
    public Object getValue(IDataModel model, DynamicObject dataEntity, DynamicProperty property,int rowIndex, Object defVal) {
        try(EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "getValue")) {
            this.model = model;
            this.dataEntity = dataEntity;
            this.fieldProp = property;
            this.rowIndex = rowIndex;
            if (defVal == null) {
                return null;
            }
            Map<String,Object> valMap;
            try{
                // A default that is not a JSON object, such as plain text or a number, fails to
                // parse here and is returned unchanged.
                valMap = SerializationUtils.fromJsonString(defVal.toString(),Map.class);
            }catch (Exception e) {
                return defVal;
            }

            if(!valMap.containsKey("valueType")){
                return defVal;
            }

            span.addLocaleTag("valMap", valMap);
            // The cast expects the parsed valueType to be an Integer: 0 means fixed value, 1 means
            // formula and 2 means query form, and any other number falls through to return defVal.
            int valueType = (int)valMap.get("valueType");
            //固定值
            if(valueType == 0){
                return valMap.get("value");
            }
            //公式
            if(valueType == 1){
                String expression = (String)valMap.get("value");
                if(StringUtils.isBlank(expression)){
                    return defVal;
                }
                // Only the text before the first "@@" is evaluated, so "a+b@@label" evaluates
                // "a+b"; a blank expression has already returned defVal above.
                return dealWithFormula(expression.split("@@")[0]);
            }
            //查询表单
            if(valueType == 2){
                return dealWithQueryForm();
            }
            return defVal;
        }
    }

    /**
     * 高级过滤转公式
     * @param filterRows 过滤器列表
     * @param formId 表单id
     * @return 过滤公式
     */
    @Override
    public String getFilterInfo(List<Map<String, Object>> filterRows, String formId) {
        // Both overloads hand the rows to FormulaFilterUtils.buildFilter, one with the form id and
        // one without it.
        return FormulaFilterUtils.buildFilter(filterRows, formId);
    }

    /**
     * 高级过滤转公式
     * @param filterRows 过滤器列表
     * @return 过滤公式
     */
    @Override
    public String getFilterInfo(List<Map<String, Object>> filterRows) {
        return FormulaFilterUtils.buildFilter(filterRows);
    }
    /**
     * This public entry passes no event source, so every placeholder is read from the given
     * model's current values.
     */
    public void parseExpression(List<Map<String, Object>> filterInfos,IDataModel model) {
        parseExpression(filterInfos,model,null);
    }
    /**
     * This overload uses the model field, so that field must be set first; getQueryFormRecord sets
     * it before calling here.
     */
    private void parseExpression(List<Map<String, Object>> filterInfos,RaiseEventSource arg) {
        parseExpression(filterInfos,model,arg);
    }

    /**
     * 解析表达式的值，将${model}替换为实际值
     * @param filterInfos 过滤条件列表
     */
    private void parseExpression(List<Map<String, Object>> filterInfos,IDataModel dataModel,RaiseEventSource arg) {
        try(EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl","parseExpression")) {
            span.addLocaleTag("filterInfos", filterInfos);
            for(Map<String, Object> map : filterInfos){
                Object value = map.get("value");
                // The raw value is normalised to a list of maps and written back, so later readers
                // see the list form even for rows that hold no placeholders.
                List<Map<String, Object>> valueList = ListFilterConfigUtils.getValueList(value);
                map.put("value", valueList);
                for(Object obj : valueList){
                    if(obj instanceof Map){
                        Map<String, Object> val = (Map<String, Object>) obj;
                        Object valueObj = val.get("fieldValue");
                        if(valueObj instanceof String){
                            String fieldValue = (String)valueObj;
                            // A placeholder such as "${model.amount}" is stripped to "amount"; the
                            // second replace removes every "}" in the text.
                            if(fieldValue.indexOf("${model")!=-1){
                                fieldValue = fieldValue.replace("${model.","");
                                fieldValue = fieldValue.replace("}","");
                                if(arg == null){
                                    val.put("fieldValue", NcEntityTypeUtil.getOriginalValue(dataModel.getValue(fieldValue)));
                                    continue;
                                }
                                // When the event's first entity is not a ChangeData, the model's
                                // current value is used.
                                if (arg.getDataEntities().isEmpty() || !(arg.getDataEntities().get(0) instanceof ChangeData)) {
                                    val.put("fieldValue", NcEntityTypeUtil.getOriginalValue(dataModel.getValue(fieldValue)));
                                    continue;
                                }
                                ChangeData data = (ChangeData) arg.getDataEntities().get(0);
                                // When the placeholder names the field whose change raised the
                                // event, the change's new value is used; all other fields still
                                // read from the model.
                                if (fieldValue.equals(arg.getProperty().getName())) {
                                    val.put("fieldValue", NcEntityTypeUtil.getOriginalValue(data.getNewValue()));
                                }else {
                                    val.put("fieldValue", NcEntityTypeUtil.getOriginalValue(dataModel.getValue(fieldValue)));
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e) {
            // Failures are reported through a fresh trace span that carries the filter rows.
            try(EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl","parseExpression")) {
                span.addLocaleTag("filterInfos", filterInfos);
                span.throwException(e);
            }
        }

    }

    /**
     * 执行过滤表达式，拼筛选条件
     * @param expression 表达式
     * @param model 模型
     * @return 过滤后的数据
     */
    @Override
    public Map<String,Object> getQueryFormRecord(String expression, RaiseEventSource arg, IDataModel model) {
        Map<String,Object> resultMap = new LinkedHashMap<>(16);
        try(EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl","getQueryFormRecord")) {
            this.model = model;
            // A blank expression gives an empty map, while finding no matching record below gives
            // null, so callers can tell the two cases apart.
            if(StringUtils.isBlank(expression)){
                return new HashMap<>();
            }
            // The expression is JSON whose "value" object holds filterInfos, relationFormId,
            // result (pairs of sourceField and targetField), sortInfos and an optional top.
            Map<String,Object> valMap = SerializationUtils.fromJsonString(expression,Map.class);
            Map<String,Object> configs = (Map<String,Object>)valMap.get("value");
            List<Map<String, Object>> filterInfos = (List<Map<String, Object>>)configs.get("filterInfos");
            // Placeholders must be resolved before getFilters turns the rows into QFilters.
            parseExpression(filterInfos,arg);
            span.addLocaleTag("filterInfos", filterInfos);
            String formId = (String) configs.get("relationFormId");
            formId = NcEntityTypeUtil.getRealBillEntityNumber(formId);
            QFilter[] qFilters = getFilters(filterInfos, formId);
            List<Map<String, Object>> result = (List<Map<String, Object>>)configs.get("result");
            //构建要查询的字段
            StringBuilder selectField = new StringBuilder("id,");
            Map<String, Set<String>> fieldMapping = new LinkedHashMap<>(result.size());
            List<String> refBillFieldKeys = new ArrayList<>(result.size());
            // This loop builds the select list and groups targets per source field. For a
            // multi-reference path like "ref.name", only "ref" is selected, and only once, because
            // the referenced records are loaded separately below. For example, pairs a→x,
            // ref.name→z and ref.code→w give "id,a,ref," and fieldMapping {a:[x], ref.name:[z],
            // ref.code:[w]}. Two targets with the same source share one set.
            for(Map<String, Object> map : result){
                String sourceField = (String)map.get("sourceField");
                String targetField = (String)map.get("targetField");
                Tuple<Boolean, String> tuple = isNoCodeRefBillField(sourceField, formId);
                if(tuple.item1){
                    if(!refBillFieldKeys.contains(tuple.item2)){
                        selectField.append(tuple.item2).append(",");
                        refBillFieldKeys.add(tuple.item2);
                    }
                }else{
                    selectField.append(sourceField).append(",");
                }
                Set<String> targetFields = new HashSet<>();
                if(fieldMapping.containsKey(sourceField)){
                    targetFields = fieldMapping.get(sourceField);
                }
                targetFields.add(targetField);
                fieldMapping.put(sourceField,targetFields);
            }
            span.addTag("selectField", selectField.toString());
            // Drops the trailing comma, so "id,a,ref," becomes "id,a,ref".
            selectField = new StringBuilder(selectField.substring(0, selectField.length()-1));
            //构建排序字段
            List<Map<String, Object>> sortInfos = (List<Map<String, Object>>)configs.get("sortInfos");
            String orderBy = "";
            // Only entries with both a non-blank number and an isAsc count, and isAsc must be a
            // Boolean. [{number:"date",isAsc:false}] gives "date desc", and no usable entries give
            // "id desc".
            for(Map<String, Object> map : sortInfos){
                if(StringUtils.isNotBlank(map.get("number"))&&StringUtils.isNotBlank(map.get("isAsc"))){
                    String sortType = ((boolean)map.get("isAsc")) ? "asc" : "desc";
                    orderBy += map.get("number")+" "+sortType+",";
                }
            }
            if(StringUtils.isBlank(orderBy)){
                orderBy = "id desc";
            }else{
                orderBy = orderBy.substring(0, orderBy.length()-1);
            }
            // top is read as a string and parsed, defaulting to one record.
            String top = (String) configs.getOrDefault("top", "1");
            DynamicObject[] cols = BusinessDataServiceHelper.load(formId, selectField.toString(), qFilters, orderBy, Integer.parseInt(top));
            span.addTag("cols.size()", cols.length+"");
            // No matching record returns null rather than an empty map.
            if(cols.length == 0){
                return null;
            }
            span.addLocaleTag("recordMap", cols);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
            // Apart from currentRecord targets that join every row's key, each value is taken from
            // the first loaded record.
            for(Map.Entry<String, Set<String>> entry : fieldMapping.entrySet()){
                String sourceField = entry.getKey();
                Set<String> targetFields = entry.getValue();
                Tuple<Boolean, String> tuple = isNoCodeRefBillField(sourceField, formId);
                if(tuple.item1){
                    String[] fields = sourceField.split("\\.");
                    INoCodeRefBillProp refBillProp = (INoCodeRefBillProp) mainEntityType.getProperty(fields[0]);
                    if(refBillProp instanceof NoCodeMulRefBillProp){
                        // The multi-reference field holds the referenced keys as text. They are
                        // loaded with the sub-field, and only the first loaded record supplies the
                        // value.
                        Object sPks = cols[0].get(fields[0]);
                        if(StringUtils.isNotBlank(sPks)){
                            DynamicObject[] refDynObjs = refBillProp.loadRefBillObjects(sPks.toString(), fields[1]);
                            // Keys of deleted records load nothing and leave the target fields unset.
                            if(refDynObjs.length > 0){
                                DynamicObject refDynObj = refDynObjs[0];
                                for(String targetField : targetFields){
                                    resultMap.put(targetField, refDynObj.get(fields[1]));
                                }
                            }
                        }
                    }else if(refBillProp instanceof RefBillProp){
                        // A null reference leaves these target fields unset.
                        DynamicObject refBill = (DynamicObject) cols[0].get(fields[0]);
                        for(String targetField : targetFields){
                            if(refBill == null){
                                continue;
                            }
                            resultMap.put(targetField, refBill.get(fields[1]));
                        }
                    }
                }else{
                    // "currentRecord" maps the loaded records themselves. The keys of all rows are
                    // joined with commas for a multi-reference or table target, so keys 10 and 11
                    // give "10,11". The first row's key goes to a single-reference target. Multi-
                    // and single-reference targets are filled only when they point at this same
                    // form.
                    if("currentRecord".equals(sourceField)){
                        for(String targetField : targetFields){
                            IDataEntityProperty p = model.getProperty(targetField);
                            if(p instanceof NoCodeMulRefBillProp){
                                if(((NoCodeMulRefBillProp) p).getBillEntityId().equals(formId)){
                                    List<String> pkValues = Arrays.stream(cols).map(DataEntityBase::getPkValue).map(Object::toString).collect(Collectors.toList());
                                    resultMap.put(targetField, String.join(",", pkValues));
                                }
                            }else if(p instanceof NoCodeRefBillProp){
                                if(((NoCodeRefBillProp) p).getBillEntityId().equals(formId)){
                                    resultMap.put(targetField, cols[0].getPkValue());
                                }
                            } else if (p instanceof NoCodeRefBillTableProp) {
                                List<String> pkValues = Arrays.stream(cols).map(DataEntityBase::getPkValue).map(Object::toString).collect(Collectors.toList());
                                resultMap.put(targetField, String.join(",", pkValues));
                            }
                        }
                    }else{
                        for(String targetField : targetFields){
                            IDataEntityProperty sourceProp = mainEntityType.getProperty(sourceField);
                            IDataEntityProperty targetProp = model.getProperty(targetField);
                            // When both fields are references, the stored key under sourceField +
                            // "_id" is copied instead of the loaded object.
                            if( targetProp instanceof NoCodeRefBillProp && sourceProp instanceof NoCodeRefBillProp){
                                resultMap.put(targetField, cols[0].get(sourceField+"_id"));
                            }else{
                                resultMap.put(targetField, cols[0].get(sourceField));
                            }
                        }
                    }
                }
            }
            return resultMap;
        } catch (Exception e) {
            // Errors go to a new trace span along with the expression; if that call returns, the
            // map built so far is returned below.
            try(EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl","getQueryFormRecord")) {
                span.addLocaleTag("expression", expression);
                span.throwException(e);
            }
        }
        return resultMap;
    }


    public QFilter[] getFilters(List<Map<String, Object>> filterInfos, String formId) {
        // Turns the filter rows into a filter string for the form, logs it, and parses it into
        // QFilters.
        String filters = ListFilterConfigUtils.buildFilter(filterInfos,formId);
        logger.info("filterStr: {}", filters);
        return FilterUtil.getQFilters(formId, filters);
    }
    /**
     * Returns (true, base key) only for a dotted key whose first segment is a multi-reference
     * property of the form: "ref.name" gives (true, "ref"), while "amount" gives (false, null).
     */
    private Tuple<Boolean, String> isNoCodeRefBillField(String fieldKey, String formId) {
        if(fieldKey.contains(".")){
            String[] fields = fieldKey.split("\\.");
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
            IDataEntityProperty prop = NcEntityTypeUtil.findProperty(mainEntityType, fields[0]);
            if(prop instanceof NoCodeMulRefBillProp){
                return Tuple.create(true, fields[0]);
            }
        }
        return Tuple.create(false, null);
    }

    private Object dealWithFormula(String expression) {
        try(EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "dealWithFormula")) {
            // The formula is evaluated against the model and against the row entity and index
            // stored by getValue, so getValue must set them first.
            RowDataModel rowModel = new RowDataModel(model.getDataEntityType().getName(), model);
            ExpressionParameter parameter = new ExpressionParameter(expression, rowModel);
            parameter.setActiveRow(dataEntity);
            parameter.setRowIndex(rowIndex);
            Object val = NoCodeCalcExprParser.getExpressionValue(parameter);
            span.addTag("expression", expression);
            span.addTag("val", val == null ? null : val.toString());
            span.addLocaleTag("dataEntity", dataEntity);
            return val;
        }
    }

    private Object dealWithQueryForm() {
        try(EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "dealWithQueryForm")) {
            // Finds type "1" rules on this field's form whose affectfldkeys matches this field's
            // name by "like"; getDependencyRules keeps those that list the name itself.
            QFilter[] qfilters = new QFilter[]{
                    new QFilter("formid", "=", fieldProp.getParent().getName()),
                    QFilter.like("affectfldkeys", fieldProp.getName()),
                    new QFilter("ruletype", "=", "1")
            };
            span.addLocaleTag("qfilters", qfilters);
            // When no rule matches, this is null and getQueryFormRecord returns an empty map, so
            // the field gets null.
            String expression = getDependencyRules(qfilters);
            span.addTag("expression", expression);
            // No event source is passed here, so placeholders read the model's current values; the
            // value mapped to this field's own name is what gets returned.
            Map<String, Object> resultMap = getQueryFormRecord(expression, null, model);
            if(resultMap == null){
                return null;
            }
            return resultMap.get(fieldProp.getName());
        }
    }
    private String getDependencyRules(QFilter[] filters) {
        DynamicObjectCollection collection = QueryServiceHelper.query("bos_nocode_rule", "expression,affectfldkeys", filters);
        // Only the first rule whose comma-separated affectfldkeys holds this field's name is used.
        // No match gives null, which getQueryFormRecord turns into an empty map.
        return collection.stream().filter(rule -> Arrays.asList(rule.getString("affectfldkeys").split(",")).contains(fieldProp.getName()))
                .map(rule -> rule.getString("expression")).findFirst().orElse(null);
    }

}
