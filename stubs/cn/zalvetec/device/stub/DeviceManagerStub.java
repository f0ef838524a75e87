// A plain stand-in for the gateway's devices, which are hardware: it keeps their shadows in memory,
// loaded from stubs/devices.json, prints what the rules set and invoke, and takes device reports
// from standard input.
package cn.zalvetec.device.stub;

import cn.zalvetec.device.typedef.listener.EventListener;
import cn.zalvetec.device.typedef.listener.PropertyListener;
import cn.zalvetec.device.typedef.manager.DeviceManager;
import cn.zalvetec.xiot.spec.device.Device;
import cn.zalvetec.xiot.spec.image.DeviceImage;
import cn.zalvetec.xiot.spec.operation.AbstractOperation;
import cn.zalvetec.xiot.spec.operation.ActionOperation;
import cn.zalvetec.xiot.spec.operation.EventOperation;
import cn.zalvetec.xiot.spec.operation.PropertyOperation;
import cn.zalvetec.xiot.spec.shadow.DeviceShadow;
import cn.zalvetec.xiot.spec.shadow.Shadow;
import cn.zalvetec.xiot.spec.where.Where;
import cn.zalvetec.xiot.spec.xid.PropertyID;

import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DeviceManagerStub implements DeviceManager {
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, DeviceImage> images = new HashMap<>();
    private final Map<String, Map<PropertyID, Object>> shadows = new HashMap<>();
    private final List<PropertyListener> propertyListeners = new ArrayList<>();
    private final List<EventListener> eventListeners = new ArrayList<>();

    public DeviceManagerStub(Path file) throws IOException {
        for (Object o : new JsonArray(Files.readString(file))) {
            JsonObject json = (JsonObject) o;
            Device device = new Device(json.getString("did"), json.getString("type"));
            DeviceImage image = new DeviceImage();
            Map<PropertyID, Object> shadow = new LinkedHashMap<>();
            for (Object p : json.getJsonArray("properties")) {
                JsonObject property = (JsonObject) p;
                shadow.put(new PropertyID(device.did(), property.getInteger("siid"), property.getInteger("piid")), property.getValue("value"));
                if (property.containsKey("min")) {
                    image.range(property.getInteger("siid"), property.getInteger("piid"), property.getDouble("min"), property.getDouble("max"));
                }
            }
            devices.put(device.did(), device);
            images.put(device.type(), image);
            shadows.put(device.did(), shadow);
        }
    }

    public Future<DeviceImage> getImage(Device device) {
        return Future.succeededFuture(images.get(device.type()));
    }

    /**
     * Hands each line of standard input to report on the context; blocks until the input ends.
     */
    public void readInput(Context context) {
        new BufferedReader(new InputStreamReader(System.in)).lines().forEach(line -> context.runOnContext(v -> report(line)));
    }

    /**
     * "property did siid piid json-value" sets the shadow and tells the property listeners, "event
     * did siid eiid" tells the event listeners; any other line prints these two forms.
     */
    public void report(String line) {
        String[] words = line.trim().split("\\s+", 5);
        try {
            if (words[0].equals("property") && words.length == 5 && shadows.containsKey(words[1])) {
                PropertyOperation property = new PropertyOperation(words[1], Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                    Json.decodeValue(words[4]));
                shadows.get(property.did()).put(property.pid(), property.value());
                propertyListeners.forEach(l -> l.onPropertyChanged("", Where.LOCAL, property));
                return;
            }
            if (words[0].equals("event") && words.length == 4) {
                EventOperation event = new EventOperation(words[1], Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                eventListeners.forEach(l -> l.onEventOccurred("", Where.LOCAL, event));
                return;
            }
        } catch (NumberFormatException | DecodeException e) {
            // falls through to the usage below
        }
        System.out.println("property <did> <siid> <piid> <json value>\nevent <did> <siid> <eiid>");
    }

    @Override
    public void addPropertyListener(PropertyListener listener) {
        propertyListeners.add(listener);
    }

    @Override
    public void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    @Override
    public Future<List<DeviceShadow>> getShadows(List<String> dids) {
        return Future.succeededFuture(dids.stream().filter(shadows::containsKey)
            .map(did -> new DeviceShadow(did, shadows(did))).collect(Collectors.toList()));
    }

    @Override
    public Future<List<Shadow>> getShadow(String did) {
        return Future.succeededFuture(shadows.containsKey(did) ? shadows(did) : List.of());
    }

    private List<Shadow> shadows(String did) {
        return shadows.get(did).entrySet().stream()
            .map(e -> new Shadow(e.getKey().siid(), e.getKey().piid(), e.getValue(), 0)).collect(Collectors.toList());
    }

    @Override
    public Future<AbstractOperation> setProperty(PropertyOperation operation) {
        Map<PropertyID, Object> shadow = shadows.get(operation.did());
        if (shadow == null || !shadow.containsKey(operation.pid())) {
            System.out.println(operation.did() + " " + operation.siid() + "." + operation.iid() + ": no such property");
            return Future.succeededFuture(operation.status(-404).description("no such property: " + operation.pid()));
        }
        shadow.put(operation.pid(), operation.value());
        System.out.println(operation.did() + " " + operation.siid() + "." + operation.iid() + " = " + operation.value());
        return Future.succeededFuture(operation.status(0));
    }

    @Override
    public Future<AbstractOperation> invokeAction(ActionOperation operation) {
        System.out.println(operation.did() + " " + operation.siid() + "." + operation.aiid() + " invoked");
        return Future.succeededFuture(operation.status(0));
    }

    @Override
    public Device getDevice(String did) {
        return devices.get(did);
    }
}
