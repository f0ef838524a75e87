/*
 * Groups operations, which may themselves be arrays; AbstractOperationUtils.toList flattens the
 * nesting into one list.
 */
package cn.zalvetec.xiot.spec.operation;

import java.util.List;

public class ArrayOperation extends AbstractOperation {
    private final List<AbstractOperation> operations;

    public ArrayOperation(List<AbstractOperation> operations) {
        this.operations = operations;
    }

    public List<AbstractOperation> operations() {
        return operations;
    }
}
