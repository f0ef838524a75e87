/*
 * A property operation: its PropertyID is fixed at construction, while the value can be replaced
 * through the fluent setter, which returns this. did(), siid() and iid() read from the PropertyID,
 * with iid() giving its piid.
 */
package cn.zalvetec.xiot.spec.operation;

import cn.zalvetec.xiot.spec.xid.PropertyID;

public class PropertyOperation extends AbstractOperation {
    private final PropertyID pid;
    private Object value;

    public PropertyOperation(String did, int siid, int piid, Object value) {
        this.pid = new PropertyID(did, siid, piid);
        this.value = value;
    }

    public PropertyID pid() {
        return pid;
    }

    public String did() {
        return pid.did();
    }

    public int siid() {
        return pid.siid();
    }

    public int iid() {
        return pid.piid();
    }

    public Object value() {
        return value;
    }

    public PropertyOperation value(Object value) {
        this.value = value;
        return this;
    }
}
