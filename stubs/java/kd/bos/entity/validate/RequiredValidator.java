// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.entity.validate;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;

public class RequiredValidator extends AbstractValidator {
    private final DynamicProperty property;

    public RequiredValidator(DynamicProperty property) {
        this.property = property;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (property.getValueComparator().isEmpty(dataEntity.getDataEntity().get(property.getName()))) {
                addMessage(dataEntity, property.getDisplayName() + " 必须录入", getErrorLevl());
            }
        }
    }
}
