// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.dataentity.metadata;

/**
 * Tells whether a field's value counts as empty.
 */
public interface IValueComparator {
    boolean isEmpty(Object value);
}
