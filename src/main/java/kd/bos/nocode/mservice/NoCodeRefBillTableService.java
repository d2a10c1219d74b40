/*
 * Declares two hooks that take content maps; both default to returning null, so an implementation
 * overrides only the hooks it needs.
 */
package kd.bos.nocode.mservice;

import java.util.Map;

public interface NoCodeRefBillTableService {
    default Map<String, Object> generateRefBill(Map<String,Object> content, Map<String,Object> oldContent){
        return null;
    }

    default Map<String, Object> saveRefTableMetas(Map<String,Object> content, Map<String,Object> result){
        return null;
    }
}
