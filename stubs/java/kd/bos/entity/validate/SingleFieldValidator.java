// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.entity.validate;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class SingleFieldValidator extends AbstractValidator {
    protected IDataEntityProperty vProperty;
    protected String fieldName;
    protected String fieldKey;
}
