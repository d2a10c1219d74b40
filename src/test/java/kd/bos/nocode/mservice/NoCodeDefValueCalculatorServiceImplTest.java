/*
 * Tests the default-value service: getValue for fixed values, formulas and query-form rules;
 * getQueryFormRecord, which copies fields of the first matching records into target fields; and
 * getFilterInfo and getFilters, which turn the same filter rows into a formula and into query
 * filters. setUp registers a source form with a reference and a multi-reference to customers, a
 * target form with plain, reference, multi-reference and reference-table fields, and a dated form,
 * then saves two customers, three source records and five dated ones that every test shares. The
 * helpers at the end write JSON with single quotes.
 */
package kd.bos.nocode.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.nocode.expression.NoCodeCalcExprParser;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

@SuppressWarnings({"unchecked", "rawtypes"})
class NoCodeDefValueCalculatorServiceImplTest {
    // Static, so setUp can add its properties and prop can look them up by key.
    private static final MainEntityType TGT = new MainEntityType("DVT_tgt");
    private static DynamicObject alice, bob, a, b, c;
    // d0 to d4, on days 10, 14, 15, 20 and 31 of one month.
    private static final DynamicObject[] DATED = new DynamicObject[5];
    private final NoCodeDefValueCalculatorService svc =
            (NoCodeDefValueCalculatorService) ServiceFactory.getService("NoCodeDefValueCalculatorService");
    // A fresh target record for each test instance, so values set in one test do not reach
    // another.
    private final FormDataModel model = new FormDataModel(BusinessDataServiceHelper.newDynamicObject("DVT_tgt"));

    @BeforeAll
    static void setUp() {
        MainEntityType src = new MainEntityType("DVT_src");
        src.addProperty(ref("cust", "DVT_cust"));
        src.addProperty(mul("custs", "DVT_cust"));
        for (String f : new String[]{"min", "price", "title", "note", "cname", "fromDate"}) {
            TGT.addProperty(new DynamicProperty(f));
        }
        TGT.addProperty(ref("cust", "DVT_cust"));
        TGT.addProperty(ref("src", "DVT_src"));
        TGT.addProperty(mul("srcs", "DVT_src"));
        TGT.addProperty(mul("other", "DVT_cust"));
        TGT.addProperty(new NoCodeRefBillTableProp("tbl", "srcs"));
        EntityMetadataCache.register(src);
        EntityMetadataCache.register(TGT);
        alice = save("DVT_cust", "cname", "Alice");
        bob = save("DVT_cust", "cname", "Bob");
        // apple has amount 5, customer Alice and Bob in custs; banana has 12.5 and Bob with no
        // custs; the cherry row has 20, Bob and empty custs, and a name with a line break that the
        // assertions expect back unchanged.
        a = save("DVT_src", "name", "apple", "amt", new BigDecimal("5"), "cust", alice, "custs", bob.getPkValue() + "");
        b = save("DVT_src", "name", "banana", "amt", new BigDecimal("12.5"), "cust", bob);
        c = save("DVT_src", "name", "red\ncherry", "amt", new BigDecimal("20"), "cust", bob, "custs", "");
        MainEntityType dated = new MainEntityType("DVT_dated");
        DateTimeProp since = new DateTimeProp();
        since.setName("since");
        dated.addProperty(since);
        EntityMetadataCache.register(dated);
        int[] days = {10, 14, 15, 20, 31};
        for (int i = 0; i < days.length; i++) {
            DATED[i] = save("DVT_dated", "name", "d" + i, "since", day(days[i]));
        }
    }

    @Test
    void getValueEvaluatesFormulaBeforeLabel() {
        // Each factory call makes a new service object.
        assertNotSame(svc, ServiceFactory.getService("NoCodeDefValueCalculatorService"));
        model.setValue("price", new BigDecimal("12.25"));
        // Text after @@ is dropped before evaluation: 12.25 × 2 gives 24.50, keeping two decimals.
        assertEquals(new BigDecimal("24.50"), svc.getValue(model, model.getDataEntity(), prop("title"), 0,
                q("{'valueType':1,'value':'price * 2@@label'}")));
        // 12.25 / 2 is 6.125, and ROUND to 2 places gives 6.13.
        assertEquals(new BigDecimal("6.13"), svc.getValue(model, model.getDataEntity(), prop("title"), 0,
                q("{'valueType':1,'value':'ROUND(price / 2, 2)'}")));
    }

