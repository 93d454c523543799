package ru.lorrorex.schoolwalletapi.api.data;

/**
 * Describes one shift: its id, the subscriber and name, and two report totals, one for approved
 * and one for repaid sales.
 */
public class Shift {
    private int shiftid;
    private int subscriberid;
    private String subscribername;
    private ReportList approved;
    private ReportList repaid;

    public int getShiftid() {
        return shiftid;
    }

    public int getSubscriberid() {
        return subscriberid;
    }

    public String getSubscribername() {
        return subscribername;
    }

    public ReportList getApproved() {
        return approved;
    }

    public ReportList getRepaid() {
        return repaid;
    }
}
