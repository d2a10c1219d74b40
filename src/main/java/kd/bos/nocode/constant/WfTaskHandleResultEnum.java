/*
 * Outcomes of handling a workflow task, each with a display text returned by getDesc.
 */
package kd.bos.nocode.constant;

public enum WfTaskHandleResultEnum {
    running("进行中"),
    done("已完成"),
    withdraw("已撤回"),
    terminate("已终止"),
    exception_terminate("异常终止"),
    end("结束");

    private final String desc;

    WfTaskHandleResultEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
