package cn.zalvetec.xiot.spec.operation;

import java.util.ArrayList;
import java.util.List;

public class AbstractOperationUtils {
    /**
     * An ArrayOperation, nested ones too, flattened into its operations; null gives an empty list.
     */
    public static List<AbstractOperation> toList(AbstractOperation operation) {
        List<AbstractOperation> list = new ArrayList<>();
        if (operation instanceof ArrayOperation array) {
            // Nested arrays flatten depth first, in order: [a, [b, c]] gives [a, b, c]. The
            // arrays' own status is dropped, and null members add nothing.
            array.operations().forEach(o -> list.addAll(toList(o)));
        } else if (operation != null) {
            list.add(operation);
        }
        return list;
    }
}
