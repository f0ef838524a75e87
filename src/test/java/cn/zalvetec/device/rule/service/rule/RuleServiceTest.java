/*
 * Tests RuleService over an in-memory database. Lookups by id are checked, as are lookups by
 * property and event trigger, including triggers inside an "or". Removal is checked too: listeners
 * hear each removed id, and trigger lookups stop returning removed rules.
 */
package cn.zalvetec.device.rule.service.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.zalvetec.device.rule.spi.database.MemoryRuleDatabase;
import cn.zalvetec.device.typedef.listener.RuleListener;
import cn.zalvetec.xiot.spec.codec.vertx.rule.RuleCodec;
import cn.zalvetec.xiot.spec.rule.Rule;
import cn.zalvetec.xiot.spec.where.Where;
import cn.zalvetec.xiot.spec.xid.EventID;
import cn.zalvetec.xiot.spec.xid.PropertyID;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RuleServiceTest {
    /**
     * The knob value matters only as a constraint. As a trigger, lookup goes by did, siid and
     * piid.
     */
    private static final String KNOB = "{\"type\":\"property\",\"did\":\"knob1\",\"siid\":2,\"piid\":1,\"value\":50}";
    private static final String DOOR = "{\"type\":\"event\",\"did\":\"door1\",\"siid\":2,\"eiid\":1}";
    private static final String LAMP = "[{\"type\":\"property\",\"did\":\"lamp1\",\"siid\":2,\"piid\":1,\"value\":true}]";

    @Test
    void rulesAreFoundByTheirTriggerAndRemovedAfterTheListenersHear() throws Exception {
        RuleService service = RuleService.create(new MemoryRuleDatabase());
        List<String> removed = new ArrayList<>();
        service.addListener(new RuleListener() {
            public Future<Void> onRuleAdded(String traceId, Where where, Rule rule) {
                return Future.succeededFuture();
            }

            public Future<Void> onRuleRemoved(String traceId, Where where, String ruleId) {
                removed.add(ruleId);
                return Future.succeededFuture();
            }

            public Future<Void> onRuleChanged(String traceId, Where where, Rule rule) {
                return Future.succeededFuture();
            }
        });
        // Rule "a" uses the knob and the door only in its constraint, with a clock as trigger.
        // Trigger lookups must therefore skip it.
        add(service, "{\"id\":\"a\",\"trigger\":{\"type\":\"clock\",\"clock\":\"0 0 7\"},\"constraint\":{\"type\":\"and\",\"conditions\":["
            + KNOB + "," + DOOR + "]},\"operations\":" + LAMP + "}");
        // Rule "b" lists both as alternatives in an "or" trigger, so it is found by either.
        add(service, "{\"id\":\"b\",\"trigger\":{\"type\":\"or\",\"conditions\":[" + KNOB + "," + DOOR + "]},\"operations\":" + LAMP + "}");
        add(service, "{\"id\":\"c\",\"trigger\":" + KNOB + ",\"operations\":" + LAMP + "}");

        // Results follow the order of the ids asked for, and the unknown "x" is skipped.
        assertEquals(List.of("c", "a"), ids(service.getRules(List.of("c", "x", "a"))));
        // "a" is absent because its knob appears only in its constraint.
        assertEquals(List.of("b", "c"), ids(service.getRulesByPropertyTrigger(new PropertyID("knob1", 2, 1))));
        assertEquals(List.of("b"), ids(service.getRulesByEventTrigger(new EventID("door1", 2, 1))));
        // The same device and siid with a different eiid match nothing.
        assertEquals(List.of(), ids(service.getRulesByEventTrigger(new EventID("door1", 2, 2))));

        get(service.removeRules("", List.of("a", "b")));
        // The listener heard the ids in the order given to removeRules.
        assertEquals(List.of("a", "b"), removed);
        assertEquals(List.of("c"), ids(service.getRules()));
        // Removing "b" also removed its event trigger entry.
        assertEquals(List.of(), ids(service.getRulesByEventTrigger(new EventID("door1", 2, 1))));

        get(service.removeAllRules(""));
        // removeAllRules reports the one remaining rule, "c", to the listener.
        assertEquals(List.of("a", "b", "c"), removed);
        assertEquals(List.of(), ids(service.getRules()));
        // The property trigger index is empty too, not just the rule list.
        assertEquals(List.of(), ids(service.getRulesByPropertyTrigger(new PropertyID("knob1", 2, 1))));
    }

    private static void add(RuleService service, String json) throws Exception {
        get(service.addRule("", RuleCodec.decode(new JsonObject(json))));
    }

    private static List<String> ids(Future<List<Rule>> rules) throws Exception {
        return get(rules).stream().map(Rule::id).collect(Collectors.toList());
    }

    /**
     * Blocks the test thread until the future completes. A failure is rethrown as an
     * ExecutionException.
     */
    private static <T> T get(Future<T> future) throws Exception {
        return future.toCompletionStage().toCompletableFuture().get();
    }
}
