package kd.bos.nocode.ext.property;

import kd.bos.entity.property.RefBillProp;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * 关联表单（单选）: the value is the referenced record, "<key>_id" its key.
 */
public class NoCodeRefBillProp extends RefBillProp implements INoCodeRefBillProp {
}
