package cn.zalvetec.device.rule.service.ruleengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.zalvetec.device.rule.service.rule.RuleService;
import cn.zalvetec.device.rule.service.ruleagent.RuleAgentService;
import cn.zalvetec.device.rule.spi.database.MemoryRuleDatabase;
import cn.zalvetec.device.stub.DeviceManagerStub;
import cn.zalvetec.xiot.spec.codec.vertx.rule.RuleCodec;
import cn.zalvetec.xiot.spec.operation.AbstractOperation;
import cn.zalvetec.xiot.spec.rule.listener.RuleExecutionListener;

import io.vertx.core.Context;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RuleEngineServiceTest {
    @Test
    void aClockRuleRunsUntilItIsRemoved() throws Exception {
        Vertx vertx = Vertx.vertx();
        Context context = vertx.getOrCreateContext();
        DeviceManagerStub devices = new DeviceManagerStub(Path.of("stubs/devices.json"));
        RuleService rule = RuleService.create(new MemoryRuleDatabase());
        RuleAgentService agent = RuleAgentService.create();
        BlockingQueue<String> executed = new LinkedBlockingQueue<>();
        agent.addListener(new RuleExecutionListener() {
            public void onTriggered(String ruleId, AbstractOperation trigger) {
            }

            public void onExecuted(String ruleId, int status, String description, List<AbstractOperation> operations) {
                executed.add(ruleId);
            }
        });
        context.runOnContext(v -> rule.addRule("", RuleCodec.decode(new JsonObject("{\"id\":\"tick\",\"trigger\":{\"type\":\"clock\","
                + "\"clock\":\"* * *\"},\"operations\":[{\"type\":\"action\",\"did\":\"speaker1\",\"siid\":3,\"aiid\":1}]}")))
            .compose(x -> RuleEngineService.create(vertx, devices::getImage, LocalDate::now, rule, agent, devices).start()));

        assertEquals("tick", executed.poll(5, TimeUnit.SECONDS));
        assertEquals("tick", executed.poll(5, TimeUnit.SECONDS));
        context.runOnContext(v -> rule.removeRule("", "tick").onSuccess(x -> executed.clear()));
        Thread.sleep(500);
        assertNull(executed.poll(3, TimeUnit.SECONDS));
        vertx.close();
    }
}
