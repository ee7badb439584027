/*
 * Carries one calculator result from the models to CalculatorResultBox. It holds the due date, the
 * headline message, whether title rows show, optional LMP and ultrasound due dates, and the
 * gestational age in days with its label.
 */
package org.zalvatec.component.eddcalculator.ui.resultbox;

import java.util.Date;

public class ResultItem{
	private boolean showTitles;
	private Date resultDate;
	/**
	 * Defaults to empty, which CalculatorResultBox.setResults treats as no result, leaving the
	 * panel as it was.
	 */
	private String resultMsg = "";
	private Date eddLMPDate;
	private Date eddUltrasoundDate;
	
	/**
	 * Gestational age in days; the default of 0 makes setTitles hide the lower title row.
	 */
	private int gestAge;
	/**
	 * Label placed into the lower title's format string, such as "LMP" or "Ultrasound" from the
	 * models.
	 */
	private String gestAgeString;
	
	public ResultItem() {
	}

	public ResultItem(Date resultDate, String resultMsg, boolean showTitles) {
		this.resultDate = resultDate;
		this.resultMsg = resultMsg;
		this.showTitles=showTitles;
	}

	public Date getResultDate() {
		return resultDate;
	}
	
	public void setResultDate(Date date) {
		this.resultDate = date;
	}
	
	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String msg){
		this.resultMsg = msg;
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
