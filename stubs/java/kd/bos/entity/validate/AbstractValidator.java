// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

/**
 * The host sets the records to check, calls validate and reads the messages.
 */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private final List<String> messages = new ArrayList<>();

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public abstract void validate();

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(message);
    }

    public ErrorLevel getErrorLevl() {
        return ErrorLevel.Error;
    }

    public List<String> getMessages() {
        return messages;
    }
}
