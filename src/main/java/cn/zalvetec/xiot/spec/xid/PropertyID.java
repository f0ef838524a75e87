/*
 * Names a property by did, siid and piid. Record equality lets it serve as a map key.
 */
package cn.zalvetec.xiot.spec.xid;

public record PropertyID(String did, int siid, int piid) {
}
