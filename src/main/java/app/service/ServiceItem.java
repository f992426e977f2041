/*
 * A plain, mutable row for the service list; every field, status included, is a string.
 */
package app.service;

/**
 * One row of the service list; status is "0" awaiting reply, "1" closed or "2" replied.
 */
public class ServiceItem {
    public String date;
    public String sort;
    public String subject;
    public String status;
}
