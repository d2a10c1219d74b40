// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.form.rule;

import java.util.Collections;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.form.IFormView;

/**
 * What the host hands a form rule: the view, its model, and the event that raised the rule.
 */
public class FormRuleExecuteContext {
    private final IFormView view;
    private final RaiseEventSource source;

    public FormRuleExecuteContext(IFormView view, RaiseEventSource source) {
        this.view = view;
        this.source = source;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IFormView getView() {
        return view;
    }

    public List<RaiseEventSource> getRaiseEventSources() {
        return Collections.singletonList(source);
    }

    public List<RowDataEntity> getDataEntities() {
        return source.getDataEntities();
    }
}
