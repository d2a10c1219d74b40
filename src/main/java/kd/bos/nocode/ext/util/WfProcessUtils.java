/*
 * Helpers for the no-code workflow module. They turn a process's end type or status into a
 * two-entry map of handleState and handleStateDesc, for list views and for approval views. They
 * also read a bill's workflow lock status, classify nodes by id or auth settings, and load
 * task-list configuration JSON from the classpath. They clean up temporary forms when a
 * process-end event arrives: handleProcessEndEvent checks the licence, reads the instance id from
 * the event, then calls deleteTempFormByProcInstId.
 */
package kd.bos.nocode.ext.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.CommonConstants;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.constant.WfTaskHandleResultEnum;
import kd.bos.nocode.ext.constant.WfProcessStatusEnum;
import kd.bos.nocode.ext.constant.WfTaskTypeEnum;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeCalculate;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeGateway;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeJudge;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNewBill;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUpdateBill;
import kd.bos.nocode.restapi.api.model.ApprovalRecord;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public abstract class WfProcessUtils {

    /**
     * Filled once by the static block with five node classes; it is public, mutable and shared by
     * all callers.
     */
    public static final Set<Class<?>> terminate = new HashSet<>();
    /**
     * Message key that marks an exception end caused by a node with no outgoing sequence; both
     * status methods report that case as finished instead of as an exception.
     */
    public static final String BOS_WF_RUNTIME_NO_OUTGOING_SEQUENCE_ERROR = "bos.wf.runtime.noOutgoingSequenceError";
    private final static String HANDLE_STATE = "handleState";
    private final static String HANDLE_STATE_DESC = "handleStateDesc";

    private final static Log logger = LogFactory.getLog(WfProcessUtils.class);

    static {
        terminate.add(NoCodeWfNodeCalculate.class);
        terminate.add(NoCodeWfNodeUpdateBill.class);
        terminate.add(NoCodeWfNodeNewBill.class);
        terminate.add(NoCodeWfNodeJudge.class);
        terminate.add(NoCodeWfNodeGateway.class);
    }
    /**
     * While running, handleState is the activity id and the description reads "进行中：" plus the
     * activity name, e.g. "进行中：Review". Once ended, both values come from the matched result enum;
     * an endType matching none of the four ids keeps the running enum.
     */
    public static Map<String, Object> getProcessStatusForList(String endType, String activityId, String activityName,
                                                               boolean isRunning, String errorMessage) {
        Map<String, Object> resultMap = new HashMap<>(2);
        String handleState = activityId;
        String handleStateDesc = "进行中：" + activityName;
        if (!isRunning) {
            WfTaskHandleResultEnum taskHandleResultEnum = WfTaskHandleResultEnum.running;
            if (Objects.equals(endType, WfProcessStatusEnum.NORMAL.getId())) {
                taskHandleResultEnum = WfTaskHandleResultEnum.done;
            } else if (Objects.equals(endType, WfProcessStatusEnum.SUBMIT_WITHDRAW.getId())) {
                taskHandleResultEnum = WfTaskHandleResultEnum.withdraw;
            } else if (Objects.equals(endType, WfProcessStatusEnum.AUDIT_ABORT.getId())) {
                taskHandleResultEnum = WfTaskHandleResultEnum.terminate;
            } else if (Objects.equals(endType, WfProcessStatusEnum.EXCEPTION_TERMINATE.getId())) {
                // A no-outgoing-sequence error counts as a normal finish (done), any other
                // exception end as exception_terminate.
                if (StringUtils.isNotEmpty(errorMessage) && errorMessage.contains(BOS_WF_RUNTIME_NO_OUTGOING_SEQUENCE_ERROR)) {
                    taskHandleResultEnum = WfTaskHandleResultEnum.done;
                } else {
                    taskHandleResultEnum = WfTaskHandleResultEnum.exception_terminate;
                }
            }
            handleState = taskHandleResultEnum.toString();
            handleStateDesc = taskHandleResultEnum.getDesc();
        }
        resultMap.put(HANDLE_STATE, handleState);
        resultMap.put(HANDLE_STATE_DESC, handleStateDesc);
        return resultMap;
    }


    /**
     * Unlike the list variant, a normal end maps to end rather than done, and handleState is
     * always an enum name, never an activity id. endNode is read only for EXCEPTION_TERMINATE.
     */
    public static Map<String, Object> getProcessStatusForApproval(WfProcessStatusEnum processStatus, boolean isRunning,
                                                                  ApprovalRecord endNode) {
        Map<String, Object> resultMap = new HashMap<>(2);
        WfTaskHandleResultEnum taskHandleResultEnum = WfTaskHandleResultEnum.running;
        if (!isRunning) {
            switch (processStatus) {
                case NORMAL:
                    taskHandleResultEnum = WfTaskHandleResultEnum.end;
                    break;
                case AUDIT_ABORT:
                    taskHandleResultEnum = WfTaskHandleResultEnum.terminate;
                    break;
                case SUBMIT_WITHDRAW:
                    taskHandleResultEnum = WfTaskHandleResultEnum.withdraw;
                    break;
                case EXCEPTION_TERMINATE:
                    String errorMessage = endNode.getErrorMessage();
                    if (StringUtils.isNotEmpty(errorMessage) && errorMessage.contains(BOS_WF_RUNTIME_NO_OUTGOING_SEQUENCE_ERROR)) {
                        taskHandleResultEnum = WfTaskHandleResultEnum.end;
                    } else {
                        taskHandleResultEnum = WfTaskHandleResultEnum.exception_terminate;
                    }
                    break;
                default:
                    break;
            }
        }
        resultMap.put(HANDLE_STATE, taskHandleResultEnum.toString());
        resultMap.put(HANDLE_STATE_DESC, taskHandleResultEnum.getDesc());
        return resultMap;
    }

    @NotNull
    public static String getToHandleTaskTypeDesc(String category) {
        // Comparison ignores case; any other category, including null, yields "录入任务" (entry task).
        return "AuditTask".equalsIgnoreCase(category) ? "审批任务" : "录入任务";
    }

    /**
     * Falls back to UNLOCK when formId is blank, pkId is null or no record is found. Otherwise the
     * stored lock-status code is mapped through getByCode.
     */
    public static WfConsts.WfLockStatusEnum getWfLockStatus(String formId, Object pkId) {
        if (StringUtils.isBlank(formId) || pkId == null) {
            return WfConsts.WfLockStatusEnum.UNLOCK;
        }

        DynamicObject currentObj = BusinessDataServiceHelper.loadSingle(pkId, formId);
        if (currentObj != null) {
            String lockStatus = currentObj.getString(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY);
            return WfConsts.WfLockStatusEnum.getByCode(lockStatus);
        } else {
            return WfConsts.WfLockStatusEnum.UNLOCK;
        }
    }

    public static boolean isUserInputNode(String nodeId) {
        // Substring match, so the marker may sit anywhere in the id.
        return nodeId.contains("NoCodeUserTask");
    }

    public static String removeVarSuffix(String var) {
        if(StringUtils.isNotEmpty(var)){
            return var.split("@@")[0];
        }
        return var;
    }

    /**
     * Wraps the single parsed configuration in a one-element list.
     */
    public static List<Map<String, Object>> getTaskListConfig(WfTaskTypeEnum wfTaskType) {
        List<Map<String, Object>> rows = new ArrayList<>(1);
        Map<String, Object> taskListConfig = parseTaskConfigList(wfTaskType);
        rows.add(taskListConfig);
        return rows;
    }

    private static Map<String, Object> parseTaskConfigList(WfTaskTypeEnum wfTaskType) {
        // Resource name is built from the enum's toString, giving
        // dynamic_form/process_center_<type>.json. Try-with-resources closes the stream on every
        // path.
        try (InputStream is = WfProcessUtils.class.getClassLoader()
                .getResourceAsStream(String.format("dynamic_form/process_center_%s.json", wfTaskType.toString()))) {
            if (Objects.nonNull(is)) {
                return SerializationUtils.fromJsonString(IOUtils.toString(is, StandardCharsets.UTF_8), Map.class);
            }
            // A missing resource is reported as a RestApiException instead of returning null.
            throw new RestApiException("未获取到列表配置");
        } catch (IOException e){
            // Read failures are wrapped so callers see only RestApiException.
            throw new RestApiException("获取列表配置异常", e);
        }
    }

    /**
     * Wraps the raw body text as the only value of a new mutable map.
     */
    public static Map<String, Object> buildErrorBodyMap(String bodyStr) {
        Map<String, Object> bodyMap = Maps.newHashMap();
        bodyMap.put("", bodyStr);
        return bodyMap;
    }

    public static boolean isOAuth2Node(NoCodeWfNodeApiInvoke node) {
        // Both checks require api mode "auth". Calling equals on the literal means a null mode
        // simply returns false.
        return "auth".equals(node.getApiMode()) && "oauth2".equals(node.getAuthMode());
    }

    public static boolean isBasicAuthNode(NoCodeWfNodeApiInvoke node) {
        return "auth".equals(node.getApiMode()) && "basicAuth".equals(node.getAuthMode());
    }

    /**
     * A null id does nothing. Otherwise each temp-form row for the instance supplies an entity
     * number whose page is deleted under its own app id.
     */
    public static void deleteTempFormByProcInstId(Long procInstId){
        if(Objects.nonNull(procInstId)){
            QFilter filter = new QFilter("procInstId","=",procInstId);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_nocode_tmpform", "entityNumber", filter.toArray());
            Arrays.stream(dynamicObjects).map(e -> e.getString("entityNumber"))
                            .forEach(entityNumber -> FormMetadataUtils
                                    .deletePage(entityNumber,FormMetaUtil.getAppIdByFormNumber(entityNumber)));

            // Rows are deleted only after the pages. Once deleted, the same filter could no longer
            // find the entity numbers to clean up.
            DeleteServiceHelper
                    .delete("bos_nocode_tmpform", filter.toArray());
        }
    }

    /**
     * Any exception, including parsing or casting failures, is logged at info and swallowed, so
     * the event caller never sees an error.
     */
    public static void handleProcessEndEvent(KDBizEvent evt){
        try {
            long currUserId = RequestContext.get().getCurrUserId();
            //判断当前用户所在的用户组和是否在NoCode中
            LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(currUserId, CommonConstants.LICENSE_NOCODE_GROUP_ID);
            // Users outside the no-code licence group leave before the event is parsed, so their
            // temporary forms are not removed here.
            if(!licenseCheckResult.getHasLicense()){
                logger.info("There is no NoCode License Group, userId = {}.", currUserId);
                return;
            }
            String source = evt.getSource();
            // The event source is a JSON array whose first element is itself a JSON object text
            // carrying processInstanceId.
            JSONArray jsons = JSON.parseArray(source);
            Map<String,Object> paramMap = (Map<String,Object>)JSON.parse(jsons.getString(0));
            Long procInstId = (Long)paramMap.get("processInstanceId");
            deleteTempFormByProcInstId(procInstId);
        }catch (Exception e){
            logger.info("handleProcessEndEvent Error: {}", e.getMessage(), e);
        }
    }
}
