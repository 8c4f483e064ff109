// Stand-in for the secure-mail service's client library (Converters), which can't be had here: only the members this project calls.
package com.cz.cgm.clickboxapi.common.util;

import com.google.gson.Gson;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

public class Converters {
    public static String objectToJson(Object object) {
        return new Gson().toJson(object);
    }

    /**
     * A zoned ISO date-time as the local time of this machine.
     */
    public static LocalDateTime zdtToLocal(String zonedDateTime) {
        return ZonedDateTime.parse(zonedDateTime).withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
    }

    /**
     * A local time of this machine as the same instant in UTC.
     */
    public static LocalDateTime convertToUtc(LocalDateTime localDateTime) {
        return localDateTime.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
    }
}
