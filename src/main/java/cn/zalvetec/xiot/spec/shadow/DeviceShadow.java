/*
 * Pairs a device id with the list of its property shadows.
 */
package cn.zalvetec.xiot.spec.shadow;

import java.util.List;

public record DeviceShadow(String did, List<Shadow> shadows) {
}
