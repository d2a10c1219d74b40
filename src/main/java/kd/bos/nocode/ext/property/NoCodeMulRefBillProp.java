package kd.bos.nocode.ext.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * 关联表单（多选）: the value is the comma-separated keys of the referenced records.
 */
public class NoCodeMulRefBillProp extends DynamicProperty implements INoCodeRefBillProp {

    private String billEntityId;

    @Override
    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }
}
