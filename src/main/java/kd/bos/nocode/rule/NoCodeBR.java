package kd.bos.nocode.rule;

/**
 * A no-code form rule as the platform hands it over: the fields it depends on, the field it sets, and its
 * precondition (for a query-form rule, the query-form configuration).
 */
public class NoCodeBR {

    private String depFldKeys;

    private String affectFldKeys;

    private String preCondition;

    public NoCodeBR(String depFldKeys, String affectFldKeys, String preCondition) {
        this.depFldKeys = depFldKeys;
        this.affectFldKeys = affectFldKeys;
        this.preCondition = preCondition;
    }

    public String getDepFldKeys() {
        return depFldKeys;
    }

    public String getAffectFldKeys() {
        return affectFldKeys;
    }

    public String getPreCondition() {
        return preCondition;
    }
}
