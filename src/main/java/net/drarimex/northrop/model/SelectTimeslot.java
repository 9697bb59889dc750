package net.drarimex.northrop.model;

/**
 * One row of the time slot list: its day and time texts and whether it is the chosen one.
 */
public class SelectTimeslot {

    private String day;
    private String time;
    private boolean checked;

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
