package kd.epm.eb.common.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class ConvertUtils {
    private static final LocalDate OA_BASE = LocalDate.of(1899, 12, 30);

    private ConvertUtils() {
    }

    /**
     * OLE automation date: days since 1899-12-30 plus the fraction of the day, in the default
     * time zone.
     */
    public static double convertToOADate(Date date) {
        LocalDateTime time = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        long days = ChronoUnit.DAYS.between(OA_BASE, time.toLocalDate());
        // 86,400,000,000,000 is the number of nanoseconds in a day. For example, 1900-01-01 12:00
        // gives 2 days plus 0.5, so 2.5.
        return days + time.toLocalTime().toNanoOfDay() / 86_400_000_000_000d;
    }
}
