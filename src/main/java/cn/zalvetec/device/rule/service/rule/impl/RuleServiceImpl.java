/*
 * Keeps rules in two IRuleDatabase stores, the rule records and a trigger index, and keeps both in
 * step on every change. Adding and updating write the rule record first, then its trigger entries,
 * then call every RuleListener with Where.LOCAL and wait for all their futures through
 * FutureMerger.merge. Bulk removals tell listeners first and delete from both stores afterwards,
 * while removing a single rule deletes first and tells listeners after. Trigger lookups go from
 * the trigger index to rule ids to rule records.
 */
package cn.zalvetec.device.rule.service.rule.impl;

import cn.zalvetec.device.rule.service.rule.RuleService;
import cn.zalvetec.device.rule.spi.database.IRuleDatabase;
import cn.zalvetec.device.typedef.listener.RuleListener;
import cn.zalvetec.xiot.spec.rule.Rule;
import cn.zalvetec.xiot.spec.rule.execute.trigger.Trigger;
import cn.zalvetec.xiot.spec.where.Where;
import cn.zalvetec.xiot.spec.xid.EventID;
import cn.zalvetec.xiot.spec.xid.PropertyID;
import cn.zalvetec.xiot.utils.future.FutureMerger;

import io.vertx.core.Future;
import io.vertx.core.impl.logging.Logger;
import io.vertx.core.impl.logging.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RuleServiceImpl implements RuleService {
  private static final String TAG = RuleServiceImpl.class.getSimpleName();
  private static final Logger logger = LoggerFactory.getLogger(TAG);
  /**
   * Listeners are keyed by toString(), so two listeners with the same string form share one slot
   * and the later one replaces the earlier; removal also matches by string, not by identity.
   */
  private final Map<String, RuleListener> listeners = new HashMap<>();
  private final IRuleDatabase database;

  public RuleServiceImpl(IRuleDatabase database) {
    this.database = database;
  }

  @Override
  public Future<Void> start() {
    logger.info("start");

    return Future.succeededFuture();
  }

  @Override
  public Future<Void> stop() {
    logger.info("stop");

    return Future.succeededFuture();
  }

  @Override
  public Future<Void> addRule(String traceId, Rule rule) {
    logger.info("addRule");

    // Each step is composed on the previous one, so a failed rule write skips the trigger write
    // and all notifications, and a failed trigger write fails the result after the rule record is
    // already stored.
    return this.database
      .rule()
      .addOne(rule)
      .compose(x -> this.database.trigger().addOne(rule))
      .map(x -> this.listeners.values()
        .stream()
        .map(l -> l.onRuleAdded(traceId, Where.LOCAL, rule))
        .collect(Collectors.toList()))
      .compose(FutureMerger::merge)
      .map(x -> null);
  }

  @Override
  public Future<Void> removeRule(String traceId, String ruleId) {
    logger.info("removeRule: " + ruleId);

    // The stored rule is fetched first and its record drives the removal; if getOne fails, nothing
    // is deleted and no listener is called.
    return this.database.rule().getOne(ruleId).compose(x -> this.removeRule(traceId, x));
  }

  /**
   * Removes in the order rule record, trigger entries, listeners, and each step runs only if the
   * previous one succeeded.
   */
  private Future<Void> removeRule(String traceId, Rule rule) {
    return this.database
      .rule()
      .removeOne(rule.id())
      .compose(x -> this.database.trigger().removeOne(rule.id()))
      .map(x -> this.listeners.values()
        .stream()
        .map(l -> l.onRuleRemoved(traceId, Where.LOCAL, rule.id()))
        .collect(Collectors.toList()))
      .compose(FutureMerger::merge)
      .map(x -> null);
  }

  @Override
  public Future<Void> removeRules(String traceId, List<String> ruleIds) {
    logger.info("removeRules: " + String.join(",", ruleIds));

    // Listeners hear about every id before anything is deleted; if the merged notification future
    // fails, neither removeMany runs.
    return this.doRuleRemoved(traceId, ruleIds)
      .compose(x -> this.database.rule().removeMany(ruleIds))
      .compose(x -> this.database.trigger().removeMany(ruleIds));
  }

  @Override
  public Future<Void> removeAllRules(String traceId) {
    logger.info("removeAllRules");

    // Ids of all stored rules are gathered only to drive the notifications, while deletion itself
    // uses removeAll and not these ids.
    return this.database
      .rule()
      .getAll()
      .map(rules -> rules.stream().map(Rule::id).collect(Collectors.toList()))
      .compose(x -> this.doRuleRemoved(traceId, x))
      .compose(x -> this.database.rule().removeAll())
      .compose(x -> this.database.trigger().removeAll());
  }

  /**
   * Builds one merged future per rule id across all listeners and then merges those, so there is
   * one call per id per listener; for example, 3 ids and 2 listeners start 6 onRuleRemoved calls
   * at once.
   */
  private Future<Void> doRuleRemoved(String traceId, List<String> ruleIds) {
    List<Future<List<Void>>> futures = ruleIds
      .stream()
      .map(ruleId -> FutureMerger.merge(this.listeners
        .values()
        .stream()
        .map(l -> l.onRuleRemoved(traceId, Where.LOCAL, ruleId))
        .collect(Collectors.toList())))
      .collect(Collectors.toList());

    return FutureMerger.merge(futures).map(x -> null);
  }

  @Override
  public Future<Void> updateRule(String traceId, Rule rule) {
    logger.info("updateRule: " + rule.id());

    // Trigger entries are replaced rather than edited: the old entries for the id are removed and
    // addOne then stores the updated rule's triggers, so a trigger dropped from the rule also
    // leaves the index.
    return this.database
      .rule()
      .updateOne(rule)
      .compose(x -> this.database.trigger().removeOne(rule.id()))
      .compose(x -> this.database.trigger().addOne(rule))
      .map(x -> this.listeners.values()
        .stream()
        .map(l -> l.onRuleChanged(traceId, Where.LOCAL, rule))
        .collect(Collectors.toList()))
      .compose(FutureMerger::merge)
      .map(x -> null);
  }

  @Override
  public Future<Rule> getRule(String ruleId) {
    return this.database.rule().getOne(ruleId);
  }

  @Override
  public Future<List<Rule>> getRules(List<String> ruleIds) {
    return this.database.rule().getMany(ruleIds);
  }

  @Override
  public Future<List<Rule>> getRules() {
    return this.database.rule().getAll();
  }

  @Override
  public Future<List<Rule>> getRulesByPropertyTrigger(PropertyID pid) {
    // The index lookup by property id is narrowed to PROPERTY triggers, so an entry of another
    // type under the same key does not pull in its rule; the remaining rule ids are then resolved
    // in one getMany call.
    return this.database
      .trigger()
      .getMany(pid)
      .map(triggers -> triggers.stream()
        .filter(x -> x.type() == Trigger.Type.PROPERTY)
        .collect(Collectors.toList()))
      .map(properties -> properties.stream().map(Trigger::ruleId).collect(Collectors.toList()))
      .compose(ruleIds -> this.database.rule().getMany(ruleIds));
  }

  @Override
  public Future<List<Rule>> getRulesByEventTrigger(EventID eid) {
    // Mirrors the property lookup, keeping only EVENT triggers before the rule ids are resolved to
    // records.
    return this.database
      .trigger()
      .getMany(eid)
      .map(triggers -> triggers.stream()
        .filter(x -> x.type() == Trigger.Type.EVENT)
        .collect(Collectors.toList()))
      .map(events -> events.stream().map(Trigger::ruleId).collect(Collectors.toList()))
      .compose(ruleIds -> this.database.rule().getMany(ruleIds));
  }

  @Override
  public void addListener(RuleListener listener) {
    this.listeners.put(listener.toString(), listener);
  }

  @Override
  public void removeListener(RuleListener listener) {
    this.listeners.remove(listener.toString());
  }
}
