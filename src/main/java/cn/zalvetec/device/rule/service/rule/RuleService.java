/*
 * Declares the asynchronous contract for storing rules: rules can be added, updated, removed and
 * read by id, as a full list, or by the property or event their triggers watch. Each changing call
 * carries a trace id that is passed to registered RuleListener callbacks. create returns a
 * RuleServiceImpl backed by the given IRuleDatabase.
 */
package cn.zalvetec.device.rule.service.rule;

import cn.zalvetec.device.rule.service.rule.impl.RuleServiceImpl;
import cn.zalvetec.device.rule.spi.database.IRuleDatabase;
import cn.zalvetec.device.typedef.listener.RuleListener;
import cn.zalvetec.xiot.spec.rule.Rule;
import cn.zalvetec.xiot.spec.xid.EventID;
import cn.zalvetec.xiot.spec.xid.PropertyID;

import io.vertx.core.Future;

import java.util.List;

public interface RuleService {
  static RuleService create(IRuleDatabase database) {
    return new RuleServiceImpl(database);
  }

  Future<Void> start();

  Future<Void> stop();

  /**
   * The returned future completes only after the rule is stored, its triggers are indexed and
   * every listener's future has been merged.
   */
  Future<Void> addRule(String traceId, Rule rule);

  Future<Void> removeRule(String traceId, String ruleId);

  Future<Void> removeRules(String traceId, List<String> ruleIds);

  Future<Void> removeAllRules(String traceId);

  Future<Void> updateRule(String traceId, Rule rule);

  Future<Rule> getRule(String ruleId);

  Future<List<Rule>> getRules(List<String> ruleIds);

  Future<List<Rule>> getRules();

  Future<List<Rule>> getRulesByPropertyTrigger(PropertyID pid);

  Future<List<Rule>> getRulesByEventTrigger(EventID eid);

  void addListener(RuleListener listener);

  void removeListener(RuleListener listener);
}
