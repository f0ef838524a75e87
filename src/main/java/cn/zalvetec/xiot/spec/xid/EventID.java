/*
 * Names an event by did, siid and eiid. Record equality lets it serve as a map key.
 */
package cn.zalvetec.xiot.spec.xid;

public record EventID(String did, int siid, int eiid) {
}
