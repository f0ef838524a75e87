/*
 * Entry point that wires the rule engine together. create builds a RuleEngineServiceImpl from
 * Vert.x, a device image lookup, a day service, the rule store, the agent and the device manager.
 * Only start and stop are exposed, and each returns a future for completion.
 */
package cn.zalvetec.device.rule.service.ruleengine;

import cn.zalvetec.device.rule.service.rule.RuleService;
import cn.zalvetec.device.rule.service.ruleagent.RuleAgentService;
import cn.zalvetec.device.rule.service.ruleengine.impl.RuleEngineServiceImpl;
import cn.zalvetec.device.typedef.manager.DeviceManager;
import cn.zalvetec.xiot.spec.device.Device;
import cn.zalvetec.xiot.spec.image.DeviceImage;
import cn.zalvetec.xiot.spec.time.service.DayService;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.util.function.Function;

public interface RuleEngineService {
  static RuleEngineService create(
    Vertx vertx,
    Function<Device, Future<DeviceImage>> getImage,
    DayService day,
    RuleService rule,
    RuleAgentService agent,
    DeviceManager manager) {
    return new RuleEngineServiceImpl(vertx, getImage, day, rule, agent, manager);
  }

  Future<Void> start();

  Future<Void> stop();
}
