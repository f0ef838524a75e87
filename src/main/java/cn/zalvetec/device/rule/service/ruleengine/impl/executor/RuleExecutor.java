/*
 * Public entry for running rules, with one tryExecute for each way a rule can start: by id, on a
 * property change, on an event or on the clock. create builds the implementation from Vert.x, a
 * device image loader, the day service, the rule store, the agent that is told about runs, and the
 * device manager.
 */
package cn.zalvetec.device.rule.service.ruleengine.impl.executor;

import cn.zalvetec.device.rule.service.rule.RuleService;
import cn.zalvetec.device.rule.service.ruleagent.RuleAgentService;
import cn.zalvetec.device.rule.service.ruleengine.impl.executor.impl.RuleExecutorImpl;
import cn.zalvetec.device.typedef.manager.DeviceManager;
import cn.zalvetec.xiot.spec.device.Device;
import cn.zalvetec.xiot.spec.image.DeviceImage;
import cn.zalvetec.xiot.spec.operation.EventOperation;
import cn.zalvetec.xiot.spec.operation.PropertyOperation;
import cn.zalvetec.xiot.spec.rule.Rule;
import cn.zalvetec.xiot.spec.time.service.DayService;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.util.function.Function;

public interface RuleExecutor {
    static RuleExecutor create(Vertx vertx,
                               Function<Device, Future<DeviceImage>> getImage,
                               DayService day,
                               RuleService rule,
                               RuleAgentService agent,
                               DeviceManager manager) {
        return new RuleExecutorImpl(vertx, getImage, day, rule, agent, manager);
    }

    /**
     * The future completes once the rule is found, without waiting for its operations to finish.
     */
    Future<Void> tryExecute(String ruleId);

    void tryExecute(Rule rule, PropertyOperation operation);

    void tryExecute(Rule rule, EventOperation operation);

    void tryExecute(Rule rule, DayService day);
}
