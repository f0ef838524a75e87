package cn.zalvetec.xiot.spec.image;

import java.util.HashMap;
import java.util.Map;

/**
 * The description of a device type, as far as autoscaling needs it: the value range of each
 * property, by siid and piid.
 */
public class DeviceImage {
    /**
     * Keyed "siid.piid": siid 2 and piid 11 give "2.11", which stays apart from siid 21 and piid
     * 1, "21.1".
     */
    private final Map<String, double[]> ranges = new HashMap<>();

    /**
     * A later call for the same pair replaces the range. Min and max are not checked for order.
     */
    public DeviceImage range(int siid, int piid, double min, double max) {
        ranges.put(siid + "." + piid, new double[]{min, max});
        return this;
    }

    /**
     * Returns {min, max}, or null when the property has no range.
     */
    public double[] range(int siid, int piid) {
        return ranges.get(siid + "." + piid);
    }
}
