/*
 * Routes each request by exact path to the first resource with that path, then by method name to
 * one of its four calls. The request body is read in full before the call. The reply is the call's
 * buffer sent as JSON, and the status depends only on whether the future succeeded.
 */
package cn.zalvetec.xiot.https.service.handler;

import cn.zalvetec.xiot.https.service.handler.resource.HttpResource;

import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;

/**
 * Hands each request to the resource of its path: 404 for an unknown path, 405 for a method the
 * resource does not offer, 500 with {"error": message} when the call fails or throws.
 */
public class HttpHandler implements Handler<HttpServerRequest> {
    /**
     * Order counts: when two resources share a path, only the first is ever used.
     */
    private final HttpResource[] resources;

    public HttpHandler(HttpResource... resources) {
        this.resources = resources;
    }

    @Override
    public void handle(HttpServerRequest request) {
        // request.path() excludes the query string, so "/rules?id=1" matches a resource at
        // "/rules".
        HttpResource resource = Arrays.stream(resources).filter(r -> r.path().equals(request.path())).findFirst().orElse(null);
        if (resource == null) {
            request.response().setStatusCode(404).end();
            return;
        }
        HttpResource.Method method = Arrays.stream(resource.methods())
            .filter(m -> m.name().equals(request.method().name())).findFirst().orElse(null);
        if (method == null) {
            request.response().setStatusCode(405).end();
            return;
        }
        // A failure while reading the body also ends in the 500 branch.
        request.body().compose(body -> call(resource, method, request, body)).onComplete(result -> {
            // Only the failure message is sent; a cause with a null message gives an error field
            // of null.
            Buffer answer = result.succeeded() ? result.result() : new JsonObject().put("error", result.cause().getMessage()).toBuffer();
            request.response().setStatusCode(result.succeeded() ? 200 : 500)
                .putHeader("content-type", "application/json").end(answer);
        });
    }

    private static Future<Buffer> call(HttpResource resource, HttpResource.Method method, HttpServerRequest request, Buffer body) {
        // The switch covers every Method constant, so a new constant needs a case here.
        return switch (method) {
            case GET -> resource.get(request, body);
            case POST -> resource.post(request, body);
            case PUT -> resource.put(request, body);
            case DELETE -> resource.delete(request, body);
        };
    }
}
