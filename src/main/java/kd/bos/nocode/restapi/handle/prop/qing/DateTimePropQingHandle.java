/*
 * Converts a date-time property's value, read from either a DynamicObject or a Row, into epoch
 * milliseconds after round-tripping it through the property's DateFormat, so only the fields that
 * format keeps survive. Null values are returned unchanged.
 */
package kd.bos.nocode.restapi.handle.prop.qing;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.nocode.restapi.handle.AbstractPropertyHandle;

/**
 * 日期时间属性处理器
 */

public class DateTimePropQingHandle extends AbstractPropertyHandle<DateTimeProp> {


    public DateTimePropQingHandle(DateTimeProp prop) {
        super(prop);
    }

    /**
     * 对日期类型的字段进行格式化
     *
     * @param source 源数据条目
     * @return Object
     */
    @Override
    public Object formatValue(DynamicObject source) {

        DateFormat dateFormat = prop.getDateFormat();
        Date value = source.getDate(propName);
        if (Objects.nonNull(value)) {
            // Formatting and then parsing drops anything the pattern omits: with a pattern such as
            // yyyy-MM-dd, 14:30 on a given day becomes midnight of that day in the format's time
            // zone.
            String format = dateFormat.format(value);
            try {
                return dateFormat.parse(format).getTime();
            } catch (ParseException e) {
                throw new KDException(new ErrorCode("", "日期解析错误"));
            }
        } else {
            return value;
        }
    }

    /**
     * 对日期类型的字段进行格式化
     *
     * @param  source 源数据条目
     * @return Object
     */
    @Override
    public Object formatValue(Row source) {
        DateFormat dateFormat = prop.getDateFormat();
        // Row columns are looked up by the full property path rather than by the bare propName
        // used for DynamicObject.
        Timestamp value = source.getTimestamp(getCurrFullPropName());
        if (Objects.nonNull(value)) {
            String format = dateFormat.format(value);
            try {
                return dateFormat.parse(format).getTime();
            } catch (ParseException e) {
                throw new KDException(new ErrorCode("", "日期解析错误"));

            }
        } else {
            return value;
        }
    }
}
