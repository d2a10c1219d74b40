// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.entity.rule;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;

/**
 * What raised a form rule: the field and the records (changes) concerned.
 */
public class RaiseEventSource {
    private final IDataEntityProperty property;
    private final List<RowDataEntity> dataEntities;

    public RaiseEventSource(IDataEntityProperty property, List<RowDataEntity> dataEntities) {
        this.property = property;
        this.dataEntities = dataEntities;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public List<RowDataEntity> getDataEntities() {
        return dataEntities;
    }
}
