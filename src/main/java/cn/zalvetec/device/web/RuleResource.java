/*
 * Single-rule create, update, delete and read at /rule/v1/rule, delegated to RuleService. POST and
 * PUT decode a rule from the JSON body with RuleCodec, while DELETE and GET take the id query
 * parameter. Write calls answer an empty JSON object, and GET answers the encoded rule. A failed
 * service future fails the response unchanged.
 */
package cn.zalvetec.device.web;

import cn.zalvetec.device.rule.service.rule.RuleService;
import cn.zalvetec.xiot.https.service.handler.resource.HttpResource;
import cn.zalvetec.xiot.spec.codec.vertx.rule.RuleCodec;

import io.vertx.core.Future;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.JsonObject;

public class RuleResource extends HttpResource {
    private final RuleService service;

    public RuleResource(RuleService service) {
        super("/rule/v1/rule", new HttpResource.Method[]{HttpResource.Method.POST, HttpResource.Method.DELETE,
            HttpResource.Method.PUT, HttpResource.Method.GET});
        this.service = service;
    }

    @Override
    public Future<Buffer> post(HttpServerRequest request, Buffer body) {
        // A body that is not a JSON object throws here, before the service is called.
        final JsonObject object = body.toJsonObject();
        // The service result is discarded; only success or failure reaches the client.
        return service.addRule("", RuleCodec.decode(object)).map(it -> new JsonObject()).map(JsonObject::toBuffer);
    }

    @Override
    public Future<Buffer> delete(HttpServerRequest request, Buffer body) {
        final String ruleId = request.getParam("id");
        logger.info("ruleId: " + ruleId);
        return service.removeRule("", ruleId).map(it -> new JsonObject()).map(JsonObject::toBuffer);
    }

    @Override
    public Future<Buffer> put(HttpServerRequest request, Buffer body) {
        final JsonObject object = body.toJsonObject();
        return service.updateRule("", RuleCodec.decode(object)).map(it -> new JsonObject()).map(JsonObject::toBuffer);
    }

    @Override
    public Future<Buffer> get(HttpServerRequest request, Buffer body) {
        final String ruleId = request.getParam("id");
        logger.info("ruleId: " + ruleId);
        // The stored rule is encoded back with the same codec that decodes writes, so responses
        // match the request format.
        return service.getRule(ruleId)
            .map(RuleCodec::encode)
            .map(JsonObject::toBuffer);
    }
}
