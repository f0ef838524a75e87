/*
 * Callbacks for rule runs. onTriggered fires when a rule starts, with its trigger. onExecuted
 * fires with an overall status, a description and the operations with their own statuses.
 */
package cn.zalvetec.xiot.spec.rule.listener;

import cn.zalvetec.xiot.spec.operation.AbstractOperation;

import java.util.List;

public interface RuleExecutionListener {
    void onTriggered(String ruleId, AbstractOperation trigger);

    void onExecuted(String ruleId, int status, String description, List<AbstractOperation> operations);
}
