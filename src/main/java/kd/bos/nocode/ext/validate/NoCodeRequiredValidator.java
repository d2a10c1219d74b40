/*
 * For each data entity, reads the value of compareProp by its name. It adds a localized "cannot be
 * empty" error naming fieldName when valueComparator judges that value empty.
 */
package kd.bos.nocode.ext.validate;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IValueComparator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 无代码字段必填校验
 */
public class NoCodeRequiredValidator extends AbstractValidator {

    private IDataEntityProperty compareProp;

    private String fieldKey;

    private String fieldName;

    private IValueComparator valueComparator;

    public NoCodeRequiredValidator(IDataEntityProperty compareProp, String fieldKey, String fieldName,
                                   IValueComparator valueComparator) {
        this.compareProp = compareProp;
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
        this.valueComparator = valueComparator;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extDataEntity : dataEntities) {
            // The value is read under compareProp's name, and whether it counts as empty is left
            // entirely to the comparator.
            if (valueComparator.isEmpty(extDataEntity.getDataEntity().get(compareProp.getName()))) {
                addMessage(extDataEntity, String.format(ResManager.loadKDString("“%s”不能为空!", "RequiredValidator_2",
                        "bos-entity-metadata", new Object[0]), fieldName), getErrorLevl());
            }
        }
    }
}
