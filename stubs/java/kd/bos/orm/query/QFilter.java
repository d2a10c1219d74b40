// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.orm.query;

/**
 * One condition on a field: =, !=, >, >=, <, <=, in (a collection or array) or like (% and _ wildcards).
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * The field's text holds the given text.
     */
    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", "%" + value + "%");
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
