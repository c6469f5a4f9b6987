/*
 * Exercises DataRepository against the local database under Robolectric. Every repository call is
 * asynchronous and reports through a ResultCallback, which the run helper turns into a blocking
 * call that also asserts success. One test writes an assignment, an offline check, a log entry and
 * filter settings, and reads each back field by field. The other fills every table and confirms
 * that clearDatabase leaves each one empty for a newly made repository. Because the database
 * instance is shared between tests, the @Before wipes it first.
 */
package com.caldatro.app.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.caldatro.app.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

/**
 * The local database as the screens use it: through DataRepository, opened by CaldatroDB.getInstance.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRepositoryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The database instance outlives a test, so each test starts logged out, as after a logout. */
    @Before
    public void startLoggedOut() {
        new DataRepository(context).clearDatabase();
    }

    /** Runs one repository call and waits, as a screen does, for its callback on the main thread. */
    private static Object run(Consumer<ResultCallback> call) {
        // Slot 0 holds the completion flag and slot 1 the data; waitFor polls slot 0, so the data
        // is stored before the flag that releases the wait.
        final Object[] result = new Object[2];
        call.accept((completed, data) -> {
            result[1] = data;
            result[0] = completed;
        });
        AppTestSupport.waitFor(() -> result[0] != null);
        // A call that reports failure stops the test here, so callers only ever receive data from
        // successful calls.
        assertTrue((Boolean) result[0]);
        return result[1];
    }

    private static Calendar at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time, including milliseconds, so the built times are exact and
        // compare equal after the round trip.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, 0);
        return calendar;
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private Session storedAssignment(DataRepository repository) {
        // The seven trailing booleans are read back in the same order by isPinned through isSynced
        // in the round-trip test.
        Session assignment = new Session("A-17", at(2030, Calendar.MARCH, 4, 8, 0), at(2030, Calendar.MARCH, 4, 16, 30),
                "Night porter", "Front desk cover", "51.5", "-0.12", "1 High Street", "Grand Hotel", "PENDING",
                "CHECKIN", "12.50", "GBP", at(2030, Calendar.MARCH, 4, 7, 45), true, false, true, false, false, true, false);
        // The locale is not a constructor argument, so it is set separately to be checked with the
        // other text fields.
        assignment.setLocale("HOURLY");
        run(callback -> repository.updateCurrentAssignment(assignment, callback));
        return assignment;
    }

    private Report offlineCheck() {
        // A fixed creation time and a three-byte picture let the stored check be compared exactly
        // after reading.
        return new Report("A-17", "Night porter", "CHECKIN", "LATE", new Date(1900000000000L),
                location(51.5, -0.12), "8.0", new byte[]{1, 2, 3}, "true", Boolean.TRUE);
    }

    @Test
    public void storedRowsReadBackAsWritten() {
        DataRepository repository = new DataRepository(context);

        Session written = storedAssignment(repository);
        Session read = (Session) run(repository::loadCurrentAssignment);
        // Each getter is paired with the constructor argument at the same position, so this list
        // records which getter returns which stored value.
        assertEquals(Arrays.asList("A-17", "Night porter", "Front desk cover", "51.5", "-0.12", "1 High Street",
                        "Grand Hotel", "PENDING", "CHECKIN", "12.50", "GBP", "HOURLY"),
                Arrays.asList(read.getLabel(), read.getNotes(), read.getAddress(), read.getLatitude(),
                        read.getLongitude(), read.getCategory(), read.getDescription(), read.getReference(),
                        read.getAction(), read.getSuffix(), read.getPrefix(), read.getLocale()));
        // Calendars are compared by their millisecond value, which ignores any other Calendar
        // settings that might differ after loading.
        assertEquals(written.getStartTime().getTimeInMillis(), read.getStartTime().getTimeInMillis());
        assertEquals(written.getEndTime().getTimeInMillis(), read.getEndTime().getTimeInMillis());
        assertEquals(written.getDeadline().getTimeInMillis(), read.getDeadline().getTimeInMillis());
        assertEquals(Arrays.asList(true, false, true, false, false, true, false),
                Arrays.asList(read.isPinned(), read.isArchived(), read.isCompleted(), read.isDeleted(),
                        read.isAccepted(), read.isReminded(), read.isSynced()));

        run(callback -> repository.insertCheck(offlineCheck(), callback));
        List<Report> checks = (List<Report>) run(repository::getPendingChecks);
        assertEquals(1, checks.size());
        Report check = checks.get(0);
        assertEquals(Arrays.asList("A-17", "Night porter", "CHECKIN", "LATE", "8.0", "true", true),
                Arrays.asList(check.getTitle(), check.getBody(), check.getCategory(), check.getStatus(),
                        check.getAccuracy(), check.getToken(), check.isFlagged()));
        assertEquals(1900000000000L, check.getCreatedAt().getTime());
        assertEquals(51.5, check.getLocation().getLatitude(), 0);
        assertEquals(-0.12, check.getLocation().getLongitude(), 0);
        assertArrayEquals(new byte[]{1, 2, 3}, check.getPicture());
        // A synchronised check is deleted by its id.
        run(callback -> repository.deleteCheck(check, callback));
        assertTrue(((List<Report>) run(repository::getPendingChecks)).isEmpty());

        // saveLog stores the check as a log entry together with a type and a comment, which come
        // back as getType and getComment.
        run(callback -> repository.saveLog(offlineCheck(), "OFFLINE", "stored offline", callback));
        List<AssignmentRecord> log = (List<AssignmentRecord>) run(repository::loadAssignmentRecords);
        assertEquals(1, log.size());
        AssignmentRecord entry = log.get(0);
        assertEquals(Arrays.asList("A-17", "Night porter", "CHECKIN", "LATE", "OFFLINE", "true", "stored offline"),
                Arrays.asList(entry.getAssignmentId(), entry.getAssignmentTitle(), entry.getAction(),
                        entry.getStatus(), entry.getType(), entry.getLocationPermissionsAccepted(), entry.getComment()));
        // The entry keeps the check's time as the UTC text produced by
        // DataConverter.dateToUtcString, not as a Date.
        assertEquals(DataConverter.dateToUtcString(new Date(1900000000000L)), entry.getServerTime());
        assertEquals(51.5, entry.getLocation().getLatitude(), 0);

        run(callback -> repository.saveRecord("filter", "Keywords", "cook", callback));
        // Saving under the same keyword replaces the value.
        run(callback -> repository.saveRecord("filter", "Keywords", "cook waiter", callback));
        run(callback -> repository.saveRecord("filter", "Location", "25", callback));
        assertEquals("cook waiter", run(callback -> repository.loadSetting("filter", "Keywords", callback)));
        HashMap<String, Object> filters = (HashMap<String, Object>) run(repository::loadFilters);
        // loadFilters splits the stored keywords on the space and parses the Location value as a
        // number: "cook waiter" gives [cook, waiter] and "25" gives a radius of 25.
        assertEquals(Arrays.asList("cook", "waiter"), filters.get("filtering"));
        assertEquals(25, filters.get("radius"));
    }

    @Test
    public void clearDatabaseEmptiesEverything() {
        DataRepository repository = new DataRepository(context);
        storedAssignment(repository);
        run(callback -> repository.insertCheck(offlineCheck(), callback));
        run(callback -> repository.saveLog(offlineCheck(), "ONLINE", "ok", callback));
        run(callback -> repository.saveRecord("filter", "Keywords", "cook", callback));

        // clearDatabase reports its outcome as a return value rather than through a callback.
        assertTrue(repository.clearDatabase());

        // A new repository shows that the data is gone from the database itself, not only from the
        // first instance.
        DataRepository reopened = new DataRepository(context);
        assertNull(run(reopened::loadCurrentAssignment));
        assertTrue(((List<Report>) run(reopened::getPendingChecks)).isEmpty());
        assertTrue(((List<AssignmentRecord>) run(reopened::loadAssignmentRecords)).isEmpty());
        final Object[] keywords = {null};
        // A missing setting reports false, which run would treat as a failure, so this callback is
        // waited for by hand.
        reopened.loadSetting("filter", "Keywords", (found, value) -> keywords[0] = found);
        AppTestSupport.waitFor(() -> keywords[0] != null);
        assertFalse((Boolean) keywords[0]);
    }
}
