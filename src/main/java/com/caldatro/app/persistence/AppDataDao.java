/*
 * Stores and reads four SQLite tables through Room: assignment rows as Session, check_offline rows
 * as Report, settings rows as Filter and log rows as AssignmentRecord. The constructor builds the
 * insert, delete and clear statements once and keeps them in final fields, so it must finish
 * before any method runs. Each write method runs one adapter or shared statement inside a database
 * transaction that commits only when the call returns normally. Each read method runs a fixed
 * SELECT and copies every cursor row into a new object, turning stored text into Date, Calendar or
 * Location and stored integers into booleans through DataConverter.
 */
package com.caldatro.app.persistence;

import android.database.Cursor;
import android.location.Location;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class AppDataDao implements SessionDao {

    /**
     * Adds one Report to check_offline and returns the row id SQLite gave it. If the adapter
     * throws, for example because INSERT OR ABORT hit a constraint, setTransactionSuccessful is
     * skipped and endTransaction in the finally rolls the insert back, so the exception reaches
     * the caller with nothing written.
     */
    @Override
    public long insertReport(Report report2) {
        // Room throws an exception here when the call comes from inside a coroutine-based
        // transaction, which this blocking method cannot join.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // insertAndReturnId fills the statement through the check_offline adapter's bind and
            // returns the rowid of the inserted row, which is how a caller learns the id of a
            // Report built without one.
            long identity = this.checkOfflineInsertionAdapter.insertAndReturnId(report2);
            // Reached only when the insert returned normally, so endTransaction below commits
            // instead of rolling back.
            this.__db.setTransactionSuccessful();
            return identity;
        } finally {
            // Runs on the success path and after an exception alike; without it the transaction
            // would stay open and hold the database.
            this.__db.endTransaction();
        }
    }

    /**
     * Same transaction pattern as insertReport, using the assignment adapter: the result is the
     * new row's id, and a conflict under INSERT OR ABORT surfaces as an exception after the
     * rollback.
     */
    @Override
    public long insertSession(Session assignment) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            long identity = this.assignmentInsertionAdapter.insertAndReturnId(assignment);
            this.__db.setTransactionSuccessful();
            return identity;
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Returns every check_offline row as a Report. The query has no ORDER BY, so the order is
     * whatever SQLite scans; an empty table gives an empty list, not null.
     */
    @Override
    public List<Report> getReports() {
        // Each column is aliased to its own name so that the getColumnIndexOrThrow lookups below
        // find it by that name.
        final String _sql = "SELECT `check_offline`.`_id` AS `_id`, `check_offline`.`assignment` AS `assignment`, `check_offline`.`assignment_title` AS `assignment_title`, `check_offline`.`action` AS `action`, `check_offline`.`status` AS `status`, `check_offline`.`time` AS `time`, `check_offline`.`location` AS `location`, `check_offline`.`accuracy` AS `accuracy`, `check_offline`.`picture` AS `picture`, `check_offline`.`isLocationPermissionsAccepted` AS `isLocationPermissionsAccepted`, `check_offline`.`timeCaptureEnabled` AS `timeCaptureEnabled` FROM check_offline";
        // Takes a pooled query object with zero bind arguments; it has to be handed back through
        // release in the finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        // The false flag means no copied cursor is made, and the null means the query cannot be
        // cancelled through a signal.
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            // Indexes are looked up once before the loop; getColumnIndexOrThrow throws
            // IllegalArgumentException when a column is absent, so a renamed column fails here
            // rather than producing misplaced data.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfAssignment = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment");
            final int _cursorIndexOfAssignmentTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_title");
            final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
            final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
            final int _cursorIndexOfPicture = CursorUtil.getColumnIndexOrThrow(_cursor, "picture");
            final int _cursorIndexOfIsLocationPermissionsAccepted = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocationPermissionsAccepted");
            final int _cursorIndexOfTimeCaptureEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "timeCaptureEnabled");
            // Sized from the row count so the list does not have to grow while it fills.
            final List<Report> _result = new ArrayList<>(_cursor.getCount());
            // moveToNext starts before the first row and returns false after the last, so an empty
            // result skips the loop entirely.
            while(_cursor.moveToNext()) {
                final Report _item;
                final String _tmpAssignment;
                // Each text column is checked with isNull first, so a SQL NULL is carried into the
                // Report as a Java null.
                if (_cursor.isNull(_cursorIndexOfAssignment)) {
                    _tmpAssignment = null;
                }
                else {
                    _tmpAssignment = _cursor.getString(_cursorIndexOfAssignment);
                }
                final String _tmpAssignmentTitle;
                if (_cursor.isNull(_cursorIndexOfAssignmentTitle)) {
                    _tmpAssignmentTitle = null;
                }
                else {
                    _tmpAssignmentTitle = _cursor.getString(_cursorIndexOfAssignmentTitle);
                }
                final String _tmpAction;
                if (_cursor.isNull(_cursorIndexOfAction)) {
                    _tmpAction = null;
                }
                else {
                    _tmpAction = _cursor.getString(_cursorIndexOfAction);
                }
                final String _tmpStatus;
                if (_cursor.isNull(_cursorIndexOfStatus)) {
                    _tmpStatus = null;
                }
                else {
                    _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                }
                final Date _tmpTime;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfTime)) {
                    _tmp = null;
                }
                else {
                    _tmp = _cursor.getString(_cursorIndexOfTime);
                }
                // The stored time text becomes a Date through DataConverter.toDate; for a NULL
                // column the converter receives null and decides what to return.
                _tmpTime = DataConverter.toDate(_tmp);
                final Location _tmpLocation;
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfLocation)) {
                    _tmp_1 = null;
                }
                else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfLocation);
                }
                // The location column is text; locationFromString turns it back into a Location.
                _tmpLocation = DataConverter.locationFromString(_tmp_1);
                final String _tmpAccuracy;
                if (_cursor.isNull(_cursorIndexOfAccuracy)) {
                    _tmpAccuracy = null;
                }
                else {
                    _tmpAccuracy = _cursor.getString(_cursorIndexOfAccuracy);
                }
                final byte[] _tmpPicture;
                if (_cursor.isNull(_cursorIndexOfPicture)) {
                    _tmpPicture = null;
                }
                else {
                    // The picture is read as raw bytes, matching bindBlob in the insert adapter.
                    _tmpPicture = _cursor.getBlob(_cursorIndexOfPicture);
                }
                final String _tmpIsLocationPermissionsAccepted;
                if (_cursor.isNull(_cursorIndexOfIsLocationPermissionsAccepted)) {
                    _tmpIsLocationPermissionsAccepted = null;
                }
                else {
                    _tmpIsLocationPermissionsAccepted = _cursor.getString(_cursorIndexOfIsLocationPermissionsAccepted);
                }
                final Boolean _tmpTimeCaptureEnabled;
                final int _tmp_2;
                // Unlike the text columns, timeCaptureEnabled is read with getInt and no isNull
                // check, and toBoolean maps the integer to a Boolean; the insert side writes the
                // same column as a long from fromBoolean.
                _tmp_2 = _cursor.getInt(_cursorIndexOfTimeCaptureEnabled);
                _tmpTimeCaptureEnabled = DataConverter.toBoolean(_tmp_2);
                // The constructor receives every selected column except _id, which is applied
                // afterwards through setId.
                _item = new Report(_tmpAssignment,_tmpAssignmentTitle,_tmpAction,_tmpStatus,_tmpTime,_tmpLocation,_tmpAccuracy,_tmpPicture,_tmpIsLocationPermissionsAccepted,_tmpTimeCaptureEnabled);
                final Integer _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                }
                else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                // A NULL _id gives setId(null); otherwise the stored integer is read with getInt.
                _item.setId(_tmpId);
                _result.add(_item);
            }
            // The finally block still runs after this return, so the cursor is closed before the
            // caller gets the list.
            return _result;
        } finally {
            // Closing the cursor and releasing the pooled query happen even when mapping a row
            // throws, so neither is left open.
            _cursor.close();
            _statement.release();
        }
    }

    // Deletes the given offline check by its _id and returns the number of rows removed.
    @Override
    public int updateReport(Report report2) {
        // Starts at zero and adds the adapter's count; with a single entity the result is just
        // that count.
        int total = 0;
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // handle binds the Report's id into DELETE WHERE _id = ? and returns rows changed: 1
            // when a row has that id, 0 when none does, and 0 for a null id because _id = NULL
            // matches no row in SQL.
            total = this.checkOfflineDeletionAdapter.handle(report2) + total;
            this.__db.setTransactionSuccessful();
            return total;
        } finally {
            this.__db.endTransaction();
        }
    }

    // Deletes every assignment row and returns the number of rows removed.
    @Override
    public int countSessions() {
        this.__db.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction starts and released in the
        // finally after endTransaction, so the compiled DELETE can be handed out again on the next
        // call.
        SupportSQLiteStatement _stmt = this.deleteAllAssignmentsStatement.acquire();
        this.__db.beginTransaction();
        try {
            // executeUpdateDelete returns the number of rows the DELETE changed: an empty
            // assignment table gives 0, three rows give 3.
            int total = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return total;
        } finally {
            this.__db.endTransaction();
            // Release comes after endTransaction so the statement is returned whether the delete
            // committed or threw.
            this.deleteAllAssignmentsStatement.release(_stmt);
        }
    }

    /**
     * Returns every assignment row as a Session; as in getReports there is no ORDER BY and an
     * empty table gives an empty list.
     */
    @Override
    public List<Session> getSessions() {
        final String _sql = "SELECT `assignment`.`billing_type` AS `billing_type`, `assignment`.`_id` AS `_id`, `assignment`.`id` AS `id`, `assignment`.`start_date` AS `start_date`, `assignment`.`end_date` AS `end_date`, `assignment`.`title` AS `title`, `assignment`.`description` AS `description`, `assignment`.`latitude` AS `latitude`, `assignment`.`longitude` AS `longitude`, `assignment`.`address` AS `address`, `assignment`.`company` AS `company`, `assignment`.`status` AS `status`, `assignment`.`action` AS `action`, `assignment`.`pay_rate` AS `pay_rate`, `assignment`.`currency` AS `currency`, `assignment`.`last_check` AS `last_check`, `assignment`.`pic_in_req` AS `pic_in_req`, `assignment`.`pic_out_req` AS `pic_out_req`, `assignment`.`checked` AS `checked`, `assignment`.`timeCaptureEnabled` AS `timeCaptureEnabled`, `assignment`.`show_pay_rate` AS `show_pay_rate`, `assignment`.`show_client_name` AS `show_client_name`, `assignment`.`show_location` AS `show_location` FROM assignment";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfBillingType = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_type");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            // Two id columns exist: _id is the integer later passed to setSessionId, while id is
            // text passed as the Session constructor's first argument.
            final int _cursorIndexOfIdSession = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
            final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
            final int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
            final int _cursorIndexOfPayRate = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_rate");
            final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
            final int _cursorIndexOfLastCheck = CursorUtil.getColumnIndexOrThrow(_cursor, "last_check");
            final int _cursorIndexOfPicInReq = CursorUtil.getColumnIndexOrThrow(_cursor, "pic_in_req");
            final int _cursorIndexOfPicOutReq = CursorUtil.getColumnIndexOrThrow(_cursor, "pic_out_req");
            final int _cursorIndexOfChecked = CursorUtil.getColumnIndexOrThrow(_cursor, "checked");
            final int _cursorIndexOfTimeCaptureEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "timeCaptureEnabled");
            final int _cursorIndexOfShowPayRate = CursorUtil.getColumnIndexOrThrow(_cursor, "show_pay_rate");
            final int _cursorIndexOfShowClientName = CursorUtil.getColumnIndexOrThrow(_cursor, "show_client_name");
            final int _cursorIndexOfShowLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "show_location");
            final List<Session> _result = new ArrayList<>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Session _item;
                final String _tmpIdSession;
                if (_cursor.isNull(_cursorIndexOfIdSession)) {
                    _tmpIdSession = null;
                }
                else {
                    _tmpIdSession = _cursor.getString(_cursorIndexOfIdSession);
                }
                final Calendar _tmpStartDate;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfStartDate)) {
                    _tmp = null;
                }
                else {
                    _tmp = _cursor.getString(_cursorIndexOfStartDate);
                }
                // start_date, end_date and last_check are stored as text and each goes through
                // DataConverter.toCalendar, the counterpart of fromCalendar in the insert adapter.
                _tmpStartDate = DataConverter.toCalendar(_tmp);
                final Calendar _tmpEndDate;
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfEndDate)) {
                    _tmp_1 = null;
                }
                else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfEndDate);
                }
                _tmpEndDate = DataConverter.toCalendar(_tmp_1);
                final String _tmpTitle;
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                    _tmpTitle = null;
                }
                else {
                    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                final String _tmpDescription;
                if (_cursor.isNull(_cursorIndexOfDescription)) {
                    _tmpDescription = null;
                }
                else {
                    _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                }
                final String _tmpLatitude;
                if (_cursor.isNull(_cursorIndexOfLatitude)) {
                    _tmpLatitude = null;
                }
                else {
                    // latitude and longitude are kept as strings, not numbers, matching bindString
                    // in the insert adapter.
                    _tmpLatitude = _cursor.getString(_cursorIndexOfLatitude);
                }
                final String _tmpLongitude;
                if (_cursor.isNull(_cursorIndexOfLongitude)) {
                    _tmpLongitude = null;
                }
                else {
                    _tmpLongitude = _cursor.getString(_cursorIndexOfLongitude);
                }
                final String _tmpAddress;
                if (_cursor.isNull(_cursorIndexOfAddress)) {
                    _tmpAddress = null;
                }
                else {
                    _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
                }
                final String _tmpCompany;
                if (_cursor.isNull(_cursorIndexOfCompany)) {
                    _tmpCompany = null;
                }
                else {
                    _tmpCompany = _cursor.getString(_cursorIndexOfCompany);
                }
                final String _tmpStatus;
                if (_cursor.isNull(_cursorIndexOfStatus)) {
                    _tmpStatus = null;
                }
                else {
                    _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                }
                final String _tmpAction;
                if (_cursor.isNull(_cursorIndexOfAction)) {
                    _tmpAction = null;
                }
                else {
                    _tmpAction = _cursor.getString(_cursorIndexOfAction);
                }
                final String _tmpPayRate;
                if (_cursor.isNull(_cursorIndexOfPayRate)) {
                    _tmpPayRate = null;
                }
                else {
                    _tmpPayRate = _cursor.getString(_cursorIndexOfPayRate);
                }
                final String _tmpCurrency;
                if (_cursor.isNull(_cursorIndexOfCurrency)) {
                    _tmpCurrency = null;
                }
                else {
                    _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
                }
                final Calendar _tmpLastCheck;
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfLastCheck)) {
                    _tmp_2 = null;
                }
                else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfLastCheck);
                }
                _tmpLastCheck = DataConverter.toCalendar(_tmp_2);
                final boolean _tmpPicInReq;
                final Boolean _tmp_3;
                // Each flag is read with getInt, turned into a Boolean by toBoolean and then
                // unboxed into a primitive boolean, so toBoolean must not return null here or the
                // unboxing throws NullPointerException.
                _tmp_3 = DataConverter.toBoolean(_cursor.getInt(_cursorIndexOfPicInReq));
                _tmpPicInReq = _tmp_3;
                final boolean _tmpPicOutReq;
                final Boolean _tmp_5;
                _tmp_5 = DataConverter.toBoolean(_cursor.getInt(_cursorIndexOfPicOutReq));
                _tmpPicOutReq = _tmp_5;
                final boolean _tmpChecked;
                final Boolean _tmp_7;
                _tmp_7 = DataConverter.toBoolean(_cursor.getInt(_cursorIndexOfChecked));
                _tmpChecked = _tmp_7;
                final boolean _tmpTimeCaptureEnabled;
                final Boolean _tmp_9;
                _tmp_9 = DataConverter.toBoolean(_cursor.getInt(_cursorIndexOfTimeCaptureEnabled));
                _tmpTimeCaptureEnabled = _tmp_9;
                final boolean _tmpShowPayRate;
                final Boolean _tmp_11;
                _tmp_11 = DataConverter.toBoolean(_cursor.getInt(_cursorIndexOfShowPayRate));
                _tmpShowPayRate = _tmp_11;
                final boolean _tmpShowClientName;
                final Boolean _tmp_13;
                _tmp_13 = DataConverter.toBoolean(_cursor.getInt(_cursorIndexOfShowClientName));
                _tmpShowClientName = _tmp_13;
                final boolean _tmpShowLocation;
                final Boolean _tmp_15;
                _tmp_15 = DataConverter.toBoolean(_cursor.getInt(_cursorIndexOfShowLocation));
                _tmpShowLocation = _tmp_15;
                // The argument order must follow the Session constructor; the two columns left
                // out, billing_type and _id, are applied through setters below.
                _item = new Session(_tmpIdSession,_tmpStartDate,_tmpEndDate,_tmpTitle,_tmpDescription,_tmpLatitude,_tmpLongitude,_tmpAddress,_tmpCompany,_tmpStatus,_tmpAction,_tmpPayRate,_tmpCurrency,_tmpLastCheck,_tmpPicInReq,_tmpPicOutReq,_tmpChecked,_tmpTimeCaptureEnabled,_tmpShowPayRate,_tmpShowClientName,_tmpShowLocation);
                final String _tmpLocale;
                if (_cursor.isNull(_cursorIndexOfBillingType)) {
                    _tmpLocale = null;
                }
                else {
                    _tmpLocale = _cursor.getString(_cursorIndexOfBillingType);
                }
                // The billing_type column is read back through setLocale, while the insert adapter
                // takes the same column from getLocale.
                _item.setLocale(_tmpLocale);
                final Integer _tmpSessionId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpSessionId = null;
                }
                else {
                    _tmpSessionId = _cursor.getInt(_cursorIndexOfId);
                }
                // setSessionId receives null when _id is NULL; the insert adapter binds
                // getSessionId back into that same _id column at position 2.
                _item.setSessionId(_tmpSessionId);
                _result.add(_item);
            }
            // As in getReports, the finally block closes the cursor and releases the query after
            // the list is built.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Database that every statement and transaction in this class runs against.
     */
    private final RoomDatabase __db;
    /**
     * Inserts a Session into assignment with INSERT OR ABORT; used by insertSession.
     */
    private final EntityInsertionAdapter<Session> assignmentInsertionAdapter;
    /**
     * Parameterless DELETE FROM assignment; used by countSessions.
     */
    private final SharedSQLiteStatement deleteAllAssignmentsStatement;
    /**
     * Deletes one check_offline row matched by _id; used by updateReport.
     */
    private final EntityDeletionOrUpdateAdapter<Report> checkOfflineDeletionAdapter;
    /**
     * Inserts a Report into check_offline; used by insertReport.
     */
    private final EntityInsertionAdapter<Report> checkOfflineInsertionAdapter;
    /**
     * Writes a Filter into settings with INSERT OR REPLACE; used by insertRecord.
     */
    private final EntityInsertionAdapter<Filter> settingInsertionAdapter;
    /**
     * Inserts an AssignmentRecord into log; used by insertItem.
     */
    private final EntityInsertionAdapter<AssignmentRecord> logInsertionAdapter;

    /**
     * Returns an immutable empty list; adding to it throws UnsupportedOperationException.
     */
    public static List<Class<?>> getEmptyClasses() {
        return Collections.emptyList();
    }

    /**
     * Builds each statement wrapper around the given database; the wrappers hold only their SQL
     * and binding code, and a statement is compiled when it is first acquired.
     */
    public AppDataDao(final RoomDatabase _db) {
        // Assigned first because every adapter below is constructed from __db.
        this.__db = _db;
        assignmentInsertionAdapter = new EntityInsertionAdapter<Session>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, Session value) {
                // Bind positions 1 to 23 must line up with the column list in createQuery: 1 is
                // billing_type, 2 is _id, 3 is id, and so on; moving a bind or a column without
                // the other writes values into the wrong columns.
                if (value.getLocale() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getLocale());
                }
                if (value.getSessionId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, value.getSessionId());
                }
                if (value.getLabel() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getLabel());
                }
                final String _tmp;
                // Calendars go through fromCalendar; when it returns null the column receives SQL
                // NULL.
                _tmp = DataConverter.fromCalendar(value.getStartTime());
                if (_tmp == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, _tmp);
                }
                final String _tmp_1;
                _tmp_1 = DataConverter.fromCalendar(value.getEndTime());
                if (_tmp_1 == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, _tmp_1);
                }
                if (value.getNotes() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getNotes());
                }
                if (value.getAddress() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getAddress());
                }
                if (value.getLatitude() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getLatitude());
                }
                if (value.getLongitude() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getLongitude());
                }
                if (value.getCategory() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getCategory());
                }
                if (value.getDescription() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getDescription());
                }
                if (value.getReference() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.getReference());
                }
                if (value.getAction() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, value.getAction());
                }
                if (value.getSuffix() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, value.getSuffix());
                }
                if (value.getPrefix() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, value.getPrefix());
                }
                final String _tmp_2;
                _tmp_2 = DataConverter.fromCalendar(value.getDeadline());
                if (_tmp_2 == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, _tmp_2);
                }
                final int _tmp_3;
                // Booleans are stored as 1 or 0; for example a pinned Session binds 1 at position
                // 17, the pic_in_req column, which getSessions reads back with getInt and
                // toBoolean.
                _tmp_3 = (value.isPinned()) ? 1 : 0;
                statement.bindLong(17, _tmp_3);
                final int _tmp_4;
                _tmp_4 = (value.isArchived()) ? 1 : 0;
                statement.bindLong(18, _tmp_4);
                final int _tmp_5;
                _tmp_5 = (value.isCompleted()) ? 1 : 0;
                statement.bindLong(19, _tmp_5);
                final int _tmp_6;
                _tmp_6 = (value.isDeleted()) ? 1 : 0;
                statement.bindLong(20, _tmp_6);
                final int _tmp_7;
                _tmp_7 = (value.isAccepted()) ? 1 : 0;
                statement.bindLong(21, _tmp_7);
                final int _tmp_8;
                _tmp_8 = (value.isReminded()) ? 1 : 0;
                statement.bindLong(22, _tmp_8);
                final int _tmp_9;
                _tmp_9 = (value.isSynced()) ? 1 : 0;
                statement.bindLong(23, _tmp_9);
            }

            @Override
            public String createQuery() {
                // INSERT OR ABORT makes a row that breaks a constraint fail the statement with an
                // exception instead of replacing anything; the calling transaction then rolls
                // back.
                return "INSERT OR ABORT INTO `assignment` (`billing_type`,`_id`,`id`,`start_date`,`end_date`,`title`,`description`,`latitude`,`longitude`,`address`,`company`,`status`,`action`,`pay_rate`,`currency`,`last_check`,`pic_in_req`,`pic_out_req`,`checked`,`timeCaptureEnabled`,`show_pay_rate`,`show_client_name`,`show_location`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        // Built but not kept; no method of this class uses it.
        final EntityInsertionAdapter<WeekSessions> __insertionAdapterOfWeekSessions = new EntityInsertionAdapter<WeekSessions>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, WeekSessions value) {
                // Binds the id, then the seven day strings from Sunday to Saturday at positions 2
                // to 8, in the order of the availability column list.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }
                if (value.getSunday() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getSunday());
                }
                if (value.getMonday() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getMonday());
                }
                if (value.getTuesday() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getTuesday());
                }
                if (value.getWednesday() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getWednesday());
                }
                if (value.getThursday() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getThursday());
                }
                if (value.getFriday() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getFriday());
                }
                if (value.getSaturday() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getSaturday());
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `availability` (`_id`,`sunday`,`monday`,`tuesday`,`wednesday`,`thursday`,`friday`,`saturday`) VALUES (?,?,?,?,?,?,?,?)";
            }
        };
        this.checkOfflineInsertionAdapter = new EntityInsertionAdapter<Report>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, Report value) {
                // Position 1 is _id; the remaining ten follow the check_offline column order in
                // createQuery.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }
                if (value.getTitle() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getTitle());
                }
                if (value.getBody() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getBody());
                }
                if (value.getCategory() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getCategory());
                }
                if (value.getStatus() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getStatus());
                }
                final String _tmp;
                // The time is written by dateToLocalString and getReports parses it with toDate,
                // so the two converters must agree on the text format or stored times will not
                // read back.
                _tmp = DataConverter.dateToLocalString(value.getCreatedAt());
                if (_tmp == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, _tmp);
                }
                final String _tmp_1;
                // fromLocation turns the Location into text that getReports later passes to
                // locationFromString; the two must stay inverse to each other.
                _tmp_1 = DataConverter.fromLocation(value.getLocation());
                if (_tmp_1 == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, _tmp_1);
                }
                if (value.getAccuracy() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getAccuracy());
                }
                if (value.getPicture() == null) {
                    statement.bindNull(9);
                } else {
                    // The picture bytes are stored as a BLOB without conversion.
                    statement.bindBlob(9, value.getPicture());
                }
                if (value.getToken() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getToken());
                }
                final long _tmp_2;
                // fromBoolean returns a long, bound at position 11, the timeCaptureEnabled column.
                _tmp_2 = DataConverter.fromBoolean(value.isFlagged());
                statement.bindLong(11, _tmp_2);
            }

            @Override
            public String createQuery() {
                // A Report that breaks a uniqueness constraint in check_offline makes the insert
                // throw rather than overwrite the existing row.
                return "INSERT OR ABORT INTO `check_offline` (`_id`,`assignment`,`assignment_title`,`action`,`status`,`time`,`location`,`accuracy`,`picture`,`isLocationPermissionsAccepted`,`timeCaptureEnabled`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        this.settingInsertionAdapter = new EntityInsertionAdapter<Filter>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, Filter value) {
                // Binds entity, keyword and value in that order; each null becomes SQL NULL.
                if (value.getEntity() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getEntity());
                }
                if (value.getKeyword() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getKeyword());
                }
                if (value.getValue() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getValue());
                }
            }

            @Override
            public String createQuery() {
                // INSERT OR REPLACE deletes a row that conflicts on a unique or primary key before
                // inserting, so when entity and keyword form the key, saving the same pair twice
                // leaves one row holding the newer value, which getSetting then returns.
                return "INSERT OR REPLACE INTO `settings` (`entity`,`keyword`,`value`) VALUES (?,?,?)";
            }
        };
        this.logInsertionAdapter = new EntityInsertionAdapter<AssignmentRecord>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, AssignmentRecord value) {
                // Binds twelve values in the order of the log column list; position 12 carries
                // getComment into the response column.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }
                if (value.getAssignmentId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getAssignmentId());
                }
                if (value.getAssignmentTitle() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getAssignmentTitle());
                }
                if (value.getAction() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getAction());
                }
                if (value.getStatus() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getStatus());
                }
                // local_time and server_time are stored exactly as the strings the record holds,
                // with no converter.
                if (value.getLocalTime() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getLocalTime());
                }
                if (value.getServerTime() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getServerTime());
                }
                if (value.getType() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getType());
                }
                final String _tmp;
                // The location is stored as the text fromLocation produces; getItems rebuilds it
                // with locationFromString.
                _tmp = DataConverter.fromLocation(value.getLocation());
                if (_tmp == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, _tmp);
                }
                if (value.getAccuracy() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getAccuracy());
                }
                if (value.getLocationPermissionsAccepted() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getLocationPermissionsAccepted());
                }
                if (value.getComment() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.getComment());
                }
            }

            @Override
            public String createQuery() {
                // getItems reads these rows back, newest _id first.
                return "INSERT OR ABORT INTO `log` (`_id`,`assignment_id`,`assignment_title`,`action`,`status`,`local_time`,`server_time`,`type`,`location`,`accuracy`,`isLocationPermissionsAccepted`,`response`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        this.checkOfflineDeletionAdapter = new EntityDeletionOrUpdateAdapter<Report>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, Report value) {
                // Only the id is bound because the DELETE matches on _id alone; the other Report
                // fields do not affect which row is removed.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `check_offline` WHERE `_id` = ?";
            }
        };
        // Built but not kept; no method of this class uses it.
        new EntityDeletionOrUpdateAdapter<AssignmentRecord>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, AssignmentRecord value) {
                // Binds only the id, for a DELETE matching log rows on _id.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `log` WHERE `_id` = ?";
            }
        };
        // Overriding only createQuery is enough because the statement takes no parameters.
        this.deleteAllAssignmentsStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM assignment";
            }
        };
        // Built but not kept; no method of this class uses it.
        final SharedSQLiteStatement __preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM availability";
            }
        };
    }

    /**
     * Returns the value stored for one entity and keyword pair, or null when no row matches; a row
     * whose value is NULL also gives null, so the result alone cannot tell those two cases apart.
     */
    @Override
    public String getSetting(String entity, String keyword) {
        final String _sql = "SELECT value FROM settings WHERE entity = ? AND keyword = ? LIMIT 1";
        // Two bind slots, filled below in the order the placeholders appear in the SQL.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        // A null entity or keyword is bound as NULL, and because entity = NULL is never true in
        // SQL, such a lookup finds no row and returns null.
        if (entity == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, entity);
        }
        if (keyword == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, keyword);
        }
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final String _result;
            // moveToFirst is false for an empty result, which leads to the null branch; LIMIT 1
            // means at most one row is read even if several match.
            if(_cursor.moveToFirst()) {
                final String _tmp;
                // value is the only selected column, so it is read by position 0 rather than by
                // name.
                if (_cursor.isNull(0)) {
                    _tmp = null;
                }
                else {
                    _tmp = _cursor.getString(0);
                }
                _result = _tmp;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Saves a Filter through the settings adapter inside a transaction and returns the row id of
     * the inserted row, including when it replaced an earlier one.
     */
    @Override
    public long insertRecord(Filter record) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            long identity = this.settingInsertionAdapter.insertAndReturnId(record);
            this.__db.setTransactionSuccessful();
            return identity;
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Appends an AssignmentRecord to log inside a transaction and returns its new row id; a
     * constraint conflict throws after the rollback.
     */
    @Override
    public long insertItem(AssignmentRecord item) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            long identity = this.logInsertionAdapter.insertAndReturnId(item);
            this.__db.setTransactionSuccessful();
            return identity;
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Returns at most 50 log rows, highest _id first: with ids 1 to 120 stored it returns 120 down
     * to 71, and with only 10 rows it returns all 10.
     */
    @Override
    public List<AssignmentRecord> getItems() {
        final String _sql = "SELECT `log`.`_id` AS `_id`, `log`.`assignment_id` AS `assignment_id`, `log`.`assignment_title` AS `assignment_title`, `log`.`action` AS `action`, `log`.`status` AS `status`, `log`.`local_time` AS `local_time`, `log`.`server_time` AS `server_time`, `log`.`type` AS `type`, `log`.`location` AS `location`, `log`.`accuracy` AS `accuracy`, `log`.`isLocationPermissionsAccepted` AS `isLocationPermissionsAccepted`, `log`.`response` AS `response` FROM log ORDER BY _id DESC LIMIT 50";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfAssignmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_id");
            final int _cursorIndexOfAssignmentTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "assignment_title");
            final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfLocalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "local_time");
            final int _cursorIndexOfServerTime = CursorUtil.getColumnIndexOrThrow(_cursor, "server_time");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
            final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
            final int _cursorIndexOfIsLocationPermissionsAccepted = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocationPermissionsAccepted");
            final int _cursorIndexOfResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "response");
            final List<AssignmentRecord> _result = new ArrayList<>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final AssignmentRecord _item;
                final String _tmpAssignmentId;
                if (_cursor.isNull(_cursorIndexOfAssignmentId)) {
                    _tmpAssignmentId = null;
                }
                else {
                    _tmpAssignmentId = _cursor.getString(_cursorIndexOfAssignmentId);
                }
                final String _tmpAssignmentTitle;
                if (_cursor.isNull(_cursorIndexOfAssignmentTitle)) {
                    _tmpAssignmentTitle = null;
                }
                else {
                    _tmpAssignmentTitle = _cursor.getString(_cursorIndexOfAssignmentTitle);
                }
                final String _tmpAction;
                if (_cursor.isNull(_cursorIndexOfAction)) {
                    _tmpAction = null;
                }
                else {
                    _tmpAction = _cursor.getString(_cursorIndexOfAction);
                }
                final String _tmpStatus;
                if (_cursor.isNull(_cursorIndexOfStatus)) {
                    _tmpStatus = null;
                }
                else {
                    _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                }
                final String _tmpLocalTime;
                if (_cursor.isNull(_cursorIndexOfLocalTime)) {
                    _tmpLocalTime = null;
                }
                else {
                    _tmpLocalTime = _cursor.getString(_cursorIndexOfLocalTime);
                }
                final String _tmpServerTime;
                if (_cursor.isNull(_cursorIndexOfServerTime)) {
                    _tmpServerTime = null;
                }
                else {
                    _tmpServerTime = _cursor.getString(_cursorIndexOfServerTime);
                }
                final String _tmpType;
                if (_cursor.isNull(_cursorIndexOfType)) {
                    _tmpType = null;
                }
                else {
                    _tmpType = _cursor.getString(_cursorIndexOfType);
                }
                final Location _tmpLocation;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfLocation)) {
                    _tmp = null;
                }
                else {
                    _tmp = _cursor.getString(_cursorIndexOfLocation);
                }
                // The location text is rebuilt into a Location the same way getReports does it.
                _tmpLocation = DataConverter.locationFromString(_tmp);
                final String _tmpAccuracy;
                if (_cursor.isNull(_cursorIndexOfAccuracy)) {
                    _tmpAccuracy = null;
                }
                else {
                    _tmpAccuracy = _cursor.getString(_cursorIndexOfAccuracy);
                }
                final String _tmpIsLocationPermissionsAccepted;
                if (_cursor.isNull(_cursorIndexOfIsLocationPermissionsAccepted)) {
                    _tmpIsLocationPermissionsAccepted = null;
                }
                else {
                    _tmpIsLocationPermissionsAccepted = _cursor.getString(_cursorIndexOfIsLocationPermissionsAccepted);
                }
                final String _tmpResponse;
                if (_cursor.isNull(_cursorIndexOfResponse)) {
                    _tmpResponse = null;
                }
                else {
                    _tmpResponse = _cursor.getString(_cursorIndexOfResponse);
                }
                // The constructor takes eleven columns; _id is left out and applied with setId
                // below, so each record carries its stored id.
                _item = new AssignmentRecord(_tmpAssignmentId,_tmpAssignmentTitle,_tmpAction,_tmpStatus,_tmpLocalTime,_tmpServerTime,_tmpType,_tmpLocation,_tmpAccuracy,_tmpIsLocationPermissionsAccepted,_tmpResponse);
                final Integer _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                }
                else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query released whether mapping finished or
            // threw.
            _cursor.close();
            _statement.release();
        }
    }
}
