/*
 * Declares the workflow service operations. Seven of its methods share one shape: they take a list
 * of data maps and a list of envInfo maps, and they return one result map.
 */
package kd.bos.nocode.wf;

import java.util.List;
import java.util.Map;

public interface NoCodeWfService {

    Map<String, Object> queryByRela(List<Map<String, Object>> data, List<Map<String, Object>> envInfo);

    Map<String, Object> queryByFilter(List<Map<String, Object>> data, List<Map<String, Object>> envInfo);

    Map<String, Object> queryByApi(List<Map<String, Object>> data, List<Map<String, Object>> envInfo);

    Map<String, Object> calc(List<Map<String, Object>> data, List<Map<String, Object>> envInfo);

    Map<String, Object> updateBill(List<Map<String, Object>> data, List<Map<String, Object>> envInfo);

    Map<String, Object> newBill(List<Map<String, Object>> data, List<Map<String, Object>> envInfo);

    /**
     * Takes a single map, unlike the list-based methods, and returns a list of maps.
     */
    List<Map<String, Object>> queryStartNodeFormData(Map<String, Object> data);

    Map<String, Object> invokeApi(List<Map<String, Object>> data, List<Map<String, Object>> envInfo);

    /**
     * Matches records by both the entity number and the business key, and returns nothing.
     */
    void deleteWfInfoByEntityNumberAndBusinessKey(String entityNumber, String businessKey);

}
