/*
 * Evaluates rules against current device state and runs their operations. Each trigger-based
 * tryExecute gathers condition values from device shadows and checks the rule content. If the
 * check passes, it hands off to execute, which notifies the agent before and after doExecute.
 * doExecute runs operations one after another when a sleep is present and all at once otherwise,
 * recursing into referenced rules. Property writes with ANY, reverse or autoscaling values are
 * resolved from condition values, the device shadow or the autoscaling helper. Most resolution
 * problems are reported as a -500 status on the operation instead of a failed future.
 */
package cn.zalvetec.device.rule.service.ruleengine.impl.executor.impl;

import cn.zalvetec.device.rule.service.rule.RuleService;
import cn.zalvetec.device.rule.service.ruleagent.RuleAgentService;
import cn.zalvetec.device.rule.service.ruleengine.impl.autoscaling.AutoscalingHelper;
import cn.zalvetec.device.rule.service.ruleengine.impl.executor.RuleExecutor;
import cn.zalvetec.device.typedef.manager.DeviceManager;
import cn.zalvetec.xiot.spec.device.Device;
import cn.zalvetec.xiot.spec.image.DeviceImage;
import cn.zalvetec.xiot.spec.operation.AbstractOperation;
import cn.zalvetec.xiot.spec.operation.AbstractOperationUtils;
import cn.zalvetec.xiot.spec.operation.ActionOperation;
import cn.zalvetec.xiot.spec.operation.ArrayOperation;
import cn.zalvetec.xiot.spec.operation.EventOperation;
import cn.zalvetec.xiot.spec.operation.PropertyOperation;
import cn.zalvetec.xiot.spec.operation.RuleOperation;
import cn.zalvetec.xiot.spec.operation.SleepOperation;
import cn.zalvetec.xiot.spec.operation.value.AnyValue;
import cn.zalvetec.xiot.spec.operation.value.AutoscalingValue;
import cn.zalvetec.xiot.spec.operation.value.ReverseValue;
import cn.zalvetec.xiot.spec.rule.Rule;
import cn.zalvetec.xiot.spec.rule.condition.AbstractCondition;
import cn.zalvetec.xiot.spec.rule.condition.ComplexCondition;
import cn.zalvetec.xiot.spec.rule.condition.PropertyCondition;
import cn.zalvetec.xiot.spec.rule.execute.autoscaling.Autoscaling;
import cn.zalvetec.xiot.spec.shadow.DeviceShadow;
import cn.zalvetec.xiot.spec.shadow.Shadow;
import cn.zalvetec.xiot.spec.time.service.DayService;
import cn.zalvetec.xiot.spec.xid.PropertyID;
import cn.zalvetec.xiot.utils.future.FutureMerger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.impl.logging.Logger;
import io.vertx.core.impl.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class RuleExecutorImpl implements RuleExecutor {
    private static final String TAG = RuleExecutorImpl.class.getSimpleName();
    private static final Logger logger = LoggerFactory.getLogger(TAG);
    private final Vertx vertx;
    private final DayService day;
    private final RuleService rule;
    private final RuleAgentService agent;
    private final DeviceManager manager;
    /**
     * Built here from the image loader and used only for autoscaling property values.
     */
    private final AutoscalingHelper helper;

    public RuleExecutorImpl(Vertx vertx,
                            Function<Device, Future<DeviceImage>> getImage,
                            DayService day,
                            RuleService rule,
                            RuleAgentService agent,
                            DeviceManager manager) {
        this.vertx = vertx;
        this.day = day;
        this.rule = rule;
        this.agent = agent;
        this.manager = manager;
        this.helper = AutoscalingHelper.create(getImage);
    }

    @Override
    public Future<Void> tryExecute(String ruleId) {
        Promise<Void> promise = Promise.promise();
        logger.info("tryExecute: " + ruleId);
        // Execution runs on its own; the promise completes right after execute is started, so
        // failures there reach the agent, not this future.
        rule.getRule(ruleId).onSuccess(r -> {
            // No trigger is passed and the condition values are empty, so ANY and autoscaling
            // values find no trigger value and report -500.
            execute(r, null, new HashMap<>());
            promise.complete();
        }).onFailure(e -> {
            logger.error("rule not found: " + ruleId);
            promise.fail(e);
        });
        return promise.future();
    }

    @Override
    public void tryExecute(Rule r, PropertyOperation trigger) {
        logger.info("tryExecute on PropertyChanged: " + r.id() + ", trigger: " + trigger);
        // When the rule names any properties, the trigger's own value is merged into the condition
        // values, so check sees the triggering value rather than the shadow's value for that
        // property.
        getConditionValues(r, trigger).onSuccess(values -> {
            if (r.content().check(null, values, null, day)) {
                logger.info(r.id() + " check condition => true");
                execute(r, trigger, values);
            } else {
                logger.info(r.id() + " check condition => false");
            }
        }).onFailure(e -> logger.error("getConditionValues failed: " + e.getMessage()));
    }

    @Override
    public void tryExecute(Rule r, EventOperation trigger) {
        logger.info("tryExecute on EventOccurred: " + r.id());
        getConditionValues(r).onSuccess(values -> {
            // Unlike the property path, the event itself is passed to check, while condition
            // values come only from shadows.
            if (r.content().check(null, values, trigger, day)) {
                logger.info(r.id() + " check condition => true");
                execute(r, trigger, values);
            } else {
                logger.info(r.id() + " check condition => false");
            }
        }).onFailure(e -> logger.error("getConditionValues failed: " + e.getMessage()));
    }

    @Override
    public void tryExecute(Rule r, DayService day) {
        logger.info("tryExecute on Clock: " + r.id());
        getConditionValues(r).onSuccess(values -> {
            // Uses the day passed in by the clock trigger, which hides the field of the same name.
            if (r.content().check(null, values, null, day)) {
                logger.info(r.id() + " check condition => true");
                // Condition values are not passed on, so ANY and autoscaling operations fail with
                // status -500 on clock triggers.
                execute(r, null, new HashMap<>());
            } else {
                logger.info(r.id() + " check condition => false");
            }
        }).onFailure(e -> logger.error("getConditionValues failed: " + e.getMessage()));
    }

    /**
     * Used by event and clock triggers, which add no triggering value.
     */
    private Future<Map<PropertyID, Object>> getConditionValues(Rule rule) {
        return getConditionValues(rule, null);
    }

    // Reads the current shadow values of all properties used in trigger and constraint;
    // the value of the triggering operation overrides the shadow value.
    private Future<Map<PropertyID, Object>> getConditionValues(Rule rule, PropertyOperation trigger) {
        List<PropertyID> properties = new ArrayList<>();
        // Trigger and constraint are each optional; each contributes its property ids only when
        // present.
        if (rule.content().trigger() != null) {
            properties.addAll(rule.content().trigger().getPropertyIDs());
        }

        if (rule.content().constraint() != null) {
            properties.addAll(rule.content().constraint().getPropertyIDs());
        }

        List<String> devices = new ArrayList<>();
        // Collects distinct device ids in first-seen order, e.g. A.1.1, A.2.1 and B.1.1 give [A,
        // B], so each shadow is requested once.
        for (PropertyID property : properties) {
            if (!devices.contains(property.did())) {
                devices.add(property.did());
            }
        }

        // With no devices, no shadow lookup happens and the trigger value is not added either, so
        // the result is an empty map.
        if (devices.isEmpty()) {
            return Future.succeededFuture(new HashMap<>());
        }
        return manager.getShadows(devices).map(this::toMap).map(x -> {
            if (trigger != null) {
                x.put(trigger.pid(), trigger.value());
            }
            return x;
        });
    }

    private Map<PropertyID, Object> toMap(List<DeviceShadow> devices) {
        Map<PropertyID, Object> map = new HashMap<>();
        for (DeviceShadow device : devices) {
            for (Shadow shadow : device.shadows()) {
                // Only shadows with status 0 are kept; a property whose shadow has another status
                // is absent, so ANY and autoscaling lookups for it end with -500.
                if (shadow.status() == 0) {
                    map.put(new PropertyID(device.did(), shadow.siid(), shadow.piid()), shadow.value());
                }
            }
        }
        return map;
    }

    /**
     * trigger is null for runs by id and clock runs; it is only passed on to the agent.
     */
    private void execute(Rule r, AbstractOperation trigger, Map<PropertyID, Object> conditionValues) {
        logger.info("execute: " + r.id());
        // The agent learns of the trigger before any operation runs, even if execution then fails.
        agent.notifyRuleTriggered(r.id(), trigger);
        doExecute(r, conditionValues).onSuccess(x -> {
            // Success reports code 0 with the results flattened from the returned operation; a
            // failed future reports -500 with its message and no results.
            agent.notifyRuleExecuted(r.id(), 0, "OK", AbstractOperationUtils.toList(x));
        }).onFailure(e -> {
            agent.notifyRuleExecuted(r.id(), -500, e.getMessage(), null);
        });
    }

    // Rules containing a sleep must run their operations in order
    private Future<AbstractOperation> doExecute(Rule r, Map<PropertyID, Object> conditionValues) {
        logger.debug("doExecute: " + r.id());
        // Only the serial path runs sleeps; both paths resolve ANY, reverse and autoscaling values.
        return hasSleepOperation(r) ? doExecuteBySerial(r, conditionValues) : doExecuteByParallel(r, conditionValues);
    }

    private Future<AbstractOperation> doExecuteByParallel(Rule r, Map<PropertyID, Object> conditionValues) {
        List<Future<AbstractOperation>> futures = new ArrayList<>();
        logger.debug("doExecuteByParallel: " + r.id());
        // Every operation is started in this loop before any completes, so there is no order
        // between them.
        for (AbstractOperation operation : r.content().operations()) {
            if (operation instanceof PropertyOperation) {
                futures.add(setProperty(conditionValues, r.content().trigger(), (PropertyOperation) operation));
            } else if (operation instanceof ActionOperation) {
                // Actions go straight to the device manager without value resolution.
                futures.add(manager.invokeAction((ActionOperation) operation));
            } else if (operation instanceof RuleOperation) {
                // The referenced rule runs through doExecute, picking serial or parallel by its
                // own sleeps, with the outer condition values but its own trigger for ANY lookups.
                futures.add(rule.getRule(((RuleOperation) operation).ruleId()).compose(x -> doExecute(x, conditionValues)));
            } else {
                // Any other operation type is returned with status -500 so it still shows up among
                // the merged results.
                operation.status(-500).description("not supported operation: ");
                futures.add(Future.succeededFuture(operation));
            }
        }

        // Results are wrapped in an ArrayOperation, which execute later flattens for the agent.
        return FutureMerger.merge(futures).map(ArrayOperation::new);
    }

    private Future<AbstractOperation> doExecuteBySerial(Rule r, Map<PropertyID, Object> conditionValues) {
        // Starts from a completed future so the first operation chains like the rest.
        Future<AbstractOperation> future = Future.succeededFuture();
        logger.debug("doExecuteBySerial: " + r.id());
        for (AbstractOperation operation : r.content().operations()) {
            if (operation instanceof PropertyOperation) {
                // Each step ignores the previous result x; a failed step stops the chain, so later
                // operations never run.
                future = future.compose(x -> setProperty(conditionValues, r.content().trigger(), (PropertyOperation) operation));
            } else if (operation instanceof ActionOperation) {
                future = future.compose(x -> invokeAction((ActionOperation) operation));
            } else if (operation instanceof SleepOperation) {
                future = future.compose(x -> sleep(((SleepOperation) operation).seconds()));
            } else if (operation instanceof RuleOperation) {
                // Fetches the referenced rule only when this step is reached, after all earlier
                // steps.
                future = future.compose(x -> rule.getRule(((RuleOperation) operation).ruleId()).compose(z -> doExecute(z, conditionValues)));
            } else {
                // Unsupported types are only logged and skipped here, unlike the parallel path.
                logger.error("not supported operation: " + operation.getClass().getName());
            }
        }
        // The future carries only the last step's result, not a list of all steps.
        return future;
    }

    /**
     * Completes after the delay with a new SleepOperation recording the seconds, which becomes
     * that step's result.
     */
    private Future<AbstractOperation> sleep(int seconds) {
        Promise<AbstractOperation> promise = Promise.promise();
        logger.info("sleep: " + seconds + "s");
        // 1000L makes the multiplication long, e.g. 5 seconds becomes a 5000 ms timer.
        vertx.setTimer(1000L * seconds, id -> {
            promise.complete(new SleepOperation(seconds));
        });
        return promise.future();
    }

    /**
     * Chooses by the operation's value type, and plain values go straight to the device manager;
     * condition is the rule trigger, searched for an ANY property.
     */
    private Future<AbstractOperation> setProperty(Map<PropertyID, Object> conditionValues, AbstractCondition condition, PropertyOperation o) {
        if (o.value() instanceof AnyValue) {
            return setPropertyOnAnyValue(conditionValues, condition, o);
        } else if (o.value() instanceof ReverseValue) {
            return setPropertyOnReverseValue(conditionValues, condition, o);
        } else if (o.value() instanceof AutoscalingValue) {
            return setPropertyOnAutoscalingValue(conditionValues, condition, o);
        } else {
            return manager.setProperty(o);
        }
    }

    private Future<AbstractOperation> setPropertyOnAnyValue(Map<PropertyID, Object> conditionValues, AbstractCondition condition, PropertyOperation o) {
        PropertyCondition c = getConditionByAnyValue(condition);
        if (c == null) {
            String msg = "触发条件中不包含ANY值！";
            logger.error(msg);
            o.status(-500, msg);
            return Future.succeededFuture(o);
        }

        // Example: a trigger condition A.2.1 = ANY with a triggering change of A.2.1 to 30 puts 30
        // under A.2.1, so this operation is sent with value 30.
        Object value = conditionValues.get(c.pid());
        if (value == null) {
            String msg = "触发值中，找不到触发属性: " + c.pid();
            logger.error(msg);
            o.status(-500, msg);
            return Future.succeededFuture(o);
        }

        // The write is sent with the found value in place of ANY.
        return manager.setProperty(o.value(value));
    }

    private Future<AbstractOperation> setPropertyOnReverseValue(Map<PropertyID, Object> conditionValues, AbstractCondition condition, PropertyOperation o) {
        return manager.getShadow(o.did()).compose(shadows -> {
            for (Shadow shadow : shadows) {
                // The operation's service id and its iid are compared with each shadow's siid and
                // piid for the operation's device.
                if (shadow.siid() == o.siid() && shadow.piid() == o.iid()) {
                    if (shadow.value() instanceof Boolean) {
                        // Writes the opposite of the current shadow value, e.g. true becomes
                        // false.
                        boolean value = !(Boolean) shadow.value();
                        return manager.setProperty(o.value(value));
                    } else {
                        // The message names the class of the shadow's value.
                        String msg = "设备影子中的值，不是布尔型: " + (shadow.value() == null ? null : shadow.value().getClass().getName());
                        logger.error(msg);
                        o.status(-500, msg);
                        return Future.succeededFuture(o);
                    }
                }
            }

            // Reached when no shadow of the device has the matching service and property ids.
            String msg = "设备影子中，找不到属性: " + o.pid();
            logger.error(msg);
            o.status(-500, msg);
            return Future.succeededFuture(o);
        });
    }

    private Future<AbstractOperation> setPropertyOnAutoscalingValue(Map<PropertyID, Object> conditionValues, AbstractCondition condition, PropertyOperation o) {
        // Autoscaling needs the same ANY trigger property as the ANY path; its value becomes the
        // source input.
        PropertyCondition trigger = getConditionByAnyValue(condition);
        if (trigger == null) {
            String msg = "触发条件中不包含ANY值！";
            logger.error(msg);
            o.status(-500, msg);
            return Future.succeededFuture(o);
        }

        Object conditionValue = conditionValues.get(trigger.pid());
        if (conditionValue == null) {
            String msg = "条件值中，找不到触发属性: " + trigger.pid();
            logger.error(msg);
            o.status(-500, msg);
            return Future.succeededFuture(o);
        }

        Promise<AbstractOperation> promise = Promise.promise();
        // Returns null when either device summary is missing from the manager.
        Autoscaling autoscaling = createAutoscaling(trigger, conditionValue, o);
        if (autoscaling == null) {
            String msg = "创建自动缩放失败: " + trigger.pid();
            logger.error(msg);
            o.status(-500, msg);
            return Future.succeededFuture(o);
        }
        // The sink value computed by the helper is written to the device, and the status is set to
        // 0 only after that write succeeds.
        helper.compute(autoscaling).compose(x -> {
            logger.info("自动缩放值的计算完成: " + x.sink().value());
            return manager.setProperty(o.value(x.sink().value()));
        }).onSuccess(result -> {
            logger.info("自动缩放值的计算 & 执行完成！");
            o.status(0, "OK");
            promise.complete(o);
        }).onFailure(e -> {
            String msg = "自动缩放值的计算 & 执行出错: " + e.getMessage();
            logger.info(msg);
            o.status(-500, msg);
            // A failure still completes the promise, with status -500, so the caller sees a
            // finished operation rather than a failed future.
            promise.complete(o);
        });
        return promise.future();
    }

    private Future<AbstractOperation> invokeAction(ActionOperation o) {
        return manager.invokeAction(o);
    }

    private boolean hasSleepOperation(Rule r) {
        for (AbstractOperation operation : r.content().operations()) {
            // Only top-level operations are checked; a sleep inside a referenced rule is found
            // when that rule runs its own doExecute.
            if (operation instanceof SleepOperation) {
                return true;
            }
        }
        return false;
    }

    // Finds the first property condition whose value is ANY, searching nested conditions
    private PropertyCondition getConditionByAnyValue(AbstractCondition condition) {
        // A single property condition qualifies only if its own value is ANY.
        if (condition instanceof PropertyCondition) {
            PropertyCondition c = (PropertyCondition) condition;
            if (c.value() instanceof AnyValue) {
                return c;
            } else {
                return null;
            }
        } else if (condition instanceof ComplexCondition) {
            ComplexCondition c = (ComplexCondition) condition;
            // Searches depth-first: e.g. [A = 1, [B = ANY, C = ANY]] returns the condition on B.
            for (AbstractCondition a : c.conditions()) {
                PropertyCondition found = getConditionByAnyValue(a);
                if (found != null) {
                    return found;
                }
            }
        }

        // Any other condition type, or a complex one without ANY, yields null.
        return null;
    }

    private Autoscaling createAutoscaling(PropertyCondition trigger, Object conditionValue, PropertyOperation o) {
        // Source is the device of the triggering property and sink the device of the operation; a
        // missing one is logged and makes this return null.
        Device source = manager.getDevice(trigger.pid().did());
        if (source == null) {
            logger.error("触发设备的设备摘要读取失败: " + trigger.pid().did());
            return null;
        }

        Device sink = manager.getDevice(o.did());
        if (sink == null) {
            logger.error("执行设备的设备摘要读取失败: " + o.did());
            return null;
        }

        // The source context carries the trigger value; the sink context has none until the helper
        // computes it.
        return new Autoscaling(
                new Autoscaling.Context(source, trigger.pid(), conditionValue),
                new Autoscaling.Context(sink, o.pid())
        );
    }
}
