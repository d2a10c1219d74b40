// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.entity.function;

public class FunctionGroup {
    private final String id;
    private final int seq;

    public FunctionGroup(String id, int seq) {
        this.id = id;
        this.seq = seq;
    }

    public String getId() {
        return id;
    }

    public int getSeq() {
        return seq;
    }
}
