// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.metadata.devportal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An application's design metadata: the app record and its units (pages, menus).
 */
public class AppMetadata {
    private final DynamicObject app;
    private final List<DynamicObject> units;

    public AppMetadata(DynamicObject app, List<DynamicObject> units) {
        this.app = app;
        this.units = units;
    }

    public String getId() {
        return app.getString("id");
    }

    public List<DynamicObject> getUnits() {
        return units;
    }
}
