// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.entity.formula;

import kd.bos.entity.datamodel.IDataModel;

/**
 * The model a formula reads, named by the entity whose rows it runs on.
 */
public class RowDataModel {
    private final String entityName;
    private final IDataModel model;

    public RowDataModel(String entityName, IDataModel model) {
        this.entityName = entityName;
        this.model = model;
    }

    public String getEntityName() {
        return entityName;
    }

    public IDataModel getModel() {
        return model;
    }
}
