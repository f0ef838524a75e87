/*
 * Builds the rule services and starts them on one Vert.x context, then serves their HTTP API. main
 * loads devices from stubs/devices.json and schedules start on a context. It then hands that same
 * context to the device manager's readInput on the calling thread. start creates the rule store,
 * engine and executor, then starts the rule service, the agent and the engine one after another
 * before the server listens.
 */
package cn.zalvetec.device;

import cn.zalvetec.device.rule.service.rule.RuleService;
import cn.zalvetec.device.rule.service.ruleagent.RuleAgentService;
import cn.zalvetec.device.rule.service.ruleengine.RuleEngineService;
import cn.zalvetec.device.rule.service.ruleengine.impl.executor.RuleExecutor;
import cn.zalvetec.device.rule.spi.database.MemoryRuleDatabase;
import cn.zalvetec.device.stub.DeviceManagerStub;
import cn.zalvetec.device.web.RuleExecuteResource;
import cn.zalvetec.device.web.RuleResource;
import cn.zalvetec.device.web.RulesResource;
import cn.zalvetec.xiot.https.service.handler.HttpHandler;

import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;

/**
 * Starts the rule engine on the device stand-in and serves its HTTP API on port 8080, or the
 * system property "port"; device reports are read from standard input.
 */
public class Main {
    public static void main(String[] args) throws IOException {
        Vertx vertx = Vertx.vertx();
        // The same context is used by start, through runOnContext, and by readInput below.
        Context context = vertx.getOrCreateContext();
        DeviceManagerStub devices = new DeviceManagerStub(Path.of("stubs/devices.json"));
        // start only runs later on the context, so readInput is reached before the server is up;
        // Integer.getInteger gives 8080 when the property is unset or not a number.
        context.runOnContext(v -> start(vertx, devices, RuleAgentService.create(), Integer.getInteger("port", 8080))
            .onSuccess(server -> System.out.println("serving on port " + server.actualPort()))
            .onFailure(e -> {
                // A failed startup prints the cause and ends the process with exit code 1.
                e.printStackTrace();
                System.exit(1);
            }));
        devices.readInput(context);
    }

    /**
     * Builds every part on the caller's Vert.x context, so no two threads touch the services' maps.
     */
    public static Future<HttpServer> start(Vertx vertx, DeviceManagerStub devices, RuleAgentService agent, int port) {
        RuleService rule = RuleService.create(new MemoryRuleDatabase());
        // The engine and the executor get the same sources: device images by method reference,
        // today's date from LocalDate::now, the rule service, the agent and the devices.
        RuleEngineService engine = RuleEngineService.create(vertx, devices::getImage, LocalDate::now, rule, agent, devices);
        RuleExecutor executor = RuleExecutor.create(vertx, devices::getImage, LocalDate::now, rule, agent, devices);
        // Each start runs only after the one before it succeeded, and the server listens only once
        // all three are up; any failure skips the rest and fails the returned future.
        return rule.start().compose(x -> agent.start()).compose(x -> engine.start()).compose(x -> vertx.createHttpServer()
            .requestHandler(new HttpHandler(new RuleResource(rule), new RulesResource(rule), new RuleExecuteResource(executor)))
            .listen(port));
    }
}
