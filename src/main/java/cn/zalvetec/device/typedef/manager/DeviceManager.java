/*
 * Device access the rule code is written against. It covers registering property and event
 * listeners, and reading shadows for several devices or for one. setProperty and invokeAction send
 * a property write or an action call, and each completes with an operation. getDevice answers
 * directly, while every other lookup returns a future.
 */
package cn.zalvetec.device.typedef.manager;

import cn.zalvetec.device.typedef.listener.EventListener;
import cn.zalvetec.device.typedef.listener.PropertyListener;
import cn.zalvetec.xiot.spec.device.Device;
import cn.zalvetec.xiot.spec.operation.AbstractOperation;
import cn.zalvetec.xiot.spec.operation.ActionOperation;
import cn.zalvetec.xiot.spec.operation.PropertyOperation;
import cn.zalvetec.xiot.spec.shadow.DeviceShadow;
import cn.zalvetec.xiot.spec.shadow.Shadow;

import io.vertx.core.Future;

import java.util.List;

public interface DeviceManager {
    void addPropertyListener(PropertyListener listener);

    void addEventListener(EventListener listener);

    Future<List<DeviceShadow>> getShadows(List<String> dids);

    Future<List<Shadow>> getShadow(String did);

    Future<AbstractOperation> setProperty(PropertyOperation operation);

    Future<AbstractOperation> invokeAction(ActionOperation operation);

    /**
     * Null when the device is unknown.
     */
    Device getDevice(String did);
}
