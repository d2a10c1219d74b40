/*
 * Carries an approval's error message, which stays null until set.
 */
package kd.bos.nocode.restapi.api.model;

public class ApprovalRecord {

    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
