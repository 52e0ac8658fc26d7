package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of a contact (a Data row) in the form the server and the checksum use: a short kind
 * code (mimetype), a flag (type or label) and a value. NAME and ORG hold a JSONObject, GROUP the
 * group row id (or, coming from a server or a file, the group's sid or title), IMAGE the photo
 * bytes, the other kinds a String.
 */
public class Field implements Comparable<Field>, Serializable {
	private static final long serialVersionUID = 1L;

	public String mimetype;
	public String flag;
	public Object value;
	/** The raw contact id. */
	public int cid;
	public String sid;
	public int stared;

	private static final String ITEM = "vnd.android.cursor.item/";
	/** Kind code, Android mimetype, and how the flag is kept: "type" (data2, label data3), "data5" or none. */
	private static final String[][] KINDS = {
			{ "NAME", ITEM + "name", null },
			{ "NICKNAME", ITEM + "nickname", "type" },
			{ "PHONE", ITEM + "phone_v2", "type" },
			{ "EMAIL", ITEM + "email_v2", "type" },
			{ "ADDRESS", ITEM + "postal-address_v2", "type" },
			{ "ORG", ITEM + "organization", "type" },
			{ "IM", ITEM + "im", "data5" },
			{ "EVENT", ITEM + "contact_event", "type" },
			{ "WEBSITE", ITEM + "website", "type" },
			{ "NOTE", ITEM + "note", null },
			{ "GROUP", ITEM + "group_membership", null },
			{ "IMAGE", ITEM + "photo", null } };
	/** JSON keys of a NAME value and the data columns they come from (data1..data6). */
	private static final String[] NAME_KEYS = { "dn", "gn", "fn", "pre", "mn", "suf" };
	/** JSON keys of an ORG value: company (data1) and title (data4). */
	private static final String[] ORG_KEYS = { "c", "t" };

	public static Field newInstance(String kind) {
		// GROUP gets the GroupMembership subclass so memberships can be told apart by type.
		Field f = "GROUP".equals(kind) ? new GroupMembership() : new Field();
		f.mimetype = kind;
		return f;
	}

	/** The field of a Data row, or null for a mimetype not handled. */
	public static Field newInstance(Data d) {
		// Looks the kind up by Android mimetype (column 1), while toData looks it up by kind code
		// (column 0).
		String[] kind = kindOf(d.mimetype, 1);
		if (kind == null) {
			return null;
		}
		Field f = newInstance(kind[0]);
		f.cid = d.rawContactId;
		f.sid = d.sid;
		f.stared = d.stared;
		if ("type".equals(kind[2])) {
			// Type 0 is the custom type, and its data3 label becomes the flag. Example: data2 "0"
			// with data3 "Gym" gives flag "Gym", while data2 "2" gives flag "2".
			f.flag = "0".equals(d.data2) && !TextUtils.isEmpty(d.data3) ? d.data3 : d.data2;
		} else if ("data5".equals(kind[2])) {
			f.flag = d.data5;
		}
		if ("NAME".equals(kind[0])) {
			f.value = json(NAME_KEYS, d.data1, d.data2, d.data3, d.data4, d.data5, d.data6);
		} else if ("ORG".equals(kind[0])) {
			f.value = json(ORG_KEYS, d.data1, d.data4);
		} else if ("IMAGE".equals(kind[0])) {
			f.value = d.data15;
		} else {
			f.value = d.data1;
		}
		return f;
	}

	private static String[] kindOf(String code, int column) {
		for (String[] kind : KINDS) {
			if (kind[column].equals(code)) {
				return kind;
			}
		}
		return null;
	}

	private static JSONObject json(String[] keys, String... values) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keys.length; i++) {
			// Empty or null columns are left out, so a row with no parts gives {}.
			if (!TextUtils.isEmpty(values[i])) {
				try {
					o.put(keys[i], values[i]);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return o;
	}

	/** The Data row of this field (the inverse of newInstance(Data)). */
	public Data toData() {
		String[] kind = kindOf(mimetype, 0);
		if (kind == null) {
			throw new IllegalArgumentException("unknown field kind " + mimetype);
		}
		Data d = new Data();
		d.mimetype = kind[1];
		d.rawContactId = cid;
		d.sid = sid;
		d.stared = stared;
		if ("type".equals(kind[2]) && flag != null) {
			// isDigitsOnly is true for "", so the length check sends an empty flag to the label
			// branch. Any non-numeric flag becomes custom type "0" with the flag as its label, the
			// reverse of newInstance(Data).
			if (TextUtils.isDigitsOnly(flag) && flag.length() > 0) {
				d.data2 = flag;
			} else {
				d.data2 = "0";
				d.data3 = flag;
			}
		} else if ("data5".equals(kind[2])) {
			d.data5 = flag;
		}
		// Only NAME and ORG hold JSON; keys missing from it come out as null columns.
		if (value instanceof JSONObject) {
			JSONObject o = (JSONObject) value;
			if ("ORG".equals(mimetype)) {
				d.data1 = o.optString("c", null);
				d.data4 = o.optString("t", null);
			} else {
				d.data1 = o.optString("dn", null);
				d.data2 = o.optString("gn", null);
				d.data3 = o.optString("fn", null);
				d.data4 = o.optString("pre", null);
				d.data5 = o.optString("mn", null);
				d.data6 = o.optString("suf", null);
			}
		} else if (value instanceof byte[]) {
			d.data15 = (byte[]) value;
		} else if (value != null) {
			// GROUP values and the plain kinds go to data1 as text.
			d.data1 = value.toString();
		}
		return d;
	}

	/** The field as the server protocol carries it: {"t": kind, "f": flag, "v": value}. */
	public JSONObject toJSON() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("t", mimetype);
		if (flag != null) {
			o.put("f", flag);
		}
		// For photo bytes toString gives "", so the bytes themselves are never carried in this
		// JSON.
		o.put("v", value instanceof JSONObject ? value : toString());
		return o;
	}

	public static Field fromJSON(JSONObject o) {
		// An unknown "t" still yields a Field; toData throws for it later.
		Field f = newInstance(o.optString("t"));
		// A missing or JSON-null flag stays null rather than becoming the text "null".
		f.flag = o.isNull("f") ? null : o.optString("f");
		Object v = o.opt("v");
		// Values that are not objects arrive as text, so a number becomes a String and toData puts
		// it in data1.
		f.value = v instanceof JSONObject ? v : (v == null || v == JSONObject.NULL ? null : v.toString());
		return f;
	}

	/**
	 * The canonical text of the value: JSON values as "key=value" pairs in a fixed key order, photo
	 * bytes as "", so equal contents always give equal text.
	 */
	@Override
	public String toString() {
		if (value == null || value instanceof byte[]) {
			return "";
		}
		if (value instanceof JSONObject) {
			JSONObject o = (JSONObject) value;
			StringBuilder sb = new StringBuilder();
			for (String key : "ORG".equals(mimetype) ? ORG_KEYS : NAME_KEYS) {
				String v = o.optString(key, "");
				if (v.length() > 0) {
					// Example: {"fn":"Lee","gn":"Ann"} gives "gn=Ann;fn=Lee". The order follows
					// NAME_KEYS, whatever the order in the JSON.
					sb.append(sb.length() > 0 ? ";" : "").append(key).append('=').append(v);
				}
			}
			return sb.toString();
		}
		return value.toString();
	}

	@Override
	public int compareTo(Field other) {
		// Orders by kind, then by flag (null as ""), then by canonical text. A result of 0 does
		// not make two fields equal(), since equals is not overridden.
		int c = compare(mimetype, other.mimetype);
		if (c == 0) {
			c = compare(flag, other.flag);
		}
		return c != 0 ? c : toString().compareTo(other.toString());
	}

	private static int compare(String a, String b) {
		return (a == null ? "" : a).compareTo(b == null ? "" : b);
	}
}
