/*
 * Holds eight text fields and a count, read through getters named after weekdays and getId, plus
 * an array of seven day slots. The constructor fills only the slot array, and nothing in the class
 * assigns the other fields.
 */
package com.caldatro.app.persistence;

public class WeekSessions {
        private String summary;
        private String caption;
        private String title;
        private String note;
        private String footer;
        private String header;
        private Integer count;
        private String subtitle;

        private DaySlot[] days;

        /**
         * A non-static inner class with no state, so each slot holds a reference to its enclosing
         * WeekSessions.
         */
        private class DaySlot {
                public DaySlot() {}
        }

        public WeekSessions() {
            // Each of the seven indexes gets its own slot, so none of them is null.
            this.days = new DaySlot[7];
                this.days[0] = new DaySlot();
                this.days[1] = new DaySlot();
                this.days[2] = new DaySlot();
                this.days[3] = new DaySlot();
                this.days[4] = new DaySlot();
                this.days[5] = new DaySlot();
                this.days[6] = new DaySlot();
        }


        public String getSunday() {
                return this.summary;
        }

        public String getSaturday() {
                return subtitle;
        }

        public Integer getId() {
                return this.count;
        }

        public String getMonday() {
                return this.caption;
        }

        public String getTuesday() {
                return this.title;
        }

        public String getWednesday() {
                return this.note;
        }

        public String getFriday() {
                return footer;
        }

        public String getThursday() {
                return this.header;
        }

}
