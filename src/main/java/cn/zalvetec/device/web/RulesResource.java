/*
 * Read-only endpoint at /rule/v1/rules that returns every rule from RuleService as one JSON array.
 */
package cn.zalvetec.device.web;

import cn.zalvetec.device.rule.service.rule.RuleService;
import cn.zalvetec.xiot.https.service.handler.resource.HttpResource;
import cn.zalvetec.xiot.spec.codec.vertx.rule.RuleCodec;

import io.vertx.core.Future;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.JsonArray;

public class RulesResource extends HttpResource {
    private final RuleService service;

    public RulesResource(RuleService service) {
        super("/rule/v1/rules", new HttpResource.Method[]{HttpResource.Method.GET});
        this.service = service;
    }

    @Override
    public Future<Buffer> get(HttpServerRequest request, Buffer body) {
        // This encode overload takes the whole rule collection and yields a JsonArray, unlike the
        // single-rule encode used by RuleResource.
        return service.getRules().map(RuleCodec::encode).map(JsonArray::toBuffer);
    }
}
