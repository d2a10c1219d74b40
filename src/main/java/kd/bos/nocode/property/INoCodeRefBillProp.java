package kd.bos.nocode.property;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A no-code field that references records of another form (its bill entity).
 */
public interface INoCodeRefBillProp {

    String getBillEntityId();

    /**
     * The referenced records of the comma-separated keys.
     */
    default DynamicObject[] loadRefBillObjects(String pks, String fields) {
        QFilter filter = new QFilter("id", "in", Arrays.asList(pks.split(",")));
        return BusinessDataServiceHelper.load(getBillEntityId(), "id," + fields, filter.toArray());
    }
}
