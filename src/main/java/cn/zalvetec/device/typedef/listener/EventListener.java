/*
 * Callback receiving a trace id, a Where and the event that occurred.
 */
package cn.zalvetec.device.typedef.listener;

import cn.zalvetec.xiot.spec.operation.EventOperation;
import cn.zalvetec.xiot.spec.where.Where;

public interface EventListener {
    void onEventOccurred(String traceId, Where where, EventOperation event);
}
