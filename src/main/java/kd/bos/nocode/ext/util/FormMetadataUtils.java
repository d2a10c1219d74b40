package kd.bos.nocode.ext.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 表单元数据操作
 */
public class FormMetadataUtils {

    private FormMetadataUtils() {
    }

    /**
     * Removes the form's page from the app: its metadata unit in the app and its form and entity metadata.
     */
    public static void deletePage(String entityNumber, String appId) {
        QFilter number = new QFilter("number", "=", entityNumber);
        DeleteServiceHelper.delete("bos_devp_metadataunit", new QFilter[]{number, new QFilter("bizapp", "=", appId)});
        DeleteServiceHelper.delete("bos_formmeta", number.toArray());
        DeleteServiceHelper.delete("bos_entitymeta", number.toArray());
    }
}
