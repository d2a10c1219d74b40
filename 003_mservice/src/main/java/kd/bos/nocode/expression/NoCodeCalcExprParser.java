package kd.bos.nocode.expression;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.formula.ExpressionParameter;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;

/**
 * 无代码公式计算: evaluates a formula (JEXL syntax) with its variables.
 */
public class NoCodeCalcExprParser {

    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false).create();

    private NoCodeCalcExprParser() {
    }

    /**
     * Variables are read from the active row when it holds the field, else from the model.
     */
    public static Object getExpressionValue(ExpressionParameter parameter) {
        JexlScript script = JEXL.createScript(parameter.getExpression());
        DynamicObject row = parameter.getActiveRow();
        IDataModel model = parameter.getRowDataModel().getModel();
        Map<String, Object> vars = new HashMap<>(16);
        for (List<String> var : script.getVariables()) {
            String key = String.join(".", var);
            boolean inRow = row != null && row.getDynamicObjectType().getProperty(key) != null;
            vars.put(key, inRow ? row.get(key) : model.getValue(key));
        }
        return script.execute(new MapContext(vars));
    }

    /**
     * Variables are read from the map; a key may be dotted, such as "t.amt".
     */
    public static Object getExpressionValue(ExpressionParameter parameter, Map<String, Object> vars) {
        return JEXL.createScript(parameter.getExpression()).execute(new MapContext(new HashMap<>(vars)));
    }
}
