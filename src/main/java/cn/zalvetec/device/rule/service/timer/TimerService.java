/*
 * Schedules timers for clock-driven rules. create returns the Vert.x-backed implementation, and
 * start arms timers for the given rules and reports firings to the listener. stop cancels the
 * timers, and the inherited RuleListener callbacks keep the schedule in step with rule edits.
 */
package cn.zalvetec.device.rule.service.timer;

import cn.zalvetec.device.rule.service.timer.impl.TimerServiceImpl;
import cn.zalvetec.device.typedef.listener.RuleListener;
import cn.zalvetec.xiot.spec.rule.Rule;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.util.List;

public interface TimerService extends RuleListener {
    static TimerService create(Vertx vertx) {
        return new TimerServiceImpl(vertx);
    }

    Future<Void> start(List<Rule> rules, TimerListener listener);

    Future<Void> stop();
}
