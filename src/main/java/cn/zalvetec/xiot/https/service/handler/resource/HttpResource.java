/*
 * Base for one HTTP resource: it holds a path and the methods it answers. Each of the four calls
 * defaults to a failed future. HttpHandler checks methods() before calling, so a default is
 * reached only for a method that is listed but not overridden, and it then becomes a 500 reply.
 */
package cn.zalvetec.xiot.https.service.handler.resource;

import io.vertx.core.Future;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.impl.logging.Logger;
import io.vertx.core.impl.logging.LoggerFactory;

/**
 * One path of the HTTP API; a subclass overrides the calls of the methods it offers.
 */
public abstract class HttpResource {
    public enum Method {
        GET, POST, PUT, DELETE
    }

    /**
     * Named after the runtime subclass, so each resource logs under its own simple name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());
    private final String path;
    private final Method[] methods;

    public HttpResource(String path, Method[] methods) {
        this.path = path;
        this.methods = methods;
    }

    public String path() {
        return path;
    }

    public Method[] methods() {
        return methods;
    }

    public Future<Buffer> get(HttpServerRequest request, Buffer body) {
        return Future.failedFuture("GET not supported");
    }

    public Future<Buffer> post(HttpServerRequest request, Buffer body) {
        return Future.failedFuture("POST not supported");
    }

    public Future<Buffer> put(HttpServerRequest request, Buffer body) {
        return Future.failedFuture("PUT not supported");
    }

    public Future<Buffer> delete(HttpServerRequest request, Buffer body) {
        return Future.failedFuture("DELETE not supported");
    }
}
