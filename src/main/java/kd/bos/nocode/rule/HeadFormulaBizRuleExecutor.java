/*
 * Evaluates a header-level formula rule. execute reads the current value of each dependency field
 * named by the rule into a variable map, then calcFormulaValue evaluates the expression with
 * NoCodeCalcExprParser and writes the result into the affected field of the form's data model.
 * Dotted dependency keys reach into related data such as entry tables, multi-reference bills,
 * attachments and referenced objects, and several of those paths flatten many values into one
 * comma-joined string.
 */
package kd.bos.nocode.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.nocode.expression.NoCodeCalcExprParser;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HeadFormulaBizRuleExecutor {

    /**
     * Rule definition supplying the comma-separated dependency keys and the key of the field that
     * receives the result.
     */
    private NoCodeBR br;

    private FormRuleExecuteContext executeContext;

    private IDataModel model;

    public HeadFormulaBizRuleExecutor(NoCodeBR br, FormRuleExecuteContext executeContext) {
        this.br = br;
        this.executeContext = executeContext;
        this.model = executeContext.getModel();
    }

    /**
     * With no dependency keys the formula is evaluated against an empty map. Each key is stored
     * under its full text, dots included, so the expression refers to it by that text.
     */
    public void execute(ExpressionParameter parameter) {
        Map<String, Object> var = new HashMap<>(16);
        String depKeys = br.getDepFldKeys();
        if (StringUtils.isBlank(depKeys)) {
            calcFormulaValue(parameter, var);
            return;
        }
        String[] depKeyArray = depKeys.split(",");
        for (String s : depKeyArray) {
            // A key without a dot is a header field read directly from the model.
            if (s.indexOf(".") == -1) {
                var.put(s, model.getValue(s));
            } else {
                String[] fieldSplits = s.split("\\.");
                // For a dotted key the first segment names the property whose type decides how the
                // value is fetched; later segments name fields inside it.
                IDataEntityProperty property = model.getProperty(fieldSplits[0]);
                if (property instanceof NoCodeRefBillTableProp) {
                    DynamicObjectCollection collection = model.getEntryEntity(fieldSplits[0]);
                    // An empty entry table whose referenced bill key has a value is refreshed
                    // through the view, then read again so the lookup sees rows loaded by the
                    // refresh.
                    if (collection.size() == 0) {
                        NoCodeRefBillTableProp tableProp = (NoCodeRefBillTableProp) property;
                        if (model.getValue(tableProp.getRefBillKey()) != null) {
                            executeContext.getView().updateView(tableProp.getName());
                        }
                    }
                    collection = model.getEntryEntity(fieldSplits[0]);
                    if (collection.size() == 0) {
                        var.put(s, null);
                    } else {
                        IDataEntityProperty subProperty = model.getProperty(fieldSplits[1]);
                        // Only the first row's attachments are used; a four-segment key returns
                        // the named field of the first attachment's base data, any other length
                        // the whole collection.
                        if (subProperty instanceof NoCodeAttachmentProp) {
                            DynamicObjectCollection col = collection.get(0).getDynamicObjectCollection(fieldSplits[1]);
                            if (col.isEmpty()) {
                                var.put(s, null);
                            } else {
                                if (fieldSplits.length == 4) {
                                    DynamicObject obj = col.get(0).getDynamicObject("fbasedataid");
                                    var.put(s, obj.get(fieldSplits[3]));
                                } else {
                                    var.put(s, col);
                                }
                            }
                        } else {
                            // Other table fields are joined across all rows, with a blank space
                            // for null. Example: rows holding "A", null and "C" give "A, ,C".
                            String val = collection.stream()
                                    .map(item -> item.get(fieldSplits[1]) == null ? " " : item.get(fieldSplits[1]))
                                    .map(Object::toString).collect(Collectors.joining(","));
                            var.put(s, val);
                        }
                    }
                } else if (property instanceof NoCodeMulRefBillProp) {
                    // The value is a comma-separated string of primary keys; each is parsed as a
                    // long (a non-numeric key throws NumberFormatException out of execute), the
                    // bills are loaded from the referenced entity type, and the named field is
                    // joined as for entry tables.
                    String pks = (String) model.getValue(fieldSplits[0]);
                    if (StringUtils.isBlank(pks)) {
                        var.put(s, null);
                    } else {
                        List<Long> pkList = new ArrayList<>(10);
                        String[] pkArray = pks.split(",");
                        NoCodeMulRefBillProp prop = (NoCodeMulRefBillProp) property;
                        MainEntityType entityType = EntityMetadataCache.getDataEntityType(prop.getBillEntityId());
                        for (int i = 0; i < pkArray.length; i++) {
                            pkList.add(Long.parseLong(pkArray[i]));
                        }
                        DynamicObject[] cols = BusinessDataServiceHelper.load(pkList.toArray(new Object[0]),
                                entityType);
                        String val = Arrays.stream(cols).map(item -> item.get(fieldSplits[1]) == null ? " " : item.get(fieldSplits[1]))
                                .map(Object::toString).collect(Collectors.joining(","));
                        var.put(s, val);
                    }
                } else if (property instanceof NoCodeAttachmentProp) {
                    // A header attachment uses only its first attachment; the third key segment
                    // names the base-data field to read.
                    DynamicObjectCollection col = this.model.getDataEntity().getDynamicObjectCollection(fieldSplits[0]);
                    if (col.isEmpty()) {
                        var.put(s, null);
                    } else {
                        DynamicObject obj = col.get(0).getDynamicObject("fbasedataid");
                        var.put(s, obj.get(fieldSplits[2]));
                    }
                } else {
                    // Any other property is read as a referenced object; an empty reference gives
                    // null.
                    DynamicObject obj = this.model.getDataEntity().getDynamicObject(fieldSplits[0]);
                    var.put(s, obj == null ? null : obj.get(fieldSplits[1]));
                }
            }
        }
        calcFormulaValue(parameter, var);
    }

    /**
     * If the affected key names no property the computed value is discarded. NoCode attachment and
     * NoCode properties pass the value through their formatDefValue before setValue; other
     * properties receive the raw result.
     */
    private void calcFormulaValue(ExpressionParameter parameter, Map<String, Object> var) {
        Object val = NoCodeCalcExprParser.getExpressionValue(parameter, var);
        IDataEntityProperty property = model.getProperty(br.getAffectFldKeys());
        if (property != null) {
            if (property instanceof NoCodeAttachmentProp) {
                NoCodeAttachmentProp prop = (NoCodeAttachmentProp) property;
                Object value = prop.formatDefValue(val);
                model.setValue(br.getAffectFldKeys(), value);
            } else if (property instanceof NoCodeProp) {
                NoCodeProp prop = (NoCodeProp) property;
                Object value = prop.formatDefValue(val);
                model.setValue(br.getAffectFldKeys(), value);
            } else {
                model.setValue(br.getAffectFldKeys(), val);
            }
        }
    }
}
