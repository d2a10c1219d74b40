// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.id.ID;

/**
 * An open form: its model and page cache.
 */
public class FormView implements IFormView {
    private final IDataModel model;
    private final String pageId = Long.toString(ID.genLongId());
    private final Map<String, String> cache = new HashMap<>();

    public FormView(IDataModel model) {
        this.model = model;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }
        };
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void updateView(String key) {
        // nothing is rendered here: the model's record is what the view would show
    }
}
