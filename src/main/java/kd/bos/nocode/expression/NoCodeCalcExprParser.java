/*
 * Evaluates formulas in JEXL syntax on one shared engine. The first overload collects each
 * variable the script names, reading it from the active row or the model; the second takes the
 * variables ready-made in a map. Function calls without a prefix resolve to the static methods of
 * NoCodeFunctions. Dividing two whole numbers is routed through BigDecimal.
 */
package kd.bos.nocode.expression;

import java.math.BigInteger;
import java.math.MathContext;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.formula.ExpressionParameter;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

/**
 * 无代码公式计算: evaluates a formula (JEXL syntax) with its variables; it may call the functions of NoCodeFunctions,
 * and a division of two whole numbers gives a decimal.
 */
public class NoCodeCalcExprParser {

    /**
     * The engine is lenient (strict false), but silent(false) makes errors throw. The null
     * namespace lets a formula call ROUND(x, 2) with no prefix. DECIMAL128 gives 34 significant
     * digits. The restricted permissions are widened to this package so formulas can reach
     * NoCodeFunctions.
     */
    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false)
            .arithmetic(new DecimalArithmetic(false, MathContext.DECIMAL128, Integer.MIN_VALUE))
            .namespaces(Collections.singletonMap(null, NoCodeFunctions.class))
            .permissions(JexlPermissions.RESTRICTED.compose("kd.bos.nocode.expression.*")).create();

    private NoCodeCalcExprParser() {
    }

    /**
     * Variables are read from the active row when it holds the field, else from the model.
     */
    public static Object getExpressionValue(ExpressionParameter parameter) {
        // The script is parsed anew on every call; nothing is cached.
        JexlScript script = JEXL.createScript(parameter.getExpression());
        DynamicObject row = parameter.getActiveRow();
        IDataModel model = parameter.getRowDataModel().getModel();
        Map<String, Object> vars = new HashMap<>(16);
        for (List<String> var : script.getVariables()) {
            // JEXL reports a dotted variable as its segments, such as [t, amt]; they are joined
            // back to "t.amt", the key the context is filled under.
            String key = String.join(".", var);
            // The row wins only if it is present and its type has the property. For example, in an
            // entry-row formula, qty comes from the row while a header field falls back to
            // model.getValue.
            boolean inRow = row != null && row.getDynamicObjectType().getProperty(key) != null;
            vars.put(key, inRow ? row.get(key) : model.getValue(key));
        }
        return script.execute(new MapContext(vars));
    }

    /**
     * Variables are read from the map; a key may be dotted, such as "t.amt".
     */
    public static Object getExpressionValue(ExpressionParameter parameter, Map<String, Object> vars) {
        // The map is copied, so assignments made inside the formula never reach the caller's map.
        return JEXL.createScript(parameter.getExpression()).execute(new MapContext(new HashMap<>(vars)));
    }

    private static class DecimalArithmetic extends JexlArithmetic {
        DecimalArithmetic(boolean strict, MathContext context, int scale) {
            super(strict, context, scale);
        }

        /**
         * This override keeps any arithmetic that JEXL derives with other options a
         * DecimalArithmetic, so whole-number division still gives decimals.
         */
        @Override
        protected JexlArithmetic createWithOptions(boolean strict, MathContext context, int scale) {
            return new DecimalArithmetic(strict, context, scale);
        }

        @Override
        public Object divide(Object left, Object right) {
            // 7 / 2 has two Integers, so it becomes BigDecimal 7 / 2 = 3.5 instead of 3; 7 / 2.0
            // takes the default path.
            return isWhole(left) && isWhole(right) ? super.divide(toBigDecimal(left), toBigDecimal(right))
                    : super.divide(left, right);
        }

        private static boolean isWhole(Object value) {
            // BigDecimal, Double and Float are not whole here and keep JEXL's own division.
            return value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte
                    || value instanceof BigInteger;
        }
    }
}
