/*
 * Callback receiving a trace id, a Where and the changed property.
 */
package cn.zalvetec.device.typedef.listener;

import cn.zalvetec.xiot.spec.operation.PropertyOperation;
import cn.zalvetec.xiot.spec.where.Where;

public interface PropertyListener {
    void onPropertyChanged(String traceId, Where where, PropertyOperation property);
}
