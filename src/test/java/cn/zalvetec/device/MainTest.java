/*
 * Starts the whole program with a fresh Vert.x, the device stub and a rule agent, then drives it
 * two ways: over HTTP and by feeding lines to the stub as device reports. Results come from two
 * places. The agent's listener writes strings into a blocking queue, and the lamp's shadow is read
 * back from the stub. Calls to the program and the stub are posted to one Vert.x context, and the
 * test thread waits on futures or the queue with timeouts. JUnit builds a new instance for each
 * test, so each test gets its own Vert.x, agent, stub and port.
 */
package cn.zalvetec.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.zalvetec.device.rule.service.ruleagent.RuleAgentService;
import cn.zalvetec.device.stub.DeviceManagerStub;
import cn.zalvetec.xiot.spec.operation.AbstractOperation;
import cn.zalvetec.xiot.spec.rule.listener.RuleExecutionListener;
import cn.zalvetec.xiot.spec.shadow.Shadow;

import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The program as it starts, on the device stand-in, called over HTTP and by device reports.
 */
class MainTest {
    /**
     * When switch1 2.1 reports true, r1 sets lamp1 2.1 to true.
     */
    private static final String R1 = "{\"id\":\"r1\",\"trigger\":{\"type\":\"property\",\"did\":\"switch1\",\"siid\":2,\"piid\":1,"
        + "\"value\":true},\"operations\":[{\"type\":\"property\",\"did\":\"lamp1\",\"siid\":2,\"piid\":1,\"value\":true}]}";
    /**
     * A door1 event invokes speaker1's action, but only on weekdays.
     */
    private static final String R2 = "{\"id\":\"r2\",\"trigger\":{\"type\":\"event\",\"did\":\"door1\",\"siid\":2,\"eiid\":1},"
        + "\"constraint\":{\"type\":\"day\",\"day\":\"? * MON-FRI\"},"
        + "\"operations\":[{\"type\":\"action\",\"did\":\"speaker1\",\"siid\":3,\"aiid\":1}]}";
    /**
     * This trigger matches any value of knob1 2.1.
     */
    private static final String KNOB_ANY = "{\"type\":\"property\",\"did\":\"knob1\",\"siid\":2,\"piid\":1,\"value\":{\"type\":\"any\"}}";
    private final Vertx vertx = Vertx.vertx();
    /**
     * Agent, stub and startup calls all run on this one context. That keeps them on one event-loop
     * thread while the test thread waits.
     */
    private final Context context = vertx.getOrCreateContext();
    /**
     * What the agent's listener heard: "ruleId triggered", and "ruleId status [operation statuses]".
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private final RuleAgentService agent = RuleAgentService.create();
    private DeviceManagerStub devices;
    private int port;

    @BeforeEach
    void start() throws Exception {
        // The path is relative to the working directory. The shadows and ranges the assertions
        // rely on come from this file.
        devices = new DeviceManagerStub(Path.of("stubs/devices.json"));
        agent.addListener(new RuleExecutionListener() {
            public void onTriggered(String ruleId, AbstractOperation trigger) {
                heard.add(ruleId + " triggered");
            }

            public void onExecuted(String ruleId, int status, String description, List<AbstractOperation> operations) {
                // The list holds each operation's status in order. With no operation list the text
                // reads "null".
                heard.add(ruleId + " " + status + " " + (operations == null ? null
                    : operations.stream().map(AbstractOperation::status).collect(Collectors.toList())));
            }
        });
        // Port 0 lets the system choose a free port. The real port is read back from the started
        // server.
        port = onContext(() -> Main.start(vertx, devices, agent, 0)).actualPort();
    }

    @AfterEach
    void stop() {
        vertx.close();
    }

    @Test
    void rulesAreAddedReadListedUpdatedAndDeleted() throws Exception {
        assertEquals("200 {}", call("POST", "/rule/v1/rule", R1));
        assertEquals("200 {}", call("POST", "/rule/v1/rule", R2));
        // The expected text re-encodes R2 itself. The stored rule must therefore come back with
        // the same keys, order and values as posted.
        assertEquals("200 " + new JsonObject(R2).encode(), call("GET", "/rule/v1/rule?id=r2", ""));
        assertEquals("200 " + new JsonArray("[" + R1 + "," + R2 + "]").encode(), call("GET", "/rule/v1/rules", ""));
        String changed = R2.replace("MON-FRI", "SAT,SUN");
        assertEquals("200 {}", call("PUT", "/rule/v1/rule", changed));
        assertEquals("200 " + new JsonObject(changed).encode(), call("GET", "/rule/v1/rule?id=r2", ""));
        assertEquals("200 {}", call("DELETE", "/rule/v1/rule?id=r2", ""));
        // A second delete of the same id is an error with a JSON body, not a quiet success.
        assertEquals("500 {\"error\":\"rule not found: r2\"}", call("DELETE", "/rule/v1/rule?id=r2", ""));
        assertEquals("500 {\"error\":\"rule not found: r2\"}", call("GET", "/rule/v1/rule?id=r2", ""));
        // Only the status is checked, because the parser's message is not fixed here.
        assertEquals("500", call("POST", "/rule/v1/rule", "not json").substring(0, 3));
        assertEquals("500 {\"error\":\"rule exists: r1\"}", call("POST", "/rule/v1/rule", R1));
        // A known path with the wrong method gives 405 with an empty body. An unknown path gives
        // 404.
        assertEquals("405 ", call("DELETE", "/rule/v1/rules", ""));
        assertEquals("404 ", call("GET", "/rule/v1/nothing", ""));
        // After all the failed calls, only r1 is left, so none of them changed the store.
        assertEquals("200 " + new JsonArray("[" + R1 + "]").encode(), call("GET", "/rule/v1/rules", ""));
    }

    @Test
    void aRuleRunsById() throws Exception {
        call("POST", "/rule/v1/rule", R1);
        call("POST", "/rule/v1/rule", "{\"id\":\"any\",\"trigger\":" + KNOB_ANY + ",\"operations\":["
            + "{\"type\":\"property\",\"did\":\"lamp1\",\"siid\":2,\"piid\":2,\"value\":{\"type\":\"any\"}}]}");
        // Running by id goes through the listener like a triggered run: first "triggered", then
        // the status line.
        assertEquals("200 {}", call("POST", "/rule/v1/execute?id=r1", ""));
        assertEquals("r1 triggered", next());
        assertEquals("r1 0 [0]", next());
        // 2.1 was set by r1; 2.2 keeps the integer 1 it was loaded with.
        assertEquals(List.of(true, 1), lamp());
        assertEquals("500 {\"error\":\"rule not found: r9\"}", call("POST", "/rule/v1/execute?id=r9", ""));
        // run by id, an ANY finds no trigger value
        onContext(() -> agent.execute("any"));
        assertEquals("any triggered", next());
        // The rule's own status stays 0 while its one operation reports -500.
        assertEquals("any 0 [-500]", next());
    }

    @Test
    void reportsRunTheRulesTheyTriggerWhenTheirConstraintHolds() throws Exception {
        // Each rule using this flips lamp1 2.1.
        String reverse = ",\"operations\":[{\"type\":\"property\",\"did\":\"lamp1\",\"siid\":2,\"piid\":1,\"value\":{\"type\":\"reverse\"}}]}";
        // The two switch rules differ only in the knob value their constraint asks for: 50 for
        // "on", 99 for "off".
        String onSwitch = "\"trigger\":{\"type\":\"property\",\"did\":\"switch1\",\"siid\":2,\"piid\":1,\"value\":true},"
            + "\"constraint\":{\"type\":\"property\",\"did\":\"knob1\",\"siid\":2,\"piid\":1,\"value\":";
        call("POST", "/rule/v1/rule", "{\"id\":\"on\"," + onSwitch + "50}" + reverse);
        call("POST", "/rule/v1/rule", "{\"id\":\"off\"," + onSwitch + "99}" + reverse);
        call("POST", "/rule/v1/rule", "{\"id\":\"scale\",\"trigger\":" + KNOB_ANY + ",\"operations\":["
            + "{\"type\":\"property\",\"did\":\"lamp1\",\"siid\":2,\"piid\":2,\"value\":{\"type\":\"autoscaling\"}}]}");
        // bell's only operation runs rule "on" by id.
        call("POST", "/rule/v1/rule", "{\"id\":\"bell\",\"trigger\":{\"type\":\"event\",\"did\":\"door1\",\"siid\":2,\"eiid\":1},"
            + "\"operations\":[{\"type\":\"rule\",\"ruleId\":\"on\"}]}");

        // Setting the knob to 50 runs "scale" and also makes the "on" constraint hold from now on.
        report("property knob1 2 1 50");
        assertEquals("scale triggered", next());
        assertEquals("scale 0 [0]", next());
        report("property switch1 2 1 true");
        assertEquals("on triggered", next());
        assertEquals("on 0 [0]", next());
        // 128L is the rounded Long that autoscaling gives for 50 from the knob's range. 2.1 was
        // flipped to true by "on" alone, since "off" needs 99.
        assertEquals(List.of(true, 128L), lamp());
        report("event door1 2 1");
        assertEquals("bell triggered", next());
        assertEquals("bell 0 [0]", next());
        // The nested run of "on" flips 2.1 back to false.
        assertEquals(List.of(false, 128L), lamp());
        // Nothing else was heard: not "off", whose constraint failed, and not the run of "on" made
        // by bell's rule operation.
        assertEquals(List.of(), List.copyOf(heard));
    }

    @Test
    void aRuleWithASleepRunsItsOperationsInOrder() throws Exception {
        call("POST", "/rule/v1/rule", "{\"id\":\"slow\",\"trigger\":" + KNOB_ANY + ",\"operations\":["
            + "{\"type\":\"property\",\"did\":\"lamp1\",\"siid\":2,\"piid\":2,\"value\":{\"type\":\"any\"}},"
            + "{\"type\":\"property\",\"did\":\"lamp1\",\"siid\":2,\"piid\":1,\"value\":{\"type\":\"reverse\"}},"
            + "{\"type\":\"sleep\",\"seconds\":1},"
            + "{\"type\":\"property\",\"did\":\"lamp1\",\"siid\":2,\"piid\":2,\"value\":{\"type\":\"autoscaling\"}}]}");
        long start = System.currentTimeMillis();
        // With the knob at 100, ANY copies 100 to 2.2. Autoscaling later gives 1 + 100 * 254 / 100
        // = 255.
        report("property knob1 2 1 100");
        assertEquals("slow triggered", next());
        Thread.sleep(500);
        // Half a second in, the two operations before the sleep have run, but the autoscaling has
        // not.
        assertEquals(List.of(true, 100), lamp());
        assertEquals("slow 0 [0]", next());
        // The rule reports done only after the one-second sleep and the last operation.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals(List.of(true, 255L), lamp());
    }

    /**
     * Returns null after five seconds without news, so a missing callback fails an assertion
     * instead of hanging.
     */
    private String next() throws InterruptedException {
        return heard.poll(5, TimeUnit.SECONDS);
    }

    private void report(String line) {
        // This returns at once. Effects show up later through next() or lamp().
        context.runOnContext(v -> devices.report(line));
    }

    private List<Object> lamp() throws Exception {
        // Values come in the order the stub keeps lamp1's properties, which is their order in
        // devices.json.
        return onContext(() -> devices.getShadow("lamp1")).stream().map(Shadow::value).collect(Collectors.toList());
    }

    /**
     * Runs the supplier on the context and blocks the test thread until its future completes, for
     * at most 10 seconds. A failed future surfaces as an ExecutionException.
     */
    private <T> T onContext(Supplier<Future<T>> call) throws Exception {
        Promise<T> promise = Promise.promise();
        context.runOnContext(v -> call.get().onComplete(promise));
        return promise.future().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    private String call(String method, String path, String body) throws Exception {
        // A body is sent with every method, including GET and DELETE, using a new client per call.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
            .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // Status and body are joined with a space, so an empty body leaves a trailing space, as in
        // "405 ".
        return response.statusCode() + " " + response.body();
    }
}
