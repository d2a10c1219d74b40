// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.entity.property;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {
    private String formatString = "yyyy-MM-dd HH:mm:ss";

    public void setFormatString(String formatString) {
        this.formatString = formatString;
    }

    public DateFormat getDateFormat() {
        return new SimpleDateFormat(formatString);
    }
}
