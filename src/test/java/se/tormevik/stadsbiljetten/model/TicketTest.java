/*
 * Checks that a ticket's validity end respects a daily expiry time: the end is the next 04:00 in
 * Swedish time that is at least the validity (90 minutes) after the start.
 */
package se.tormevik.stadsbiljetten.model;

import org.junit.Test;

import java.time.LocalDateTime;
import java.time.ZoneId;

import se.tormevik.stadsbiljetten.AppTestCase;

import static org.junit.Assert.assertEquals;

public class TicketTest extends AppTestCase {

    /** A ticket valid 90 minutes, but at most until 04:00 (minute 240 of the day, Swedish time). */
    @Test
    public void expiryMinuteEndsTheNextDayWhenLessThanTheValidityIsLeft() {
        // Starting at 01:00, 180 minutes remain until 04:00, more than 90, so it ends at 04:00 the
        // same day. At 03:00 only 60 minutes remain, so it ends at 04:00 the next day. At 05:00,
        // 04:00 has already passed, so it also ends the next day.
        Ticket ticket = new Ticket.TicketBuilder().withValidityMinutes(90).withExpiryMinute(240).build();

        assertEquals(stockholm(10, 4), ticket.computeValidityPeriod(stockholm(10, 1)).getEnd());
        assertEquals(stockholm(11, 4), ticket.computeValidityPeriod(stockholm(10, 3)).getEnd());
        assertEquals(stockholm(11, 4), ticket.computeValidityPeriod(stockholm(10, 5)).getEnd());
    }

    /**
     * Converts a whole hour of wall-clock time in the Stockholm zone to epoch millis, so
     * daylight-saving offsets come from the zone rules.
     */
    private static long stockholm(int day, int hour) {
        return LocalDateTime.of(2026, 3, day, hour, 0).atZone(ZoneId.of("Europe/Stockholm")).toInstant().toEpochMilli();
    }
}
