// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    void updateView(String key);
}
