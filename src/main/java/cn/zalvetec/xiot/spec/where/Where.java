/*
 * Says where a change came from. LOCAL is the only value.
 */
package cn.zalvetec.xiot.spec.where;

public enum Where {
    LOCAL
}
