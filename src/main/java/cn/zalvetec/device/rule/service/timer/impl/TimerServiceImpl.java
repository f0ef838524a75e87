/*
 * Schedules one-shot Vert.x timers for rules whose trigger contains a clock condition, taking each
 * delay from a Quartz cron expression built from the clock and an optional custom day. start keeps
 * the matching rules keyed by id and arms their timers, and the add, remove and change callbacks
 * keep that map and the timers in step. A firing drops its timer id, notifies the listener stored
 * by start, then waits one second and arms the next occurrence if the rule is still held. The
 * timers map, from timer id to rule id, is the shared state that the stop methods use to cancel.
 */
package cn.zalvetec.device.rule.service.timer.impl;

import cn.zalvetec.device.rule.service.timer.TimerListener;
import cn.zalvetec.device.rule.service.timer.TimerService;
import cn.zalvetec.xiot.spec.rule.Rule;
import cn.zalvetec.xiot.spec.rule.condition.AbstractCondition;
import cn.zalvetec.xiot.spec.rule.condition.ComplexCondition;
import cn.zalvetec.xiot.spec.rule.condition.time.ClockCondition;
import cn.zalvetec.xiot.spec.rule.condition.time.CustomDayCondition;
import cn.zalvetec.xiot.spec.where.Where;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.impl.logging.Logger;
import io.vertx.core.impl.logging.LoggerFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.quartz.impl.triggers.CronTriggerImpl;

public class TimerServiceImpl implements TimerService {
    private final Logger logger = LoggerFactory.getLogger(TimerServiceImpl.class.getSimpleName());
    private final Vertx vertx;
    /**
     * Vert.x timer id to owning rule id; a rule has one entry per pending clock timer or restart
     * wait, so several ids can map to the same rule.
     */
    private final Map<Long, String> timers = new HashMap<>();
    /**
     * Rules currently scheduled, keyed by id; start replaces the whole map and restart waits check
     * it before re-arming.
     */
    private Map<String, Rule> rules = new HashMap<>();
    private TimerListener listener;

    public TimerServiceImpl(Vertx vertx) {
        this.vertx = vertx;
    }

    @Override
    public Future<Void> start(List<Rule> rules, TimerListener listener) {
        logger.info("start");
        this.listener = listener;
        // Only rules with a clock somewhere in their trigger are kept; Collectors.toMap throws
        // IllegalStateException if two rules share an id.
        this.rules = rules.stream().filter(it -> it.content().containsTrigger(ClockCondition.class))
            .collect(Collectors.toMap(Rule::id, Function.identity()));
        startTimers(this.rules);
        return Future.succeededFuture();
    }

    @Override
    public Future<Void> stop() {
        logger.info("stop");
        // Timers are cancelled before the rules are cleared, so no restart wait can still find its
        // rule.
        stopTimers();
        rules.clear();
        return Future.succeededFuture();
    }

    @Override
    public Future<Void> onRuleAdded(String traceId, Where where, Rule rule) {
        logger.info("onRuleAdded:" + rule.id());
        // A rule without any clock in its trigger is ignored here.
        if (rule.content().containsTrigger(ClockCondition.class)) {
            rules.put(rule.id(), rule);
            startTimer(rule.id(), rule.content().trigger(), rule.content().getCustomDayCondition());
        }
        return Future.succeededFuture();
    }

    @Override
    public Future<Void> onRuleRemoved(String traceId, Where where, String ruleId) {
        logger.info("onRuleRemoved:" + ruleId);
        final Rule rule = rules.remove(ruleId);
        // Only rules this service holds have timers, so an unknown id changes nothing.
        if (rule != null) {
            stopTimer(ruleId);
        }
        return Future.succeededFuture();
    }

    @Override
    public Future<Void> onRuleChanged(String traceId, Where where, Rule rule) {
        logger.info("onRuleChanged:" + rule.id());
        // Four cases: held with a clock is rescheduled, held without one is dropped, new with a
        // clock is added, and new without one is ignored.
        if (rules.containsKey(rule.id())) {
            if (rule.content().containsTrigger(ClockCondition.class)) {
                rules.remove(rule.id());
                // The old timers are cancelled before the new ones start, so the previous clock
                // times do not keep firing.
                stopTimer(rule.id());
                rules.put(rule.id(), rule);
                startTimer(rule.id(), rule.content().trigger(), rule.content().getCustomDayCondition());
            } else {
                rules.remove(rule.id());
                stopTimer(rule.id());
            }
        } else {
            if (rule.content().containsTrigger(ClockCondition.class)) {
                rules.put(rule.id(), rule);
                startTimer(rule.id(), rule.content().trigger(), rule.content().getCustomDayCondition());
            }
        }
        return Future.succeededFuture();
    }

