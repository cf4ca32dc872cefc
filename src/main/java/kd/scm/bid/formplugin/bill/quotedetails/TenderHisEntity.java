/*
 * Serializable holder for one quote-history row: an id, a section name, a round number and an
 * online bid detail id. QuoteDetailsViewEdit passes lists of these between form events as fastjson
 * strings, which relies on the getter and setter pairs.
 */
package kd.scm.bid.formplugin.bill.quotedetails;

import java.io.Serializable;

public class TenderHisEntity implements Serializable {
	
	private Long supplierId;
	
	private String sectionName;
	
	/**
	 * Boxed, so it may be null; sorting by it in QuoteDetailsViewEdit unboxes it.
	 */
	private Integer rounds;

	private Long onlineDetailId;

	public Long getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(Long supplierId) {
		this.supplierId = supplierId;
	}

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public Integer getRounds() {
		return rounds;
	}

	public void setRounds(Integer rounds) {
		this.rounds = rounds;
	}

	public Long getOnlineDetailId() {
		return onlineDetailId;
	}

	public void setOnlineDetailId(Long onlineDetailId) {
		this.onlineDetailId = onlineDetailId;
	}

	@Override
	public String toString() {
		return "TenderHisEntity{" +
				"supplierId=" + supplierId +
				", sectionName='" + sectionName + '\'' +
				", rounds=" + rounds +
				", onlineDetailId=" + onlineDetailId +
				'}';
	}
}