    @Test
    void getValueKinds() {
        DynamicObject rec = model.getDataEntity();
        DynamicProperty t = prop("title");
        assertEquals("B", svc.getValue(model, rec, t, 0, q("{'valueType':0,'value':'B'}")));
        // Input that is no usable definition comes back unchanged: empty text, non-JSON, JSON
        // without valueType, an unknown valueType or a blank formula.
        for (String s : new String[]{"", "plain", "{'a':1}", "{'valueType':3}", "{'valueType':1,'value':' '}"}) {
            assertEquals(q(s), svc.getValue(model, rec, t, 0, q(s)));
        }
        assertNull(svc.getValue(model, rec, t, 0, null));
        // an entry row: qty from the row, price from the model
        model.setValue("price", 3);
        EntryType items = new EntryType("items");
        items.addProperty(new DynamicProperty("qty"));
        DynamicObject row = new DynamicObject(items);
        row.set("qty", 4);
        // 4 from the row times 3 from the model gives 12.
        assertEquals(12, svc.getValue(model, row, items.addProperty(new DynamicProperty("line")), 0,
                q("{'valueType':1,'value':'qty * price'}")));
    }

    @Test
    void getValueFromQueryFormRule() {
        // a rule for "subtitle" also holds "title", and comes first
        save("bos_nocode_rule", "formid", "DVT_tgt", "affectfldkeys", "subtitle", "ruletype", "1",
                "expression", expr(f("amt", "=", "'${model.min}'"), m("name", "subtitle"), "", ""));
        save("bos_nocode_rule", "formid", "DVT_tgt", "affectfldkeys", "title,cname", "ruletype", "1",
                "expression", expr(f("amt", "=", "'${model.min}'"), m("name", "title"), "", ""));
        // valueType 2 takes the value from the query-form rule whose affected keys list the
        // property.
        String def = q("{'valueType':2}");
        DynamicObject rec = model.getDataEntity();
        model.setValue("min", 20);
        // min 20 matches only the cherry row, whose name maps to title; had the subtitle rule been
        // taken, its mapping would fill only subtitle and this would be null.
        assertEquals("red\ncherry", svc.getValue(model, rec, prop("title"), 0, def));
        model.setValue("min", 7);
        // min 7 matches no amount, and note is in no rule's keys, so both give null.
        assertNull(svc.getValue(model, rec, prop("title"), 0, def));
        assertNull(svc.getValue(model, rec, prop("note"), 0, def));
    }

    @Test
    void getQueryFormRecordMapsFirstMatch() {
        // Amount above 4 matches all three rows; ascending by amount with top 1 leaves apple. Its
        // name fills title, its customer's key cust, the name of its custs customer Bob cname, its
        // own key src, and its customer's name Alice note.
        model.setValue("min", 4);
        String e = expr(f("amt", ">", "'${model.min}'"), m("name", "title", "cust", "cust", "custs.cname", "cname",
                "currentRecord", "src", "cust.cname", "note"), "{'number':'amt','isAsc':true}", ",'top':'1'");
        assertEquals(map("title", "apple", "cust", alice.getPkValue(), "cname", "Bob", "src", a.getPkValue(),
                "note", "Alice"), svc.getQueryFormRecord(e, null, model));
        // a date filter value stays a date: records on or after the 15th, by date descending
        model.setValue("fromDate", day(15));
        e = expr(f("since", ">=", "'${model.fromDate}'"), m("currentRecord", "tbl"),
                "{'number':'since','isAsc':false}", ",'top':'5'").replace("DVT_src", "DVT_dated");
        // Days 15, 20 and 31 pass, giving d4, d3 and d2 in that order; a reference-table target
        // gets their keys joined by commas, and top 5 is not reached.
        assertEquals(map("tbl", DATED[4].getPkValue() + "," + DATED[3].getPkValue() + "," + DATED[2].getPkValue()),
                svc.getQueryFormRecord(e, null, model));
    }

