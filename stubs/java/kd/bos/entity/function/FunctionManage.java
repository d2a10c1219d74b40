// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.entity.function;

/**
 * The function library a formula may call.
 */
public class FunctionManage {
    private final FunctionTypes functionTypes;

    private FunctionManage(FunctionTypes functionTypes) {
        this.functionTypes = functionTypes;
    }

    public static FunctionManage get(FunctionTypes functionTypes) {
        return new FunctionManage(functionTypes);
    }

    public FunctionTypes getFunctionTypes() {
        return functionTypes;
    }
}
