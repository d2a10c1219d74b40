/*
 * Checks that FuncUtil offers a fixed no-code function catalogue, with three groups and six
 * functions in a set order. It also checks that the function library hands back that same
 * FunctionTypes object, and that HAS_DATE_FUNC_PATTERN finds date calls in a formula.
 */
package kd.bos.nocode.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;

class FuncUtilTest {

    @Test
    void noCodeFunctions() {
        FunctionTypes t = FuncUtil.getNoCodeFunctionType();
        // The expected text joins two List.toString() results, so both the group order and the
        // function order must match exactly.
        assertEquals("[Math, String, DateTime][ABS, ROUND, CONCAT, LEN, YEAR, TO_CHAR]",
                t.getFunctionGroups().stream().map(FunctionGroup::getId).collect(Collectors.toList()).toString()
                        + t.getFunctionTypes().stream().map(FunctionType::getId).collect(Collectors.toList()));
        assertSame(t, FuncUtil.getNoCodeFuncLib().getFunctionTypes());
        Matcher m = FuncUtil.HAS_DATE_FUNC_PATTERN.matcher("LEN(x) + YEAR(DATE(x)) + MONTH(y)");
        // The YEAR match must end at its first closing parenthesis, LEN(x) must not match, and a
        // third find must fail.
        assertTrue(m.find() && m.group().equals("YEAR(DATE(x)") && m.find() && m.group().equals("MONTH(y)") && !m.find());
    }
}
