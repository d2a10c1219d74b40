/*
 * For each data entity, counts the rows of the attachment collection named fieldKey. It adds a
 * localized error naming fieldName when the count falls below the field's minimum or above its
 * maximum.
 */
package kd.bos.nocode.ext.operation.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;

/**
 * 附件数量校验: the attachment count must lie within the field's data range.
 */
public class MinMaxCountValidator extends AbstractValidator {

    private NoCodeAttachmentProp attachmentProp;

    private String fieldKey;

    private String fieldName;

    public MinMaxCountValidator(NoCodeAttachmentProp attachmentProp, String fieldKey, String fieldName) {
        this.attachmentProp = attachmentProp;
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
    }

    @Override
    public void validate() {
        // The bounds are parsed from text on each run; text that is not a whole number throws
        // NumberFormatException and stops validation of every entity.
        int min = Integer.parseInt(attachmentProp.getDataRange().getMin());
        int max = Integer.parseInt(attachmentProp.getDataRange().getMax());
        for (ExtendedDataEntity extDataEntity : dataEntities) {
            int count = extDataEntity.getDataEntity().getDynamicObjectCollection(fieldKey).size();
            // Both bounds are inclusive: for a range of 1 to 3, a count of 0 gets the "at least 1"
            // message and 4 gets the "at most 3" message. The else-if gives each entity at most
            // one message.
            if (count < min) {
                addMessage(extDataEntity, String.format(ResManager.loadKDString("“%s”至少要上传%s个附件",
                        "MinMaxCountValidator_0", "bos-nocode-ext", new Object[0]), fieldName, min), getErrorLevl());
            } else if (count > max) {
                addMessage(extDataEntity, String.format(ResManager.loadKDString("“%s”最多只能上传%s个附件",
                        "MinMaxCountValidator_1", "bos-nocode-ext", new Object[0]), fieldName, max), getErrorLevl());
            }
        }
    }
}
