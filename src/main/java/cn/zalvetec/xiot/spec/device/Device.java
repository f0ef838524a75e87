/*
 * Record pairing a device id with its type string.
 */
package cn.zalvetec.xiot.spec.device;

public record Device(String did, String type) {
}
