/*
 * Mutable result passed from the calculation to the results screen; the no-argument constructor
 * leaves the dates null, gestAge 0 and resultMsg empty.
 */
package org.zalvatec.component.indicateddeliveries.calculators;

import java.util.Date;

public class ResultItem {
    private Date eddLMPDate;
    private Date eddUltrasoundDate;
    private Date resultDate;
    /**
     * Gestational age in days as set by the calculator; it is negative when an entered due date is
     * more than 280 days ahead.
     */
    private int gestAge;
    /**
     * Written as weeks, a space, then days over 7, for example "35 5/7"; it stays null until a
     * calculation sets it.
     */
    private String gestAgeString;
    /**
     * Defaults to an empty string rather than null, though the three-argument constructor stores
     * whatever it receives.
     */
    private String resultMsg = "";
    private boolean showTitles;

    public ResultItem() {
    }

    public ResultItem(Date resultDate, String resultMsg, boolean showTitles) {
        this.resultDate = resultDate;
        this.resultMsg = resultMsg;
        this.showTitles = showTitles;
    }

    public Date getResultDate() {
        return resultDate;
    }

    public void setResultDate(Date resultDate) {
        this.resultDate = resultDate;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public boolean isShowTitles() {
        return showTitles;
    }

    public void setShowTitles(boolean showTitles) {
        this.showTitles = showTitles;
    }

    public Date getEddLMPDate() {
        return eddLMPDate;
    }

    public void setEddLMPDate(Date eddLMPDate) {
        this.eddLMPDate = eddLMPDate;
    }

    public Date getEddUltrasoundDate() {
        return eddUltrasoundDate;
    }

    public void setEddUltrasoundDate(Date eddUltrasoundDate) {
        this.eddUltrasoundDate = eddUltrasoundDate;
    }

    public int getGestAge() {
        return gestAge;
    }

    public void setGestAge(int gestAge) {
        this.gestAge = gestAge;
    }

    public String getGestAgeString() {
        return gestAgeString;
    }

    public void setGestAgeString(String gestAgeString) {
        this.gestAgeString = gestAgeString;
    }
}
