/*
 * Holds one date-group row for the home list: dateGroup carries the day text that starts a group,
 * and dateHeader is an optional second label.
 */
package com.welravex.blood.home;

public class DateGroupHome {
    private String dateHeader;
    private String dateGroup;

    /**
     * Leaves dateHeader null.
     */
    public DateGroupHome(String dateGroup) {
        this.dateGroup = dateGroup;
    }

    public DateGroupHome(String dateHeader, String dateGroup) {
        this.dateHeader = dateHeader;
        this.dateGroup = dateGroup;
    }

    public String getDateHeader() {
        return dateHeader;
    }

    public void setDateHeader(String dateHeader) {
        this.dateHeader = dateHeader;
    }

    public String getDateGroup() {
        return dateGroup;
    }

    public void setDateGroup(String dateGroup) {
        this.dateGroup = dateGroup;
    }
}
