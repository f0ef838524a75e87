/*
 * Supplies today's date, so tests can pin day conditions to any date.
 */
package cn.zalvetec.xiot.spec.time.service;

import java.time.LocalDate;

public interface DayService {
    LocalDate today();
}
