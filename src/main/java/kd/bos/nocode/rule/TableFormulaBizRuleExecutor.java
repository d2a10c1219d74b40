/*
 * Computes a formula for a field inside a reference-table entry and writes the result into the
 * model. The execute method accepts only a two-part "table.field" target whose table is a
 * reference table with an existing underlying key field. It then builds one variable map from the
 * rule's dependency keys: header values, per-row values of the same table, and values taken from
 * other tables. On a change event, it recalculates either every row or only the parameter's row,
 * depending on whether any value from outside the table was used. Both calcFormulaValue overloads
 * evaluate the expression with NoCodeCalcExprParser and set the result on the field named by the
 * second key part.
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
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.nocode.expression.NoCodeCalcExprParser;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 表格字段计算
 */
public class TableFormulaBizRuleExecutor {

    private NoCodeBR br;

    private FormRuleExecuteContext executeContext;

    private IDataModel model;

    public TableFormulaBizRuleExecutor(NoCodeBR br, FormRuleExecuteContext executeContext) {
        this.br = br;
        this.executeContext = executeContext;
        this.model = executeContext.getModel();
    }

    /**
     * currentKey is the split target key "table.field", for example ["t","amt"]. Deeper paths are
     * ignored.
     */
    public void execute(ExpressionParameter parameter, String[] currentKey) {
        // 只支持表格gt.fld
        if (currentKey.length > 2) {
            return;
        }
        // 只处理表格类型的问题查询字段
        IDataEntityProperty property = model.getProperty(currentKey[0]);
        // A missing property (null) or any property that is not a reference table ends the method
        // without writing anything.
        if (!(property instanceof NoCodeRefBillTableProp)) {
            return;
        }
        NoCodeRefBillTableProp table = (NoCodeRefBillTableProp) property;
        // 问题查询字段对应的基础字段
        String refBillKey = table.getRefBillKey();
        if (StringUtils.isBlank(refBillKey)) {
            return;
        }
        // 问题查询基础字段存在
        IDataEntityProperty refBillProp = model.getProperty(refBillKey);
        // The underlying key field must exist on this form; otherwise no formula is evaluated.
        if (refBillProp == null) {
            return;
        }
        // One map is reused for every row. Same-table variables such as "t.x" are overwritten
        // before each row's evaluation, while header and other-table variables keep one value for
        // all rows.
        Map<String, Object> formulaVars = new HashMap<>(16);
        String depKeys = br.getDepFldKeys();
        if (StringUtils.isBlank(depKeys)) {
            // 无参数表达式
            this.calcFormulaValue(parameter, currentKey, formulaVars);
            return;
        }
        // Dependency keys are comma-separated. A plain key is a header field. "t.x" in the same
        // table becomes a per-row variable. A key in another table becomes one value for all rows.
        String[] depKeyArray = depKeys.split(",");
        // Set by header keys and by keys of other tables. On a change event it decides whether all
        // rows are recalculated or only one.
        boolean headFieldExists = false;
        List<String> tableFields = new ArrayList<>(10);
        for (String s : depKeyArray) {
            if (s.indexOf(".") == -1) {
                // 单据头字段
                formulaVars.put(s, model.getValue(s));
                headFieldExists = true;
                continue;
            }
            // 按照"."分割字段
            String[] fieldSplits = s.split("\\.");
            if (fieldSplits[0].equals(currentKey[0])) {
                tableFields.add(fieldSplits[1]);
                continue;
            }
            // 其他表格,以表格为主,升成多行
            headFieldExists = true;
            // The other table is read from the header data entity. Its value can be null, a single
            // DynamicObject, or a string of comma-separated keys.
            Object obj = model.getDataEntity().get(fieldSplits[0]);
            if (obj == null) {
                formulaVars.put(s, null);
                continue;
            }
            if (obj instanceof DynamicObject) {
                DynamicObject dynamicObject = (DynamicObject) obj;
                formulaVars.put(s, dynamicObject.get(fieldSplits[1]));
                continue;
            }
            // 多关联问题查询
            String pks = obj.toString();
            if (StringUtils.isBlank(pks)) {
                formulaVars.put(s, null);
                continue;
            }
            String[] pkArray = pks.split(",");
            List<Long> pkList = new ArrayList<>(10);
            // The field is cast to a multi-reference property so that its bill entity type can be
            // looked up and the listed records loaded by id.
            NoCodeMulRefBillProp prop = (NoCodeMulRefBillProp) model.getProperty(fieldSplits[0]);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(prop.getBillEntityId());
            for (int i = 0; i < pkArray.length; i++) {
                pkList.add(Long.parseLong(pkArray[i]));
            }
            DynamicObject[] cols = BusinessDataServiceHelper.load(pkList.toArray(new Object[0]), entityType);
            // Field values are joined with commas in the order the records are returned, and a
            // null value becomes a single space. For example, keys "3,7" with values 10 and null
            // give "10, ".
            String val = Arrays.stream(cols).map(row -> {
                return row.get(fieldSplits[1]) == null ? " " : row.get(fieldSplits[1]);
            }).map(Object::toString).collect(Collectors.joining(","));
            formulaVars.put(s, val);
        }

        DynamicObjectCollection collection = model.getEntryEntity(currentKey[0]);
        if (this.executeContext.getDataEntities().get(0) instanceof ChangeData) {
            // After a change that involves values from outside the table, all rows are
            // recalculated. Otherwise only the row in parameter is recalculated.
            if (headFieldExists) {
                for (int i = 0; i < collection.size(); i++) {
                    DynamicObject dy = collection.get(i);
                    for (String key : tableFields) {
                        formulaVars.put(currentKey[0] + "." + key, dy.get(key));
                    }
                    this.calcFormulaValue(parameter, currentKey, formulaVars, i);
                }
            } else {
                // The parameter's row index picks the single row whose table variables are filled
                // in before evaluation.
                DynamicObject dy = collection.get(parameter.getRowIndex());
                for (String key : tableFields) {
                    formulaVars.put(currentKey[0] + "." + key, dy.get(key));
                }
                this.calcFormulaValue(parameter, currentKey, formulaVars);
            }
        } else {
            // 非任何变化情况,类似单据界面重新加载
            if (collection.isEmpty()) {
                return;
            }
            // This is the non-change path, such as a reload. Only the parameter's row is computed,
            // and an empty table returns early.
            DynamicObject dy = collection.get(parameter.getRowIndex());
            for (String key : tableFields) {
                formulaVars.put(currentKey[0] + "." + key, dy.get(key));
            }
            this.calcFormulaValue(parameter, currentKey, formulaVars);
        }


    }


    private void calcFormulaValue(ExpressionParameter parameter, String[] currentKey, Map<String, Object> formulaVars) {
        Object val = NoCodeCalcExprParser.getExpressionValue(parameter, formulaVars);
        // The result is written to the second key part, at the row index carried by the parameter.
        model.setValue(currentKey[1], val, parameter.getRowIndex());
    }

    /**
     * Same as above, but writes to an explicit row instead of the parameter's row.
     */
    private void calcFormulaValue(ExpressionParameter parameter, String[] currentKey, Map<String, Object> formulaVars, int index) {
        // Called once per row in the all-rows loop, so each row's table variables are already in
        // the map when it is evaluated.
        Object val = NoCodeCalcExprParser.getExpressionValue(parameter, formulaVars);
        model.setValue(currentKey[1], val, index);
    }

}
