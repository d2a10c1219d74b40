/*
 * Holds the API mode and the authentication mode of an API-call workflow node, as plain text.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

public class NoCodeWfNodeApiInvoke {

    private String apiMode;

    private String authMode;

    public String getApiMode() {
        return apiMode;
    }

    public void setApiMode(String apiMode) {
        this.apiMode = apiMode;
    }

    public String getAuthMode() {
        return authMode;
    }

    public void setAuthMode(String authMode) {
        this.authMode = authMode;
    }
}
