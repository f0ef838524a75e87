/*
 * Callbacks for a rule being added, removed or changed. Each gets a trace id and a Where, and
 * returns a future the caller can wait on.
 */
package cn.zalvetec.device.typedef.listener;

import cn.zalvetec.xiot.spec.rule.Rule;
import cn.zalvetec.xiot.spec.where.Where;

import io.vertx.core.Future;

public interface RuleListener {
    Future<Void> onRuleAdded(String traceId, Where where, Rule rule);

    Future<Void> onRuleRemoved(String traceId, Where where, String ruleId);

    Future<Void> onRuleChanged(String traceId, Where where, Rule rule);
}
