package cn.zalvetec.xiot.spec.operation;

/**
 * An operation and its result: status 0 until a device or the engine sets another.
 */
public abstract class AbstractOperation {
    /**
     * An int field, so status starts at 0.
     */
    private int status;
    private String description;

    public int status() {
        return status;
    }

    public AbstractOperation status(int status) {
        this.status = status;
        return this;
    }

    public AbstractOperation description(String description) {
        this.description = description;
        return this;
    }

    /**
     * Returns nothing, unlike the one-argument setters, so it cannot be chained.
     */
    public void status(int status, String description) {
        this.status = status;
        this.description = description;
    }
}
