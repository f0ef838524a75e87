/*
 * Declares the bridge between an outside rule agent and the local engine. execute passes a rule id
 * to an executor installed through setExecutor. The notify methods send trigger and execution
 * reports to the registered RuleExecutionListener instances.
 */
package cn.zalvetec.device.rule.service.ruleagent;

import cn.zalvetec.device.rule.service.ruleagent.impl.RuleAgentServiceImpl;
import cn.zalvetec.xiot.spec.operation.AbstractOperation;
import cn.zalvetec.xiot.spec.rule.listener.RuleExecutionListener;

import io.vertx.core.Future;

import java.util.List;
import java.util.function.Function;

public interface RuleAgentService {
  static RuleAgentService create() {
    return new RuleAgentServiceImpl();
  }

  Future<Void> start();

  Future<Void> stop();

  Future<Void> execute(String ruleId);

  void addListener(RuleExecutionListener listener);

  void removeListener(RuleExecutionListener listener);

  void setExecutor(Function<String, Future<Void>> executor);

  void notifyRuleTriggered(String ruleId, AbstractOperation trigger);

  void notifyRuleExecuted(
    String ruleId, int status, String description, List<AbstractOperation> operations);
}
