/*
 * Fills an autoscaling's source and sink with device images fetched through the injected loader,
 * then asks the autoscaling to compute its sink value. compute drives the flow: loadImages fetches
 * the source image first and asks for the sink image only after that succeeds, then compute runs
 * on the same object and the result future carries that object back. An image failure or an
 * IotError from the calculation is logged and then fails the returned future.
 */
package cn.zalvetec.device.rule.service.ruleengine.impl.autoscaling.impl;

import cn.zalvetec.device.rule.service.ruleengine.impl.autoscaling.AutoscalingHelper;
import cn.zalvetec.xiot.spec.device.Device;
import cn.zalvetec.xiot.spec.error.IotError;
import cn.zalvetec.xiot.spec.image.DeviceImage;
import cn.zalvetec.xiot.spec.rule.execute.autoscaling.Autoscaling;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.impl.logging.Logger;
import io.vertx.core.impl.logging.LoggerFactory;

import java.util.function.Function;

public class AutoscalingHelperImpl implements AutoscalingHelper {
    private static final String TAG = AutoscalingHelperImpl.class.getSimpleName();
    private static final Logger logger = LoggerFactory.getLogger(TAG);
    /**
     * Supplied by the caller and called once per device, source first, then sink.
     */
    private final Function<Device, Future<DeviceImage>> getImage;

    public AutoscalingHelperImpl(Function<Device, Future<DeviceImage>> getImage) {
        this.getImage = getImage;
    }

    @Override
    public Future<Autoscaling> compute(Autoscaling autoscaling) {
        Promise<Autoscaling> promise = Promise.promise();
        loadImages(autoscaling).onSuccess(result -> {
            try {
                // Compute runs only after both source and sink images are set by loadImages.
                result.compute();
                logger.info("计算缩放值: " + result.sink().value());
                // The completed value is the caller's own autoscaling object, now holding the sink
                // value that compute set.
                promise.complete(result);
            } catch (IotError e) {
                logger.info("计算缩放值失败: " + e.getMessage());
                promise.fail(e);
            }
        }).onFailure(e -> {
            logger.info("读取设备定义失败: " + e.getMessage());
            promise.fail(e);
        });
        return promise.future();
    }

    // Loads the device images of source and sink one after the other
    private Future<Autoscaling> loadImages(Autoscaling autoscaling) {
        Promise<Autoscaling> promise = Promise.promise();
        getImage.apply(autoscaling.source().device()).compose(x -> {
            // If the sink image then fails, the source image stays set on the object while the
            // future fails.
            autoscaling.source().image(x);
            return getImage.apply(autoscaling.sink().device());
        }).onSuccess(image -> {
            autoscaling.sink().image(image);
            promise.complete(autoscaling);
        }).onFailure(promise::fail);
        return promise.future();
    }
}
