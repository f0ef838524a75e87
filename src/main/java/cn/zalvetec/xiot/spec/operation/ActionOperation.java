/*
 * Names an action by device id, service id and action id. Status and description come from
 * AbstractOperation.
 */
package cn.zalvetec.xiot.spec.operation;

public class ActionOperation extends AbstractOperation {
    private final String did;
    private final int siid;
    private final int aiid;

    public ActionOperation(String did, int siid, int aiid) {
        this.did = did;
        this.siid = siid;
        this.aiid = aiid;
    }

    public String did() {
        return did;
    }

    public int siid() {
        return siid;
    }

    public int aiid() {
        return aiid;
    }
}
