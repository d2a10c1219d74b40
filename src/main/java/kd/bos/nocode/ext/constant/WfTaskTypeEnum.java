package kd.bos.nocode.ext.constant;

/**
 * The task lists of the process center; the name picks dynamic_form/process_center_&lt;name&gt;.json.
 */
public enum WfTaskTypeEnum {
    toHandle,
    handled,
    applied
}