    @Test
    void modelPlaceholdersTakeChangedValue() {
        // With min 15 and customer Bob, amount below 15 leaves only banana.
        model.setValue("min", 15);
        model.getDataEntity().set("cust", bob);
        String e = expr(f("amt", "<", "'${model.min}'") + "," + f("cust", "=", "'${model.cust}'"),
                m("name", "title"), "", "");
        List ch = Collections.singletonList(new ChangeData(0, model.getDataEntity(), 15, 30));
        // Source min with no changes, or a change under another property, keeps the model's 15 and
        // so gives banana.
        assertEquals("banana", svc.getQueryFormRecord(e,
                new RaiseEventSource(prop("min"), Collections.emptyList()), model).get("title"));
        assertEquals("banana", svc.getQueryFormRecord(e,
                new RaiseEventSource(prop("price"), ch), model).get("title"));
        // Source min with the change uses 30, as 15 would give banana as above; at 30 the cherry
        // row, amount 20, passes and is the one expected.
        assertEquals("red\ncherry", svc.getQueryFormRecord(e,
                new RaiseEventSource(prop("min"), ch), model).get("title"));
    }

    @Test
    void currentRecordAndReferenceTargets() {
        // Amount 12.5 or more matches banana and cherry, top 2. A current-record source fills the
        // multi-reference and reference-table targets with both keys and the single reference src
        // with the first one; other, which refers to customers rather than the queried form, gets
        // no entry, and the cherry row's empty custs leaves cname unset.
        String e = expr(f("amt", ">=", "12.5"), m("currentRecord", "srcs", "currentRecord", "tbl",
                "currentRecord", "other", "currentRecord", "src", "name", "title", "name", "note",
                "custs.cname", "cname"), "", ",'top':'2'");
        String ids = c.getPkValue() + "," + b.getPkValue();
        assertEquals(map("srcs", ids, "tbl", ids, "src", c.getPkValue(), "title", "red\ncherry", "note", "red\ncherry"),
                svc.getQueryFormRecord(e, null, model));
        // the referenced records were deleted: the target stays unset
        save("DVT_tgt", "title", "gone", "other", "-7");
        e = expr(f("title", "=", "'gone'"), m("other.cname", "cname", "title", "title"), "", "");
        // The query now runs on the target form; other.cname finds no customer behind -7, so only
        // title is copied.
        assertEquals(map("title", "gone"), svc.getQueryFormRecord(e.replace("DVT_src", "DVT_tgt"), null, model));
    }

    @Test
    void getFilterInfoJoinsRowsIntoOneFormula() {
        List rows = JSON.parseArray(q("[" + f("t.amt", ">=", "5") + "," + f("name", "in", "'apple'", "'x'") + "]"));
        String formula = svc.getFilterInfo(rows);
        // Rows are joined with &&, the values of one in row with || inside parentheses, and text
        // values are quoted.
        assertEquals("t.amt >= 5 && (name == \"apple\" || name == \"x\")", formula);
        assertEquals(formula, svc.getFilterInfo(rows, "DVT_src"));
        Map<String, Object> vars = map("t.amt", new BigDecimal("5"), "name", "apple");
        // 5 >= 5 with name apple gives true; name y gives false.
        assertEquals(true, eval(formula, vars));
        vars.put("name", "y");
        assertEquals(false, eval(formula, vars));
        // A Date value works too: since on or after day 15 picks d2, d3 and d4.
        formula = svc.getFilterInfo(Collections.singletonList(map("fieldName", "since", "compareType", ">=",
                "value", day(15))), "DVT_dated");
        assertEquals("d2,d3,d4", pickedBy(formula, "DVT_dated"));
    }

