// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A field that references a record of another form (its bill entity); the host loads the record when a key is set.
 */
public class RefBillProp extends BasedataProp {
    private String billEntityId;

    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }

    @Override
    public void setValue(DynamicObject dataEntity, Object value) {
        if (value != null && !(value instanceof DynamicObject) && !value.toString().isEmpty()) {
            value = BusinessDataServiceHelper.loadSingle(value, billEntityId);
        }
        super.setValue(dataEntity, value);
    }
}
