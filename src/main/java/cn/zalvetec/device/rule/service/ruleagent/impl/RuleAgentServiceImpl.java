/*
 * Holds the execution listeners and one executor function. execute only hands the id to that
 * function, and the notify methods call each listener synchronously in map order. start and stop
 * do no work and return already completed futures.
 */
package cn.zalvetec.device.rule.service.ruleagent.impl;

import cn.zalvetec.device.rule.service.ruleagent.RuleAgentService;
import cn.zalvetec.xiot.spec.operation.AbstractOperation;
import cn.zalvetec.xiot.spec.rule.listener.RuleExecutionListener;

import io.vertx.core.Future;
import io.vertx.core.impl.logging.Logger;
import io.vertx.core.impl.logging.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class RuleAgentServiceImpl implements RuleAgentService {

  private static final String TAG = RuleAgentServiceImpl.class.getSimpleName();
  private static final Logger logger = LoggerFactory.getLogger(TAG);
  /**
   * Keyed by toString(), so a listener whose string form matches an existing one replaces it, and
   * removeListener drops whichever listener holds that string.
   */
  private final Map<String, RuleExecutionListener> listeners = new HashMap<>();
  /**
   * Null until setExecutor is called; RuleEngineServiceImpl installs its executor's tryExecute
   * here from its constructor.
   */
  private Function<String, Future<Void>> executor;

  @Override
  public Future<Void> start() {
    return Future.succeededFuture();
  }

  @Override
  public Future<Void> stop() {
    return Future.succeededFuture();
  }

  @Override
  public void addListener(RuleExecutionListener listener) {
    this.listeners.put(listener.toString(), listener);
  }

  @Override
  public void removeListener(RuleExecutionListener listener) {
    this.listeners.remove(listener.toString());
  }

  @Override
  public void setExecutor(Function<String, Future<Void>> executor) {
    this.executor = executor;
  }

  @Override
  public Future<Void> execute(String ruleId) {
    logger.info("execute: " + ruleId);

    // Requires setExecutor to have been called first; with no executor set, apply is called on
    // null and throws NullPointerException instead of returning a failed future.
    return this.executor.apply(ruleId);
  }

  @Override
  public void notifyRuleTriggered(String ruleId, AbstractOperation trigger) {
    logger.info("notifyRuleTriggered, ruleId: " + ruleId + ", on " + trigger);

    // Listeners run one after another on the calling thread; an exception from one skips the rest
    // and reaches the caller.
    this.listeners.forEach((id, listener) -> listener.onTriggered(ruleId, trigger));
  }

  @Override
  public void notifyRuleExecuted(
    String ruleId, int status, String description, List<AbstractOperation> operations) {
    logger.info(
      "notifyRuleExecuted, ruleId: " + ruleId + ", status: " + status + ", description: "
        + description);

    // Same synchronous fan-out as for triggers; every listener receives the same operations list
    // object.
    this.listeners.forEach(
      (id, listener) -> listener.onExecuted(ruleId, status, description, operations));
  }
}
