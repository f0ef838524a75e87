/*
 * Runs rules in response to three sources: property changes and events reported by the
 * DeviceManager, and timer firings from TimerService. Each source finds its matching rules through
 * RuleService and hands each rule, with the context that triggered it, to RuleExecutor.tryExecute.
 * The agent is wired to the same executor, so runs the agent asks for take the same path.
 * Listeners are registered with the manager in the constructor, so callbacks can arrive before
 * start has loaded the timers.
 */
package cn.zalvetec.device.rule.service.ruleengine.impl;

import cn.zalvetec.device.rule.service.rule.RuleService;
import cn.zalvetec.device.rule.service.ruleagent.RuleAgentService;
import cn.zalvetec.device.rule.service.ruleengine.RuleEngineService;
import cn.zalvetec.device.rule.service.ruleengine.impl.executor.RuleExecutor;
import cn.zalvetec.device.rule.service.timer.TimerListener;
import cn.zalvetec.device.rule.service.timer.TimerService;
import cn.zalvetec.device.typedef.listener.EventListener;
import cn.zalvetec.device.typedef.listener.PropertyListener;
import cn.zalvetec.device.typedef.manager.DeviceManager;
import cn.zalvetec.xiot.spec.device.Device;
import cn.zalvetec.xiot.spec.image.DeviceImage;
import cn.zalvetec.xiot.spec.operation.EventOperation;
import cn.zalvetec.xiot.spec.operation.PropertyOperation;
import cn.zalvetec.xiot.spec.rule.Rule;
import cn.zalvetec.xiot.spec.time.service.DayService;
import cn.zalvetec.xiot.spec.where.Where;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.impl.logging.Logger;
import io.vertx.core.impl.logging.LoggerFactory;

import java.util.function.Function;

public class RuleEngineServiceImpl
  implements RuleEngineService, PropertyListener, EventListener, TimerListener {

  private static final String TAG = RuleEngineServiceImpl.class.getSimpleName();
  private static final Logger logger = LoggerFactory.getLogger(TAG);
  private final DayService day;
  private final RuleExecutor executor;
  private final RuleService rule;
  private final TimerService timer;

  public RuleEngineServiceImpl(
    final Vertx vertx,
    final Function<Device, Future<DeviceImage>> getImage,
    final DayService day,
    final RuleService rule,
    final RuleAgentService agent,
    final DeviceManager manager) {
    // The executor is built before anything is registered, because both the agent's executor and
    // the listener callbacks call into it.
    this.executor = RuleExecutor.create(vertx, getImage, day, rule, agent, manager);
    this.day = day;
    this.rule = rule;
    this.timer = TimerService.create(vertx);

    // Installs the one-argument tryExecute as the agent's executor, so RuleAgentService.execute
    // runs a rule by its id.
    agent.setExecutor(this.executor::tryExecute);
    manager.addPropertyListener(this);
    manager.addEventListener(this);
  }

  @Override
  public Future<Void> start() {
    logger.info("start");

    // Timers are built from the rules stored at start, and the timer becomes a rule listener only
    // after that succeeds; from then on it receives later additions, removals and changes.
    return this.rule
      .getRules()
      .compose(rules -> this.timer.start(rules, this))
      .onSuccess(x -> this.rule.addListener(this.timer));
  }

  @Override
  public Future<Void> stop() {
    logger.info("stop");

    return this.timer.stop();
  }

  public void onEventOccurred(String traceId, Where where, EventOperation event) {
    logger.info("onEventOccurred: " + event);

    // Each matching rule is started without waiting for the one before it; a failed lookup is only
    // logged, so the event produces no rule runs.
    this.rule
      .getRulesByEventTrigger(event.eid())
      .onFailure(e -> logger.error("getRulesByEventTrigger failed!", e))
      .onSuccess(rules -> {
        logger.info("getRulesByEventTrigger: " + rules.size());
        for (final Rule r : rules) {
          this.executor.tryExecute(r, event);
        }
      });
  }

  public void onPropertyChanged(String traceId, Where where, PropertyOperation property) {
    logger.info("onPropertyChanged: " + property);

    // Same dispatch as for events, keyed by the changed property's id.
    this.rule
      .getRulesByPropertyTrigger(property.pid())
      .onFailure(e -> logger.error("getRulesByPropertyTrigger failed!", e))
      .onSuccess(rules -> {
        logger.info("getRulesByPropertyTrigger: " + rules.size());
        for (final Rule r : rules) {
          this.executor.tryExecute(r, property);
        }
      });
  }

  @Override
  public void onTimerTriggered(String ruleId) {
    logger.info("onTimerTriggered: " + ruleId);

    this.rule
      .getRule(ruleId)
      .onFailure(e -> logger.error("getRule failed!", e))
      .onSuccess(r -> {
        // For timer-driven runs, the DayService is passed as the trigger context instead of an
        // operation.
        this.executor.tryExecute(r, this.day);
        logger.info("onTimerTriggered: ok");
      });
  }
}
