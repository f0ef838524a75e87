package cn.zalvetec.device;

import cn.zalvetec.device.rule.service.rule.RuleService;
import cn.zalvetec.device.rule.spi.database.MemoryRuleDatabase;
import cn.zalvetec.device.web.RuleResource;
import cn.zalvetec.device.web.RulesResource;
import cn.zalvetec.xiot.https.service.handler.HttpHandler;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;

/**
 * Starts the rule engine and serves its HTTP API on port 8080, or the system property "port".
 */
public class Main {
    public static void main(String[] args) {
        Vertx vertx = Vertx.vertx();
        vertx.runOnContext(v -> start(vertx, Integer.getInteger("port", 8080))
            .onSuccess(server -> System.out.println("serving on port " + server.actualPort()))
            .onFailure(e -> {
                e.printStackTrace();
                vertx.close();
            }));
    }

    /**
     * Builds every part on the caller's Vert.x context, so no two threads touch the services' maps.
     */
    public static Future<HttpServer> start(Vertx vertx, int port) {
        RuleService rule = RuleService.create(new MemoryRuleDatabase());
        return rule.start().compose(x -> vertx.createHttpServer()
            .requestHandler(new HttpHandler(new RuleResource(rule), new RulesResource(rule)))
            .listen(port));
    }
}
