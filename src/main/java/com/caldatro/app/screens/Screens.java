/*
 * Defines the app's screen identifiers: each Screen constant pairs a number with a display label,
 * and toString returns that label instead of the constant name.
 */
package com.caldatro.app.screens;

public class Screens {
    public static final boolean debugEnabled = true;

    public enum Screen {
        LANDING(0, "Landing"),
        LOGIN(1, "Login"),
        SIGN_UP(2, "Signup"),
        PUBLIC_JOBS(3, "Public-jobs"),

        DASHBOARD(4, "Dashboard"),
        JOBS(5, "Jobs"),
        SCHEDULE(6, "Schedule"),
        EXCEPTION_HOURS(7, "Exception-hours"),
        TIMESHEET(8, "Timesheet"),
        ADD_SHIFT(9, "Add-shift"),
        MY_JOB_SECTION(10, "My-job-section"),
        JOB_DETAILS(11, "Job-details"),
        JOB_SEARCH_FILTERS(12, "Job-search-filters"),
        NOTIFICATION_MESSAGE(13, "Notification-message"),

        SCHEDULE_RECURRING_HOURS(14, "Schedule-recurring-hours"),
        SCHEDULE_EXCEPTION_HOURS(16, "Schedule-exception-hours"),

        SCHEDULE_SHIFT_DETAILS(17, "Schedule-shift-details"),
        SCHEDULE_ADD_NEW_JOB(18, "Add-new-job"),

        TIMESHEET_DETAILS(19, "Timesheet-details"),
        TIMESHEET_DETAILS_SHIFT(20, "Timesheet-details-shift"),

        PROFILE(21, "Profile"),
        PROFILE_SETTINGS(22, "Profile-settings"),
        PROFILE_EDITOR(23, "Profile-editor"),
        PROFILE_ABOUT(24, "Profile-about"),
        PROFILE_PERSONAL_DATA(25, "Profile-personal-data"),
        PROFILE_USER_AGENCY(26, "Profile-user-agency"),

        MESSAGES(27, "Messages"),
        MESSAGE(28, "Message"),

        MAP(29, "Map"),

        UPDATE_REQUIRED(30, "Update-required");

        private final String label;

        Screen(int id, String labelView) {
            this.label = labelView;
        }

        @Override
        public String toString() {
            // Labels are hyphenated and may differ from constant names, for example
            // SCHEDULE_ADD_NEW_JOB gives "Add-new-job".
            return this.label;
        }
    }
}
