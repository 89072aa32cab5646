/*
 * Converts java.util.Date values to and from JSON strings in this pattern with a numeric zone
 * offset, keeping only the calendar day. Serializing prints midnight of the date in the default
 * zone, and parsing reads back a LocalDate whose toDate gives midnight in the default zone. An
 * empty string stands for null in both directions.
 */
package com.obsatro.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class JsonDateWithTimeZoneSerializer implements JsonDeserializer<Date>, JsonSerializer<Date> {

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    @Override
    public Date deserialize(final JsonElement jsonElement, final Type type,
                            final JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        final String dateAsString = jsonElement.getAsString();
        // parseLocalDate still requires the time and offset fields in the input but then discards
        // them, so only the day survives.
        return dateAsString.length() == 0 ? null : DATE_FORMAT.parseLocalDate(dateAsString).toDate();
    }

    @Override
    public JsonElement serialize(final Date date, final Type type, final JsonSerializationContext jsonSerializationContext) {
        final String retVal;
        if (date == null) {
            retVal = "";
        } else {
            retVal = DATE_FORMAT.print(new LocalDate(date).toDateTimeAtStartOfDay());
        }
        return new JsonPrimitive(retVal);
    }
}
