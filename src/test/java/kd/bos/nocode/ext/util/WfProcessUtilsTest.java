/*
 * Exercises the static workflow helpers against saved records: removing a finished process's
 * temporary forms, the state and description shown in lists and approval records, lock status
 * lookup, task type text, node and auth-mode checks, variable suffix removal, the error body and
 * task list configs. The private helpers save a record with two fields, count records by one field
 * value, and print a status map as handleState/handleStateDesc.
 */
package kd.bos.nocode.ext.util;

import static kd.bos.nocode.constant.WfConsts.WfLockStatusEnum.*;
import static kd.bos.nocode.ext.constant.WfProcessStatusEnum.*;
import static kd.bos.nocode.ext.util.WfProcessUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.ext.constant.WfProcessStatusEnum;
import kd.bos.nocode.ext.constant.WfTaskTypeEnum;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.restapi.api.model.ApprovalRecord;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class WfProcessUtilsTest {
    private static final String TMP = "bos_nocode_tmpform";
    private static final String NO_OUT = "bos.wf.runtime.noOutgoingSequenceError";

    private static Object save(String entity, String k1, Object v1, String k2, Object v2) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set(k1, v1);
        o.set(k2, v2);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o.getPkValue();
    }

    private static int count(String entity, String field, String value) {
        return BusinessDataServiceHelper.load(entity, "", new QFilter(field, "=", value).toArray()).length;
    }

    private static String st(Map<String, Object> m) {
        return m.get("handleState") + "/" + m.get("handleStateDesc");
    }

    /**
     * Fixed node state a and description b with the flag off, so the end type and message alone
     * decide the result.
     */
    private static String list(String endType, String msg) {
        return st(getProcessStatusForList(endType, "a", "b", false, msg));
    }

    private static String appr(WfProcessStatusEnum s, String msg) {
        ApprovalRecord r = new ApprovalRecord();
        r.setErrorMessage(msg);
        return st(getProcessStatusForApproval(s, false, r));
    }

    @Test
    void deleteTempForms() {
        // Two temporary forms of different process instances, plus form metadata and a metadata
        // unit for wf1, so deletion can be shown to touch only p's records.
        long p = 7001000000000L;
        save(TMP, "procInstId", p, "entityNumber", "wf1");
        save(TMP, "procInstId", 7002L, "entityNumber", "wf2");
        save("bos_formmeta", "number", "wf1", "bizappid", "app");
        save("bos_devp_metadataunit", "number", "wf1", "bizapp", "app");
        // the licence stand-in refuses, so nothing is deleted
        handleProcessEndEvent(new KDBizEvent("[\"{'processInstanceId':" + p + "}\"]"));
        assertEquals(1, count(TMP, "entityNumber", "wf1"));
        // Direct deletion removes p's temporary form and the metadata records sharing its entity
        // number, and leaves wf2 in place.
        deleteTempFormByProcInstId(p);
        assertEquals(0, count(TMP, "entityNumber", "wf1"));
        assertEquals(1, count(TMP, "entityNumber", "wf2"));
        assertEquals(0, count("bos_formmeta", "number", "wf1") + count("bos_devp_metadataunit", "number", "wf1"));
    }

    @Test
    void processStatus() {
        // With the flag on, the state is the given node state a and the description is b behind a
        // running prefix.
        assertEquals("a/进行中：b", st(getProcessStatusForList("normal", "a", "b", true, null)));
        // In order: normal gives done, submitWithdraw withdraw, auditAbort terminate,
        // exceptionTerminate with the no-outgoing-sequence error done, with any other error
        // exception_terminate, and an unknown type running.
        assertEquals("done/已完成,withdraw/已撤回,terminate/已终止,done/已完成,exception_terminate/异常终止,running/进行中",
                String.join(",", list("normal", null), list("submitWithdraw", null), list("auditAbort", null),
                        list("exceptionTerminate", NO_OUT), list("exceptionTerminate", "err"), list("x", null)));
        assertEquals("running/进行中", st(getProcessStatusForApproval(null, true, null)));
        // Approval statuses map the same way except that a normal end reads end; the
        // no-outgoing-sequence error again counts as a normal end.
        assertEquals("end/结束,terminate/已终止,withdraw/已撤回,end/结束,exception_terminate/异常终止",
                String.join(",", appr(NORMAL, null), appr(AUDIT_ABORT, null), appr(SUBMIT_WITHDRAW, null),
                        appr(EXCEPTION_TERMINATE, NO_OUT), appr(EXCEPTION_TERMINATE, null)));
    }

    @Test
    void helpers() {
        // lockstatus 1 reads as LOCK; an unknown key or a blank entity name reads as UNLOCK.
        Object pk = save("wfu", "lockstatus", "1", "x", null);
        assertEquals(LOCK, getWfLockStatus("wfu", pk));
        assertEquals(UNLOCK, getWfLockStatus("wfu", 1L));
        assertEquals(UNLOCK, getWfLockStatus(" ", pk));
        assertEquals("审批任务", getToHandleTaskTypeDesc("audittask"));
        assertEquals("录入任务", getToHandleTaskTypeDesc(null));
        assertTrue(isUserInputNode("NoCodeUserTask_1") && !isUserInputNode("NoCodeWfNodeJudge_1"));
        // Everything from the first @@ on is removed: amount@@2@@3 gives amount.
        assertEquals("amount", removeVarSuffix("amount@@2@@3"));
        assertNull(removeVarSuffix(null));
        assertEquals("{=body}", buildErrorBodyMap("body").toString());
        NoCodeWfNodeApiInvoke n = new NoCodeWfNodeApiInvoke();
        // With apiMode auth, authMode picks OAuth2 or basic; noAuth turns the basic check off even
        // while authMode is still basicAuth.
        n.setApiMode("auth");
        n.setAuthMode("oauth2");
        assertTrue(isOAuth2Node(n) && !isBasicAuthNode(n));
        n.setAuthMode("basicAuth");
        assertTrue(isBasicAuthNode(n) && !isOAuth2Node(n));
        n.setApiMode("noAuth");
        assertFalse(isBasicAuthNode(n));
        // Each task type's config list starts with an entry whose taskType is the enum's name.
        for (WfTaskTypeEnum t : WfTaskTypeEnum.values()) {
            assertEquals(t.name(), getTaskListConfig(t).get(0).get("taskType"));
        }
    }
}
