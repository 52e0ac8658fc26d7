/*
 * Holds the user's message choice in one of two shapes, told apart by selectedAll, which only the
 * second constructor sets.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;

import java.io.Serializable;
import java.util.List;

/**
 * What the user chose: either the messages in smsList, or (selectedAll) every message matching
 * the time range and keyword except those in smsList.
 */
public class SmsChooseResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean selectedAll;
	private List<Sms> smsList;
	/**
	 * A null end leaves that side of the range open, as buildTimeAndKeywordWhere treats it.
	 */
	private Long startTime;
	private Long endTime;
	private String keyword;
	private int allSmsListSize;

	public SmsChooseResult(List<Sms> smsList) {
		this.smsList = smsList;
	}

	public SmsChooseResult(Long startTime, Long endTime, String keyword, int allSmsListSize, List<Sms> excluded) {
		this.selectedAll = true;
		this.startTime = startTime;
		this.endTime = endTime;
		this.keyword = keyword;
		this.allSmsListSize = allSmsListSize;
		// Here smsList holds the exclusions: 200 matching messages with 3 unticked give a list of
		// 3.
		this.smsList = excluded;
	}

	public boolean isSelectedAll() {
		return selectedAll;
	}

	public List<Sms> getSmsList() {
		return smsList;
	}

	public Long getStartTime() {
		return startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public String getKeyword() {
		return keyword;
	}

	public int getAllSmsListSize() {
		return allSmsListSize;
	}
}
