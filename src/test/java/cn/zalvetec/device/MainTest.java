package cn.zalvetec.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program as it starts, called over HTTP.
 */
class MainTest {
    private static final String R1 = "{\"id\":\"r1\",\"trigger\":{\"type\":\"property\",\"did\":\"switch1\",\"siid\":2,\"piid\":1,"
        + "\"value\":true},\"operations\":[{\"type\":\"property\",\"did\":\"lamp1\",\"siid\":2,\"piid\":1,\"value\":true}]}";
    private static final String R2 = "{\"id\":\"r2\",\"trigger\":{\"type\":\"event\",\"did\":\"door1\",\"siid\":2,\"eiid\":1},"
        + "\"constraint\":{\"type\":\"day\",\"day\":\"? * MON-FRI\"},"
        + "\"operations\":[{\"type\":\"action\",\"did\":\"speaker1\",\"siid\":3,\"aiid\":1}]}";
    private static final Vertx vertx = Vertx.vertx();
    private static final Context context = vertx.getOrCreateContext();
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        port = onContext(() -> Main.start(vertx, 0)).actualPort();
    }

    @AfterAll
    static void stop() {
        vertx.close();
    }

    @Test
    void rulesAreAddedReadListedUpdatedAndDeleted() throws Exception {
        assertEquals("200 {}", call("POST", "/rule/v1/rule", R1));
        assertEquals("200 {}", call("POST", "/rule/v1/rule", R2));
        assertEquals("200 " + new JsonObject(R2).encode(), call("GET", "/rule/v1/rule?id=r2", ""));
        assertEquals("200 " + new JsonArray("[" + R1 + "," + R2 + "]").encode(), call("GET", "/rule/v1/rules", ""));
        String changed = R2.replace("MON-FRI", "SAT,SUN");
        assertEquals("200 {}", call("PUT", "/rule/v1/rule", changed));
        assertEquals("200 " + new JsonObject(changed).encode(), call("GET", "/rule/v1/rule?id=r2", ""));
        assertEquals("200 {}", call("DELETE", "/rule/v1/rule?id=r2", ""));
        assertEquals("500 {\"error\":\"rule not found: r2\"}", call("DELETE", "/rule/v1/rule?id=r2", ""));
        assertEquals("500 {\"error\":\"rule not found: r2\"}", call("GET", "/rule/v1/rule?id=r2", ""));
        assertEquals("500", call("POST", "/rule/v1/rule", "not json").substring(0, 3));
        assertEquals("500 {\"error\":\"rule exists: r1\"}", call("POST", "/rule/v1/rule", R1));
        assertEquals("405 ", call("DELETE", "/rule/v1/rules", ""));
        assertEquals("404 ", call("GET", "/rule/v1/nothing", ""));
        assertEquals("200 " + new JsonArray("[" + R1 + "]").encode(), call("GET", "/rule/v1/rules", ""));
    }

    private static <T> T onContext(Supplier<Future<T>> call) throws Exception {
        Promise<T> promise = Promise.promise();
        context.runOnContext(v -> call.get().onComplete(promise));
        return promise.future().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    private static String call(String method, String path, String body) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
            .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        return response.statusCode() + " " + response.body();
    }
}
