/*
 * An exception that holds a list of records, each made of a description, a message and a
 * stack-trace string. It converts those records to and from Android Bundles. Records come from the
 * constructors or from addRecord. toBundleList and toBundle write them out, and the List<Bundle>
 * and Bundle constructors read them back in. ExceptionRecord turns null text into empty strings,
 * except for a null message from Exception.getMessage.
 */
package com.ralvivan.support.modem;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个可以承载多条(或无)信息的异常
 */
public class PhyException extends Exception {
	private static final long serialVersionUID = 5031258662217637034L;

	// /////////////////////////////////////////////////////////////////////////////////////////
	// Construction
	// /////////////////////////////////////////////////////////////////////////////////////////
	public PhyException() {
	}

	/**
	 * Stores the exception's message and its stack trace, flattened to text, under the given
	 * description.
	 */
	public PhyException(String scription, Exception e) {
		addRecord(scription, e);
	}

	public PhyException(String scription, String message) {
		addRecord(scription, message, null);
	}

	public void addRecord(String scription, Exception e) {
		records.add(new ExceptionRecord(scription, e));
	}

	/**
	 * The message and stack trace end up as empty strings, because ExceptionRecord replaces nulls.
	 */
	public void addRecord(String scription) {
		addRecord(scription, null, null);
	}

	public void addRecord(String scription, String message) {
		addRecord(scription, message, null);
	}

	public void addRecord(String scription, String message, String stackTrace) {
		records.add(new ExceptionRecord(scription, message, stackTrace));
	}

	/**
	 * Reads the bundles that toBundleList writes. A null or empty list, or a null first element,
	 * leaves no records. Later null elements are skipped, and a missing key becomes an empty
	 * string.
	 */
	public PhyException(List<Bundle> lb) {
		if (lb == null || lb.size() <= 0 || lb.get(0) == null) {
			return;
		}
		records.clear();
		for (Bundle item : lb) {
			if (item != null) {
				addRecord(item.getString(KEY_DESCRIPTION),
						item.getString(KEY_MESSAGE),
						item.getString(KEY_STACK_TRACE));
			}
		}
	}

	/**
	 * First reads the list stored under KEY_DETAIL. If that list is null or empty, it falls back
	 * to the numbered bundles KEY_DETAIL+0, KEY_DETAIL+1, and so on. That scan stops at the first
	 * gap or after 10000 entries.
	 */
	public PhyException(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		ArrayList<Bundle> lb = bundle.getParcelableArrayList(KEY_DETAIL);
		if (lb != null && lb.size() > 0 && lb.get(0) != null) {
			records.clear();
			for (Bundle item : lb) {
				if (item != null) {
					addRecord(item.getString(KEY_DESCRIPTION),
							item.getString(KEY_MESSAGE),
							item.getString(KEY_STACK_TRACE));
				}
			}
		}

		// The numbered fallback also runs when the list exists but is empty. A list whose first
		// element is null passes neither check, so no records are read.
		if (lb == null || lb.size() == 0)
			for (int i = 0; i < 10000; i++) {
				Bundle item = bundle.getBundle(KEY_DETAIL + i);
				if (item == null) {
					break;
				}
				addRecord(item.getString(KEY_DESCRIPTION),
						item.getString(KEY_MESSAGE),
						item.getString(KEY_STACK_TRACE));
			}

	}

	/**
	 * Writes one bundle per record, in order, and puts each field only when it is non-null.
	 */
	public ArrayList<Bundle> toBundleList() {
		ArrayList<Bundle> lb = new ArrayList<Bundle>();

		for (ExceptionRecord e : records) {
			Bundle b = new Bundle();
			if (e.description != null) {
				b.putString(KEY_DESCRIPTION, e.description);
			}
			if (e.message != null) {
				b.putString(KEY_MESSAGE, e.message);
			}
			if (e.stackTrace != null) {
				b.putString(KEY_STACK_TRACE, e.stackTrace);
			}
			lb.add(b);
		}

		return lb;
	}

	/**
	 * Writes the records twice: as a parcelable list under KEY_DETAIL and as single bundles under
	 * KEY_DETAIL plus the index. Two records, for example, become Key2Detail0 and Key2Detail1. The
	 * Bundle constructor reads the list first. The title is stored here but is not read back by
	 * that constructor.
	 */
	public Bundle toBundle(String title) {
		Bundle b = new Bundle();
		b.putString(KEY_TITLE, title);
		b.putParcelableArrayList(KEY_DETAIL, toBundleList());
		for (int i = 0; i < records.size(); i++) {
			Bundle bi = new Bundle();
			if (records.get(i).description != null) {
				bi.putString(KEY_DESCRIPTION, records.get(i).description);
			}
			if (records.get(i).message != null) {
				bi.putString(KEY_MESSAGE, records.get(i).message);
			}
			if (records.get(i).stackTrace != null) {
				bi.putString(KEY_STACK_TRACE, records.get(i).stackTrace);
			}
			b.putBundle(KEY_DETAIL + i, bi);
		}
		return b;
	}

	public static final String KEY_DESCRIPTION = "Key2Scription";
	public static final String KEY_MESSAGE = "Key2Message";
	public static final String KEY_STACK_TRACE = "Key2StackTrace";
	public static final String KEY_TITLE = "Key2Title";
	public static final String KEY_DETAIL = "Key2Detail";

	public static final String KEY_IN_INTENT = "KeyInIntent";

	// /////////////////////////////////////////////////////////////////////////////////////////
	// 公有结构定义
	// /////////////////////////////////////////////////////////////////////////////////////////
	public static class ExceptionRecord {
		public final String description, message, stackTrace;

		public ExceptionRecord(String description, Exception e) {
			this.description = description == null ? "" : description;
			if (e != null) {
				message = e.getMessage();
				StackTraceElement[] steArray = e.getStackTrace();
				StringBuilder sBuilder = new StringBuilder("");
				final String GAP = " ";
				for (int i = 0; i < steArray.length; i++) {
					sBuilder.append(steArray[i].getFileName() + GAP);
					sBuilder.append(steArray[i].getClassName() + GAP);
					sBuilder.append(steArray[i].getMethodName() + GAP);
					sBuilder.append(steArray[i].getLineNumber());
					sBuilder.append("\r\n");
				}
				stackTrace = sBuilder.toString();
			} else {
				message = stackTrace = "";
			}
		}

		/**
		 * Each null argument becomes an empty string.
		 */
		public ExceptionRecord(String descriprion, String message, String stackTrace) {
			this.description = descriprion == null ? "" : descriprion;
			this.message = message == null ? "" : message;
			this.stackTrace = stackTrace == null ? "" : stackTrace;
		}

		@Override
		public String toString() {
			return description + "\r\n" + message + "\r\n" + stackTrace + "\r\n";
		}
	}

	/**
	 * Returns a new list, so callers cannot add or remove records. The records themselves are
	 * shared, and their fields are final.
	 */
	public ArrayList<ExceptionRecord> getRecords() {
		ArrayList<ExceptionRecord> lXdslExceptionRecords = new ArrayList<PhyException.ExceptionRecord>();
		lXdslExceptionRecords.addAll(records);
		return lXdslExceptionRecords;
	}

	/**
	 * Package-private, so classes in this package can change the list directly, unlike the copy
	 * returned by getRecords.
	 */
	ArrayList<ExceptionRecord> records = new ArrayList<PhyException.ExceptionRecord>();
}
