// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US
}
