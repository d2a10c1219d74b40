// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.servicehelper.devportal;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.devportal.AppMetadata;

public class AppMetaServiceHelper {
    /**
     * The first record is the app, the others its units.
     */
    public static AppMetadata convertDynamicObjectsToAppMetadata(DynamicObject[] objects) {
        return new AppMetadata(objects[0], Arrays.asList(objects).subList(1, objects.length));
    }
}
