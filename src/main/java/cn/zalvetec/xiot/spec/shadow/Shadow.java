/*
 * Holds one property's value, keyed by siid and piid, together with a status.
 */
package cn.zalvetec.xiot.spec.shadow;

public record Shadow(int siid, int piid, Object value, int status) {
}
