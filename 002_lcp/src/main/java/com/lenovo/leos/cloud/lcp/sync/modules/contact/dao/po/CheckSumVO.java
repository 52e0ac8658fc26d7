package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po;

import java.io.Serializable;

/**
 * A contact's checksum. Two objects are equal when their adler and crc parts are, whatever their
 * cid, sid and photo count, so an equal value marks an exact duplicate.
 */
public class CheckSumVO implements Serializable {
	private static final long serialVersionUID = 1L;

	public int cid;
	public String sid;
	public String alger;
	public String crc;
	public int photos;

	/**
	 * checksum must hold at least two items: the adler at index 0 and the crc at index 1.
	 */
	public static CheckSumVO build(RawContact rc, String[] checksum, int photos) {
		CheckSumVO vo = new CheckSumVO();
		vo.cid = rc.cid;
		vo.sid = rc.sourceid;
		vo.alger = checksum[0];
		vo.crc = checksum[1];
		vo.photos = photos;
		return vo;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CheckSumVO)) {
			return false;
		}
		CheckSumVO other = (CheckSumVO) o;
		return same(alger, other.alger) && same(crc, other.crc);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// Uses only the fields equals compares, so equal values hash alike in sets and maps.
		return (alger == null ? 0 : alger.hashCode()) * 31 + (crc == null ? 0 : crc.hashCode());
	}
}