    @Test
    void filtersAndFormulaAgreeOnEveryCompareType() {
        // Each row runs two ways, as query filters and as a formula evaluated on every record, and
        // both must pick the same names. in with no values picks nothing; like takes % for any run
        // and _ for one character, so b_n% picks only banana.
        String[] rows = {f("amt", "=", "12.5"), f("amt", "!=", "12.5"), f("amt", ">", "12.5"), f("amt", ">=", "12.5"),
                f("amt", "<", "12.5"), f("amt", "<=", "12.5"), f("amt", "in", "5", "20"), f("amt", "in"),
                f("name", "like", "'%e%'"), f("name", "like", "'b_n%'")};
        String[] expected = {"banana", "apple,red\ncherry", "red\ncherry", "banana,red\ncherry", "apple",
                "apple,banana", "apple,red\ncherry", "", "apple,red\ncherry", "banana"};
        for (int i = 0; i < rows.length; i++) {
            List rs = JSON.parseArray(q("[" + rows[i] + "]"));
            String formula = svc.getFilterInfo(rs, "DVT_src");
            List<String> byFilter = new ArrayList<>();
            for (DynamicObject d : BusinessDataServiceHelper.load("DVT_src", "name", svc.getFilters(rs, "DVT_src"))) {
                byFilter.add(d.getString("name"));
            }
            assertEquals(expected[i], String.join(",", byFilter), rows[i]);
            assertEquals(expected[i], pickedBy(formula, "DVT_src"), formula);
        }
    }

    /**
     * The names of the entity's records for which the formula is true, in store order.
     */
    private static String pickedBy(String formula, String entity) {
        List<String> names = new ArrayList<>();
        for (DynamicObject d : BusinessDataServiceHelper.load(entity, "name", null)) {
            // The record's data storage serves as the formula's variables, keyed by field name.
            if ((Boolean) eval(formula, d.getDataStorage())) {
                names.add(d.getString("name"));
            }
        }
        return String.join(",", names);
    }

    private static Object eval(String formula, Map<String, Object> vars) {
        return NoCodeCalcExprParser.getExpressionValue(new ExpressionParameter(formula, null), vars);
    }

    private static Date day(int day) {
        // GregorianCalendar counts months from zero, so 0 is the first month; only the day varies
        // between calls.
        return new GregorianCalendar(2024, 0, day).getTime();
    }

    private static DynamicProperty prop(String key) {
        return (DynamicProperty) TGT.getProperty(key);
    }

    private static NoCodeRefBillProp ref(String name, String form) {
        NoCodeRefBillProp p = new NoCodeRefBillProp();
        p.setName(name);
        p.setBillEntityId(form);
        return p;
    }

    private static NoCodeMulRefBillProp mul(String name, String form) {
        NoCodeMulRefBillProp p = new NoCodeMulRefBillProp();
        p.setName(name);
        p.setBillEntityId(form);
        return p;
    }

    // Arguments alternate key and value; an odd count runs past the end of the array.
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    // Values go straight into the data storage, so keys such as name and amt are saved though the
    // source form declares no property for them.
    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject(entity);
        d.getDataStorage().putAll(map(kv));
        SaveServiceHelper.save(new DynamicObject[]{d});
        return d;
    }

    // Swaps single quotes for double so JSON can be written without escapes; a value holding an
    // apostrophe would be changed too.
    private static String q(String s) {
        return s.replace('\'', '"');
    }

    // Values go in as raw JSON, so text must bring its own quotes: f(name, in, 'apple', 'x') gives
    // {'fieldName':'name','compareType':'in','value':[{'fieldValue':'apple'},{'fieldValue':'x'}]}.
    private static String f(String field, String cp, String... values) {
        List<String> vs = new ArrayList<>();
        for (String v : values) {
            vs.add("{'fieldValue':" + v + "}");
        }
        return "{'fieldName':'" + field + "','compareType':'" + cp + "','value':[" + String.join(",", vs) + "]}";
    }

    // Arguments are pairs of source field and target field, one result mapping each.
    private static String m(String... pairs) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            r.add("{'sourceField':'" + pairs[i] + "','targetField':'" + pairs[i + 1] + "'}");
        }
        return String.join(",", r);
    }

    // The query reads DVT_src, which some tests swap for another form with replace; top is
    // appended as raw text after sortInfos, so it is empty or starts with a comma, as in
    // ,'top':'1'.
    private static String expr(String filters, String result, String sorts, String top) {
        return q("{'value':{'relationFormId':'app,DVT_src','filterInfos':[" + filters + "],'result':[" + result
                + "],'sortInfos':[" + sorts + "]" + top + "}}");
    }
}
