/*
 * Runs a rule on demand. A POST to /rule/v1/execute passes the id parameter to the executor and
 * answers an empty JSON object once execution succeeds; a failed execution fails the response
 * future.
 */
package cn.zalvetec.device.web;

import cn.zalvetec.device.rule.service.ruleengine.impl.executor.RuleExecutor;
import cn.zalvetec.xiot.https.service.handler.resource.HttpResource;

import io.vertx.core.Future;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.JsonObject;

public class RuleExecuteResource extends HttpResource {
    private final RuleExecutor executor;

    public RuleExecuteResource(RuleExecutor executor) {
        super("/rule/v1/execute", new HttpResource.Method[]{HttpResource.Method.POST});
        this.executor = executor;
    }

    @Override
    public Future<Buffer> post(HttpServerRequest request, Buffer body) {
        // A request without an id parameter passes null on to the executor.
        final String ruleId = request.getParam("id");
        return executor.tryExecute(ruleId).map(x -> new JsonObject()).map(JsonObject::toBuffer);
    }
}
