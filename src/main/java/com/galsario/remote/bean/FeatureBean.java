/*
 * Holds one feature record, filled from a database cursor row, from a parsed XML feature, or
 * copied field by field through clone. Remaining time is kept as a decimal string of seconds, and
 * _timeBase holds the wall-clock milliseconds at which that string was stored, so an expiry moment
 * can be rebuilt later. getStatus, isValid and the private helpers all parse that same string, and
 * they treat an empty value as a feature with no time limit. FeatureList wraps a list of these
 * records as one Serializable object.
 */
package com.galsario.remote.bean;

import android.database.Cursor;
import android.text.TextUtils;

import com.galsario.remote.fulong.xml.FulongFeature;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class FeatureBean implements Serializable {
	private static final long serialVersionUID = 1L;

 	public final static int FEATURES_ST_RS_UNEXPIRED = 0;
	public final static int FEATURES_ST_NS_UNEXPIRED = 1;
	public final static int FEATURES_ST_RS_EXPIRED = 2;
	public final static int FEATURES_ST_NS_EXPIRED = 3;
	public final static int FEATURES_ST_UNPURCHASED = -2;
	public final static int FEATURES_ST_PERMANENT = -1;
	public final static int FEATURES_ST_UNKNOWN = -3;

	public final static String FEATURE_KIND_PURCHASE = "purchase";
	public final static String FEATURE_KIND_TRIAL = "trial";
	public final static String FEATURE_KIND_GIVEN = "given";
	public final static String FEATURE_KIND_SUB = "subscription";
	public final static String FEATURE_KIND_UPGRADED = "auto_upgraded";

	/**
	 * Expiring-soon window in days; isExpiringSoon converts it to seconds, 30 * 24 * 60 * 60 =
	 * 2,592,000.
	 */
	private final int FEATURES_EXPIRE_COUNTDOWN = 30; // days

	private long _id = -1;
	private String _account;
	private String _code;
	private String _kind;
	private String _timeLeft;
	private boolean _purchasable = true;
	private long _timeBase;

	public FeatureBean() {
	}

	/**
	 * Overwrites all seven fields with those of data. A null argument leaves this instance
	 * unchanged.
	 */
	public void clone(FeatureBean data) {
		if (data == null) {
			return;
		}
		_id = data._id;
		_account = data._account;
		_code = data._code;
		_kind = data._kind;
		_timeLeft = data._timeLeft;
		_timeBase = data._timeBase;
		_purchasable = data._purchasable;
	}

	/**
	 * Reads columns by position, so the query must select id, account, code, kind, time left and
	 * time base in that order. _purchasable is not in the row and keeps its default true.
	 */
	public FeatureBean(Cursor c) {
		_id = c.getInt(0);
		_account = c.getString(1);
		_code = c.getString(2);
		_kind = c.getString(3);
		_timeLeft = c.getString(4);
		_timeBase = c.getLong(5);
	}

	public FeatureBean(FulongFeature xmlFeature) {
		_code = xmlFeature.getCode();
		_kind = xmlFeature.getKind();
		_purchasable = xmlFeature.getPurchasable();
		setTimeLeft(xmlFeature.getTimeLeft());
	}

	public long getId() {
		return _id;
	}

	public void setId(long _id) {
		this._id = _id;
	}

	public boolean getPurchasable() {
		return _purchasable;
	}

	public void setPurchasable(boolean p) {
		_purchasable = p;
	}

	public String getAccount() {
		return _account;
	}

	public void setAccount(String _account) {
		this._account = _account;
	}

	public String getCode() {
		return _code;
	}

	public void setCode(String c) {
		_code = c;
	}

	public String getKind() {
		return _kind;
	}

	public void setKind(String k) {
		_kind = k;
	}

	public String getTimeLeft() {
		return _timeLeft;
	}

	public void setTimeLeft(String t) {
		_timeLeft = t;
		_timeBase = System.currentTimeMillis();
	}

	/**
	 * Null or empty counts as 0. Any other text must parse as a long, or Long.valueOf throws
	 * NumberFormatException.
	 */
	private long getTimeLeftSeconds() {
		return TextUtils.isEmpty(_timeLeft) ? 0 : Long.valueOf(_timeLeft);
	}

	public long getTimeBaseValue() {
		return _timeBase;
	}

	/**
	 * Empty means no limit and is valid. Otherwise only a positive count is valid, so "0" gives
	 * false.
	 */
	public boolean isValid() {
		return TextUtils.isEmpty(_timeLeft) ? true : Long.valueOf(_timeLeft) > 0;
	}

	public boolean isSubscription() {
		return _kind.equalsIgnoreCase(FEATURE_KIND_SUB);
	}

	/**
	 * Empty time gives FEATURES_ST_PERMANENT (-1). Otherwise the sign and the kind pick the code:
	 * "3600" with kind "subscription" gives 0, and "0" with kind "trial" gives 3.
	 */
	public int getStatus() {
		return TextUtils.isEmpty(_timeLeft) == false ? (Long.valueOf(_timeLeft) > 0 ? isSubscription() ? FEATURES_ST_RS_UNEXPIRED : FEATURES_ST_NS_UNEXPIRED : isSubscription() ? FEATURES_ST_RS_EXPIRED : FEATURES_ST_NS_EXPIRED) : FEATURES_ST_PERMANENT;
	}

	public String getTimeLeftString() {
		return Long.toString(getTimeLeftSeconds());
	}

	private boolean isExpiringSoon(int status) {
		return status == FEATURES_ST_NS_UNEXPIRED && getTimeLeftSeconds() < FEATURES_EXPIRE_COUNTDOWN * 24 * 60 * 60;
	}

	private int getRemainingDays() {
		long seconds = getTimeLeftSeconds();
		// Partial days round up: 1 second gives 1, 86,400 seconds gives 2, and 0 or less gives 0.
		return seconds <= 0 ? 0 : (int) (seconds / (24 * 60 * 60)) + 1;
	}

	private Date getExpiryDate() {
		// Base 1,000,000 ms with "60" left gives 1,060,000 ms. There is no date when the time is
		// empty.
		return TextUtils.isEmpty(_timeLeft) == false ? new Date(_timeBase + (Long.valueOf(_timeLeft) * 1000)) : null;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(" Account:" + _account);
		buffer.append(" FeatureCode:" + _code);
		buffer.append(" Kind:" + _kind);
		buffer.append(" TimeLeft:" + _timeLeft);
		buffer.append(" TimeBase:" + _timeBase);
		return buffer.toString();
	}

	public static class FeatureList implements Serializable {
		private static final long serialVersionUID = 1L;

		private List<FeatureBean> innerList;

		public FeatureList(List<FeatureBean> data) {
			innerList = data;
		}

		public List<FeatureBean> getList() {
			return innerList;
		}
	}
}