    private void startTimers(Map<String, Rule> rules) {
        for (Rule rule : rules.values()) {
            startTimer(rule.id(), rule.content().trigger(), rule.content().getCustomDayCondition());
        }
    }

    /**
     * Walks the condition tree depth-first and arms a separate timer for each clock leaf, all
     * sharing the rule's custom day; other leaf types are skipped.
     */
    private void startTimer(String ruleId, AbstractCondition condition, CustomDayCondition day) {
        if (condition instanceof ComplexCondition) {
            ComplexCondition complex = (ComplexCondition) condition;
            for (AbstractCondition c : complex.conditions()) {
                startTimer(ruleId, c, day);
            }
        } else if (condition instanceof ClockCondition) {
            startClock(ruleId, (ClockCondition) condition, day);
        }
    }

    private void startClock(String ruleId, ClockCondition clock, CustomDayCondition day) {
        // clock() fills the first three cron fields (seconds, minutes, hours); with no custom day,
        // "0 30 8" becomes "0 30 8 * * ?", firing daily at 08:30:00.
        String cron = day == null ? String.format("%s * * ?", clock.clock())
            : String.format("%s %s", clock.clock(), day.day());
        logger.info("cron: " + cron);
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
            Date now = new Date();
            Date next = getNextDate(cron, now);
            // A null next time means the expression has no future fire time, so this clock is left
            // unscheduled.
            if (next != null) {
                long delay = next.getTime() - now.getTime();
                logger.info("now: " + dateFormat.format(now));
                logger.info("next: " + dateFormat.format(next));
                logger.info("delay: " + delay + "ms");
                // A non-positive delay arms nothing, so this clock stays idle until the rule is
                // added or changed again.
                if (delay > 0) {
                    long timerId = vertx.setTimer(delay, id -> {
                        // The fired timer is dropped first so stopTimer no longer sees it; only
                        // this clock is then re-armed, as the rule's other clocks are still pending.
                        timers.remove(id);
                        listener.onTimerTriggered(ruleId);
                        restartClock(ruleId, clock, day);
                    });
                    // The seconds shown are truncated, so a delay of 90500 ms is logged as 90s.
                    logger.info(String.format("startClock for rule: %s, delay: %ds, timer: %d", ruleId,
                        delay / 1000,
                        timerId));
                    // Recording the id is what lets stopTimer and stopTimers cancel this timer
                    // later.
                    timers.put(timerId, ruleId);
                }
            } else {
                logger.info("now: " + dateFormat.format(now));
                logger.info("next: null, skip this timer");
            }
        } catch (IllegalArgumentException | ParseException e) {
            logger.error(e);
        }
    }

    private void restartClock(String ruleId, ClockCondition clock, CustomDayCondition day) {
        logger.info("restartClock for " + ruleId);
        // The one-second wait moves "now" past the fire time just used, so the next fire time
        // found differs from it. The wait is tracked like the other timers, so a change or removal
        // of the rule in the meantime cancels it.
        long timerId = vertx.setTimer(1000L, id -> {
            timers.remove(id);
            // The clock and day used are those captured when the first timer was armed, not read
            // from the rule now held.
            Rule rule = rules.get(ruleId);
            if (rule != null) {
                startClock(ruleId, clock, day);
            }
        });
        timers.put(timerId, ruleId);
    }

    /**
     * Cancels every pending timer, restart waits included.
     */
    private void stopTimers() {
        // The map is emptied after the loop rather than inside it, since HashMap.forEach rejects
        // changes made during the walk.
        timers.forEach((timerId, ruleId) -> {
            logger.info(String.format("stopTimer timerId: %d, ruleId: %s", timerId, ruleId));
            vertx.cancelTimer(timerId);
        });
        timers.clear();
    }

    private void stopTimer(String ruleId) {
        // Matching ids are gathered first and removed afterwards, for the same reason: timers
        // cannot be changed during its own forEach.
        List<Long> list = new ArrayList<>();
        timers.forEach((timerId, timerRuleId) -> {
            if (timerRuleId.equals(ruleId)) {
                list.add(timerId);
            }
        });
        // An empty list means the rule had no pending timers, so nothing is cancelled or logged.
        if (!list.isEmpty()) {
            logger.info(String.format("stopTimer for rule: %s, timers: %s", ruleId,
                list.stream().map(Object::toString).collect(Collectors.joining(","))));
            for (Long id : list) {
                vertx.cancelTimer(id);
                timers.remove(id);
            }
        }
    }

    /**
     * setCronExpression throws ParseException for an invalid expression; getFireTimeAfter returns
     * the first fire time strictly after now, or null if there is none.
     */
    private Date getNextDate(String cronExpression, Date now) throws ParseException {
        CronTriggerImpl trigger = new CronTriggerImpl();
        trigger.setCronExpression(cronExpression);
        return trigger.getFireTimeAfter(now);
    }
}
