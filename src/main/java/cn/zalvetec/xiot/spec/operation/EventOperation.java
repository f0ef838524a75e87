/*
 * An event occurrence whose EventID is built once, at construction, from did, siid and eiid.
 */
package cn.zalvetec.xiot.spec.operation;

import cn.zalvetec.xiot.spec.xid.EventID;

public class EventOperation extends AbstractOperation {
    private final EventID eid;

    public EventOperation(String did, int siid, int eiid) {
        this.eid = new EventID(did, siid, eiid);
    }

    public EventID eid() {
        return eid;
    }
}
