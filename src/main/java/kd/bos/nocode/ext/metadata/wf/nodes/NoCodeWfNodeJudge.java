/*
 * Declares nothing, so a judge node carries no configuration.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

public class NoCodeWfNodeJudge {
}
