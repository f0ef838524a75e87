/*
 * Runs the rule engine on real Vert.x timers with clock-triggered rules, backed by the device stub
 * and a rule service over memory. Each completed run is recorded by rule id through the agent's
 * listener, and the test thread reads these ids from a queue. One test checks that removing a rule
 * stops its runs. The other times the runs to check that each strike runs a rule once and that
 * changing a rule re-arms it.
 */
package cn.zalvetec.device.rule.service.ruleengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.zalvetec.device.rule.service.rule.RuleService;
import cn.zalvetec.device.rule.service.ruleagent.RuleAgentService;
import cn.zalvetec.device.rule.spi.database.MemoryRuleDatabase;
import cn.zalvetec.device.stub.DeviceManagerStub;
import cn.zalvetec.xiot.spec.codec.vertx.rule.RuleCodec;
import cn.zalvetec.xiot.spec.operation.AbstractOperation;
import cn.zalvetec.xiot.spec.rule.Rule;
import cn.zalvetec.xiot.spec.rule.listener.RuleExecutionListener;

import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RuleEngineServiceTest {
    private final Vertx vertx = Vertx.vertx();
    private final Context context = vertx.getOrCreateContext();
    /**
     * The engine and the test share this service, so rules added, updated or removed by the test
     * reach the engine.
     */
    private final RuleService rule = RuleService.create(new MemoryRuleDatabase());
    /**
     * Receives one rule id per finished run.
     */
    private final BlockingQueue<String> executed = new LinkedBlockingQueue<>();

    @AfterEach
    void stop() {
        vertx.close();
    }

    @Test
    void aClockRuleRunsUntilItIsRemoved() throws Exception {
        // The first clock field is seconds, so "* * *" strikes every second.
        start(rule("tick", "{\"type\":\"clock\",\"clock\":\"* * *\"}"));

        assertEquals("tick", executed.poll(5, TimeUnit.SECONDS));
        assertEquals("tick", executed.poll(5, TimeUnit.SECONDS));
        // Removing on the context and clearing only once the removal succeeded discards runs
        // queued before the removal took effect.
        context.runOnContext(v -> rule.removeRule("", "tick").onSuccess(x -> executed.clear()));
        Thread.sleep(500);
        // With half a second of grace, three quiet seconds show the timer is gone.
        assertNull(executed.poll(3, TimeUnit.SECONDS));
    }

    @Test
    void eachStrikeRunsAClockRuleOnce() throws Exception {
        // "pair" strikes on even and on odd seconds; "tick" is changed just after its first run
        Rule tick = rule("tick", "{\"type\":\"clock\",\"clock\":\"* * *\"}");
        // Exactly one of the two clocks strikes each second, so "pair" should run about once a
        // second.
        start(rule("pair", "{\"type\":\"or\",\"conditions\":[{\"type\":\"clock\",\"clock\":\"*/2 * *\"},"
            + "{\"type\":\"clock\",\"clock\":\"1/2 * *\"}]}"), tick);
        Map<String, List<Long>> times = new HashMap<>();
        // A seven-second window gives each rule enough runs for assertGaps, which needs three.
        long end = System.currentTimeMillis() + 7000;
        // The timeout shrinks as the window passes. Once it reaches zero or below, poll returns at
        // once and the loop ends.
        for (String id; (id = executed.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            // This fires only on tick's first run, because times gets a "tick" entry right after.
            // The update posts the same rule again.
            if (id.equals("tick") && !times.containsKey(id)) {
                context.runOnContext(v -> rule.updateRule("", tick));
            }
            times.computeIfAbsent(id, k -> new ArrayList<>()).add(System.currentTimeMillis());
        }
        // a rule is re-armed one second after it ran, so "tick" runs on every other second
        assertGaps(times.get("pair"), 900);
        // tick's first run, made before the update, is left out of the gap check.
        assertGaps(times.get("tick").subList(1, times.get("tick").size()), 1900);
    }

    private void assertGaps(List<Long> times, long least) {
        // Fewer than three times would make the gap check too weak, so that fails as well.
        assertTrue(times.size() >= 3, times.toString());
        for (int i = 1; i < times.size(); i++) {
            assertTrue(times.get(i) - times.get(i - 1) >= least, times.toString());
        }
    }

    /**
     * Each rule's only operation invokes speaker1's action.
     */
    private static Rule rule(String id, String trigger) {
        return RuleCodec.decode(new JsonObject("{\"id\":\"" + id + "\",\"trigger\":" + trigger
            + ",\"operations\":[{\"type\":\"action\",\"did\":\"speaker1\",\"siid\":3,\"aiid\":1}]}"));
    }

    /**
     * Stores the rules, then starts the engine as the program does.
     */
    private void start(Rule... rules) throws Exception {
        DeviceManagerStub devices = new DeviceManagerStub(Path.of("stubs/devices.json"));
        // Only onExecuted is recorded. Triggers are ignored, so each id in the queue is one
        // finished run.
        RuleAgentService agent = RuleAgentService.create();
        agent.addListener(new RuleExecutionListener() {
            public void onTriggered(String ruleId, AbstractOperation trigger) {
            }

            public void onExecuted(String ruleId, int status, String description, List<AbstractOperation> operations) {
                executed.add(ruleId);
            }
        });
        // Rules are added one after another through compose, and the engine starts only after the
        // last add. This way its start sees every rule.
        context.runOnContext(v -> {
            Future<Void> added = Future.succeededFuture();
            for (Rule r : rules) {
                added = added.compose(x -> rule.addRule("", r));
            }
            // The stub's getImage serves as the image lookup. LocalDate::now fits DayService, so
            // day constraints use the real date.
            added.compose(x -> RuleEngineService.create(vertx, devices::getImage, LocalDate::now, rule, agent, devices).start());
        });
    }
}
