package com.ixdelin.mobile.module.common.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

/**
 * Reminders as events of the device's calendar (the caller holds the calendar permissions).
 */
public class NotificationHelper {

    public interface Callback {
        void onFailed(Error e);

        void onSuccess();

        enum Error {
            /** The calendar may not be read or written. */
            NO_PERMISSION,
            /** The device has no calendar account to put the event in. */
            NO_CALENDAR,
            /** The event could not be written, or there was none to delete. */
            FAILED
        }
    }

    /** Adds an event from start to end with a reminder the given minutes before the start. */
    public static void addCalendarEvent(Context context, String title, String description, long start, long end,
                                        int reminderMinutes, Callback callback) {
        try {
            ContentResolver resolver = context.getContentResolver();
            long calendarId = findCalendarId(resolver);
            if (calendarId < 0) {
                callback.onFailed(Callback.Error.NO_CALENDAR);
                return;
            }
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            event.put(CalendarContract.Events.TITLE, title);
            event.put(CalendarContract.Events.DESCRIPTION, description);
            event.put(CalendarContract.Events.DTSTART, start);
            event.put(CalendarContract.Events.DTEND, end);
            event.put(CalendarContract.Events.HAS_ALARM, 1);
            event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, event);
            if (eventUri == null) {
                callback.onFailed(Callback.Error.FAILED);
                return;
            }
            ContentValues reminder = new ContentValues();
            reminder.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(eventUri));
            reminder.put(CalendarContract.Reminders.MINUTES, reminderMinutes);
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
            callback.onSuccess();
        } catch (SecurityException e) {
            callback.onFailed(Callback.Error.NO_PERMISSION);
        } catch (IllegalArgumentException e) {
            // no calendar provider on this device
            callback.onFailed(Callback.Error.NO_CALENDAR);
        }
    }

    /** Deletes the events with this title and start that addCalendarEvent wrote. */
    public static void deleteCalendarEvent(Context context, String title, String description, long start, Callback callback) {
        try {
            int deleted = context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI,
                    CalendarContract.Events.TITLE + "=? AND " + CalendarContract.Events.DESCRIPTION + "=? AND "
                            + CalendarContract.Events.DTSTART + "=?",
                    new String[]{title, description, String.valueOf(start)});
            if (deleted > 0) {
                callback.onSuccess();
            } else {
                callback.onFailed(Callback.Error.FAILED);
            }
        } catch (SecurityException e) {
            callback.onFailed(Callback.Error.NO_PERMISSION);
        } catch (IllegalArgumentException e) {
            // no calendar provider on this device
            callback.onFailed(Callback.Error.NO_CALENDAR);
        }
    }

    private static long findCalendarId(ContentResolver resolver) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
            return -1;
        } catch (IllegalArgumentException e) {
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
