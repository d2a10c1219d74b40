package kd.bos.nocode.ext.metadata.entity.field;

/**
 * A field's allowed count range (rows, attachments), as text.
 */
public class NoCodeDataRangeField {

    private String min;

    private String max;

    public NoCodeDataRangeField(String min, String max) {
        this.min = min;
        this.max = max;
    }

    public String getMin() {
        return min;
    }

    public String getMax() {
        return max;
    }
}
