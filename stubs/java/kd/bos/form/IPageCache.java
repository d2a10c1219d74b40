// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
