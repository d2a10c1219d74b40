/*
 * Builds, once per JVM, a merged set of formula function groups and types for the no-code editor.
 * It combines the platform's FunctionTypes with those loaded from a classpath XML, keeps only
 * math, string and date-time groups, and sorts both lists by seq. The result is cached in a static
 * field behind a synchronized getter and wrapped in a FunctionManage on request. A separate regex,
 * built from a fixed set of date-time function names, finds calls to those functions in formula
 * text.
 */
package kd.bos.nocode.utils;

import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;

public class FuncUtil {
    /**
     * Lazily built result shared by all callers; it is guarded by the synchronized getter and
     * never rebuilt once set.
     */
    private static FunctionTypes allBillFunctionTypes = null;
    private static final String NOCODE_FUNC_XML_FILE = "/NoCodeFuncTypes_nocode.xml";

    public static synchronized FunctionTypes getNoCodeFunctionType() {
        if (allBillFunctionTypes == null) {
            FunctionTypes functionTypes = FunctionTypes.get();
            // Elements are added to a new FunctionTypes, so the filtering below works on its lists
            // rather than on those of FunctionTypes.get().
            allBillFunctionTypes = new FunctionTypes();
            allBillFunctionTypes.getFunctionGroups().addAll(functionTypes.getFunctionGroups());
            allBillFunctionTypes.getFunctionTypes().addAll(functionTypes.getFunctionTypes());
            FunctionTypes nocodeFunc = loadNoCodeFunctionFromXml();
            // A null result is skipped, leaving only the platform functions.
            if (nocodeFunc != null) {
                allBillFunctionTypes.getFunctionGroups().addAll(nocodeFunc.getFunctionGroups());
                allBillFunctionTypes.getFunctionTypes().addAll(nocodeFunc.getFunctionTypes());
            }

            // 只保留数学、字符串、日期类函数
            allBillFunctionTypes.getFunctionGroups().removeIf((f) -> {
                String funcTypes = "Math,ncp-math,String,DateTime";
                // Keeps a group when its id appears in the comma-separated list, such as Math or
                // ncp-math; other groups are removed.
                return funcTypes.indexOf(f.getId()) == -1;
            });
            allBillFunctionTypes.getFunctionGroups().sort(Comparator.comparingInt(FunctionGroup::getSeq));
            allBillFunctionTypes.getFunctionTypes().removeIf((f) -> {
                String funcTypes = "Math,ncp-math,String,DateTime";
                // Functions are filtered by group id against the same list, so no function remains
                // whose group was dropped.
                return funcTypes.indexOf(f.getGroupId()) == -1;
            });
            allBillFunctionTypes.getFunctionTypes().removeIf((f) -> {
                // Drops functions that have a settings form, except those in the DateTime group,
                // which keep theirs.
                return StringUtils.isNotBlank(f.getSettingFormId()) && !"DateTime".equals(f.getGroupId());
            });
            allBillFunctionTypes.getFunctionTypes().sort(Comparator.comparingInt(FunctionType::getSeq));
        }

        return allBillFunctionTypes;
    }

    public static FunctionManage getNoCodeFuncLib() {
        return FunctionManage.get(getNoCodeFunctionType());
    }

    private static FunctionTypes loadNoCodeFunctionFromXml() {
        URL url = FunctionTypes.class.getResource(NOCODE_FUNC_XML_FILE);
        // The leading slash makes getResource resolve the path from the classpath root instead of
        // the FunctionTypes package.
        return FunctionTypes.get(url, false);
    }

    /**
     * Date-time function names that also serve as the regex alternatives below; HashSet iteration
     * order sets their order in the pattern.
     */
    public static final Set<String> DATETIME_FUNCTIONS = new HashSet<>(Arrays.asList(
            "TO_DATE",
            "DATE",
            "YEAR",
            "MONTH",
            "WEEK",
            "DAY",
            "QUARTER",
            "DATEDIF",
            "DATEADD",
            "TO_CHAR"));

    public static final String HAS_DATE_FUNC_OR_STR = "("
            + String.join("|", DATETIME_FUNCTIONS)
            + ")";

    /**
     * Matches a listed name, then "(", then the shortest run up to the next ")"; for example, in
     * "YEAR(x)+1" it matches "YEAR(x)".
     */
    public static final String HAS_DATE_FUNC_PATTERN_STR = HAS_DATE_FUNC_OR_STR
            + "\\(.*?\\)"; //找出所有日期函数调用的模式

    /**
     * Compiled once and shared, since a compiled Pattern can be used from many threads.
     */
    public static final Pattern HAS_DATE_FUNC_PATTERN = Pattern.compile(HAS_DATE_FUNC_PATTERN_STR);


}
