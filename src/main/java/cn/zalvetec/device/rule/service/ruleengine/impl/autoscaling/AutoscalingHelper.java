/*
 * Entry point for autoscaling: create wraps a device-to-image loader in the implementation, and
 * compute returns the given autoscaling once both device images are loaded and its sink value is
 * computed.
 */
package cn.zalvetec.device.rule.service.ruleengine.impl.autoscaling;

import cn.zalvetec.device.rule.service.ruleengine.impl.autoscaling.impl.AutoscalingHelperImpl;
import cn.zalvetec.xiot.spec.device.Device;
import cn.zalvetec.xiot.spec.image.DeviceImage;
import cn.zalvetec.xiot.spec.rule.execute.autoscaling.Autoscaling;

import io.vertx.core.Future;

import java.util.function.Function;

public interface AutoscalingHelper {
    static AutoscalingHelper create(Function<Device, Future<DeviceImage>> getImage) {
        return new AutoscalingHelperImpl(getImage);
    }

    Future<Autoscaling> compute(Autoscaling autoscaling);
}
