/*
 * Storage operations that DataRepository runs off the main thread. The insert methods return a row
 * id, which callers treat as success when it is above zero.
 */
package com.caldatro.app.persistence;

import java.util.List;

public interface SessionDao {
    long insertRecord(Filter filter);

    long insertSession(Session session);

    List<Session> getSessions();

    long insertReport(Report report);

    public int updateReport(Report report);

    long insertItem(AssignmentRecord item);

    public List<AssignmentRecord> getItems();

    public List<Report> getReports();

    public String getSetting(String category,String name);

    int countSessions();
}
