// Stand-in for the platform framework's date helpers (com.taurus.core.util), which no registry serves:
// epoch seconds of day and month boundaries in the machine's zone.
package com.taurus.core.util;

import java.time.LocalDate;
import java.time.ZoneId;

public class DateUtils {
    private static int seconds(LocalDate day) {
        return (int) day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    public static int getBeginDay() {
        return seconds(LocalDate.now());
    }

    public static int getEndDay() {
        return seconds(LocalDate.now().plusDays(1));
    }

    public static int getBeginLastday() {
        return seconds(LocalDate.now().minusDays(1));
    }

    public static int getBeginMonth() {
        return seconds(LocalDate.now().withDayOfMonth(1));
    }

    public static int getBeginLastMonth() {
        return seconds(LocalDate.now().withDayOfMonth(1).minusMonths(1));
    }
}
