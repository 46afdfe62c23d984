/*
 * Checks the notification log store: pages come newest first at the requested size, clearOldLogs
 * removes entries past the age limit, and deleteNotificationLogs empties the table.
 */
package com.branorix.bubblefication.Data;

import com.branorix.bubblefication.BubbleTestBase;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class AppDbTest extends BubbleTestBase {

    private void log(String title, long time) {
        NotificationLog log = new NotificationLog();
        log.Title = title;
        log.DateTime = time;
        AppDb.getInstance(context).insertNotificationLog(log);
    }

    @Test
    public void logsPageNewestFirstAndOldOnesAreCleared() {
        long now = System.currentTimeMillis();
        // Two days in milliseconds: 2 * 24 * 60 * 60 * 1000 = 172800000.
        log("old", now - 2 * 24 * 60 * 60 * 1000L);
        for (int i = 1; i <= 24; i++)
            log("log " + i, now);
        AppDb db = AppDb.getInstance(context);

        List<NotificationLog> first = db.getNotificationLogs(0, 20);
        assertEquals(20, first.size());
        assertEquals("log 24", first.get(0).Title);
        List<NotificationLog> second = db.getNotificationLogs(20, 20);
        // Offset 20 leaves logs 4 to 1 plus the old entry, which comes last as the oldest.
        assertEquals(5, second.size());
        assertEquals("old", second.get(4).Title);

        // With 1, the two-day-old entry goes and the 24 current ones stay.
        db.clearOldLogs(1);
        assertEquals(24, db.getNotificationLogCount());
        db.deleteNotificationLogs();
        assertEquals(0, db.getNotificationLogCount());
    }
}
