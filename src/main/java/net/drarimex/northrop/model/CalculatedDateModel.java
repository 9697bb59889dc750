/*
 * Carries four values fixed at construction: a DateTime in myUTCCurTime, an int myDayOfWeek, and
 * the srvcStart and srvcEnd DateTime pair, all read through getters with no setters.
 */
package net.drarimex.northrop.model;

import org.joda.time.DateTime;

public class CalculatedDateModel {
    private DateTime myUTCCurTime;
    private int myDayOfWeek;
    private DateTime srvcStart;
    private DateTime srvcEnd;

    /**
     * Stores the arguments as given, with no null checks and no check that srvcStart comes before
     * srvcEnd.
     */
    public CalculatedDateModel(DateTime myUTCCurTime, int myDayOfWeek, DateTime srvcStart, DateTime srvcEnd) {
        this.myUTCCurTime = myUTCCurTime;
        this.myDayOfWeek = myDayOfWeek;
        this.srvcStart = srvcStart;
        this.srvcEnd = srvcEnd;
    }

    public DateTime getMyUTCCurTime() {
        return myUTCCurTime;
    }

    public int getMyDayOfWeek() {
        return myDayOfWeek;
    }

    public DateTime getSrvcStart() {
        return srvcStart;
    }

    public DateTime getSrvcEnd() {
        return srvcEnd;
    }
}
