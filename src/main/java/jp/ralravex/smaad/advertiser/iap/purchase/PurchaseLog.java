/*
 * Holds one purchase record as an entity with a count, a date stored as a long and an integer
 * status, each zero until its setter is called.
 */
package jp.ralravex.smaad.advertiser.iap.purchase;

import jp.ralravex.smaad.util.model.Entity;

/**
 * 購入ログ.
 *
 */
public class PurchaseLog extends Entity {

	private int count = 0;

	private long date = 0;

	private int status = 0;

	public int getCount() {

		return count;
	}

	public void setCount(int count) {

		this.count = count;
	}

	public void setDate(long date) {

		this.date = date;
	}

	public long getDate() {

		return date;
	}

	public void setStatus(int status) {

		this.status = status;
	}

	public int getStatus() {

		return status;
	}

}
