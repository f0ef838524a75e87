/*
 * Scales a source property's value onto a sink property by linear interpolation between their
 * ranges. Each Context holds a device, a property id, an optional value and a device image. Both
 * images must be set through image(...) before compute runs, because range() reads them. compute
 * writes its result into the sink's value.
 */
package cn.zalvetec.xiot.spec.rule.execute.autoscaling;

import cn.zalvetec.xiot.spec.device.Device;
import cn.zalvetec.xiot.spec.error.IotError;
import cn.zalvetec.xiot.spec.image.DeviceImage;
import cn.zalvetec.xiot.spec.xid.PropertyID;

/**
 * Maps the source value from the source property's range onto the sink property's range.
 */
public record Autoscaling(Context source, Context sink) {
    /**
     * Linear; the sink value is a whole number when the ends of the sink's range are.
     */
    public void compute() {
        // Each range is {min, max} from the image. A property with no range stops compute with an
        // IotError before any arithmetic.
        double[] from = source.range();
        double[] to = sink.range();
        // A value that is not a Number, such as the string "50", is refused here.
        if (!(source.value instanceof Number number)) {
            throw new IotError("not a number: " + source.value);
        }
        // Source 50 in 0..100 onto 1..255 gives 1 + 50 * 254 / 100 = 128.0.
        double value = to[0] + (number.doubleValue() - from[0]) * (to[1] - to[0]) / (from[1] - from[0]);
        // Math.round of a double gives a Long, so whole-number ends yield 128L. Otherwise the
        // Double is kept.
        sink.value = to[0] % 1 == 0 && to[1] % 1 == 0 ? (Object) Math.round(value) : (Object) value;
    }

    public static class Context {
        private final Device device;
        private final PropertyID pid;
        private Object value;
        /**
         * This is the only mutable link. It stays null until image(...) is called.
         */
        private DeviceImage image;

        public Context(Device device, PropertyID pid, Object value) {
            this.device = device;
            this.pid = pid;
            this.value = value;
        }

        public Context(Device device, PropertyID pid) {
            this(device, pid, null);
        }

        public Device device() {
            return device;
        }

        public void image(DeviceImage image) {
            this.image = image;
        }

        public Object value() {
            return value;
        }

        /**
         * Looks up the pair siid and piid from pid. The device's type is used only in the error
         * text.
         */
        private double[] range() {
            double[] range = image.range(pid.siid(), pid.piid());
            if (range == null) {
                throw new IotError("no range in the image of " + device.type() + " for " + pid);
            }
            return range;
        }
    }
}
