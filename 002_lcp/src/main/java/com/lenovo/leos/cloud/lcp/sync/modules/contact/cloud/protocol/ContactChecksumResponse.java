/*
 * Parses a checksum reply and hands its lists to a Visitor one item at a time. The reply has up to
 * three sections: ct for contacts, cg for groups and pt for portraits. Each section holds lists:
 * c_add of client ids, dup of cid/sid objects, and diff, s_delete and s_add of server ids. Each
 * traverse method finds one section and one list, wraps each element in a new Bundle, and stops as
 * soon as the visitor returns false; a missing section or list means no calls. The size methods
 * count the same lists without visiting them.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactChecksumResponse extends ContactProtocol {
    /**
     * Hides ContactProtocol.root; getResult and every reader in this class use this parsed object.
     */
    JSONObject root = null;

    /**
     * Throws JSONException when the body is not a JSON object, so a constructed instance always
     * has root set.
     */
    public ContactChecksumResponse(String bodyString) throws JSONException {
        root = new JSONObject(bodyString);
    }
    @Override
    public int getResult() {
        if(root == null || !root.has(KEY_RESULT)) {
            return -1;
        }
        return root.optInt(KEY_RESULT);
    }
    /**
     * optString returns an empty string, not null, when error is absent.
     */
    public String getError() {
        return root == null? null: root.optString(KEY_ERROR);
    }
    /**
     * optInt yields 0 when mcc is missing, and it also converts a numeric string, so "5" reads as
     * 5.
     */
    public int getCloudMergeCount(){
    	int mergecount = 0;
    	try {
    		mergecount = root.optInt(KEY_MERGER_COUNT);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return mergecount;
    }

    /**
     * Each element of ct.c_add is read as an int cid and sent alone in its Bundle, and an element
     * that is not a number reaches the visitor as cid 0. With c_add [4,9] and a visitor that
     * returns false on 4, only one call happens.
     */
    public void traverseContactCAdd(Visitor visitor) {
        JSONObject contactDiff = root.optJSONObject(KEY_CONTACT);
        if (contactDiff == null) {
            return;
        }
        JSONArray cAddIds = contactDiff.optJSONArray(KEY_C_ADD);
        if (cAddIds != null) {
            final int len = cAddIds.length();
            for (int i = 0; i < len; i++) {
                int cid = cAddIds.optInt(i);
                Bundle b = new Bundle();
                b.putInt(KEY_CID, cid);
                if (!visitor.onVisit(b)) {
                    return;
                }
            }
            return;
        }
    }
    
    /**
     * Counts ct.c_add, giving 0 when the section or list is absent. This matches the number of
     * calls traverseContactCAdd makes when the visitor never stops it.
     */
    public int contactCAddSize() {
    	int cAddSize = 0;
    	JSONObject contactDiff = root.optJSONObject(KEY_CONTACT);
        if (contactDiff == null) {
            return cAddSize;
        }
        JSONArray cAddIds = contactDiff.optJSONArray(KEY_C_ADD);
        if (cAddIds != null) {
        	cAddSize = cAddIds.length();
        }
        return cAddSize;
    }

    /**
     * Each dup element is read as an object. Its cid goes in as an int and its sid as a string, so
     * a numeric sid 42 arrives as "42" and a missing one as "".
     */
    public void traverseContactDup(Visitor visitor) {
        JSONObject contactDiff = root.optJSONObject(KEY_CONTACT);
        if (contactDiff == null) {
            return;
        }
        JSONArray dupInfo = contactDiff.optJSONArray(KEY_DUP);
        if (dupInfo != null) {
            final int len = dupInfo.length();
            for (int i = 0; i < len; i++) {
                JSONObject info = dupInfo.optJSONObject(i);
                Bundle b = new Bundle();
                b.putInt(KEY_CID, info.optInt(KEY_CID));
                b.putString(KEY_SID, info.optString(KEY_SID));
                if (!visitor.onVisit(b)) {
                    return;
                }
            }
            return;
        }
    }
    
    /**
     * Reads ct.diff; each element is turned into a string sid, which is the only value in the
     * Bundle.
     */
    public void traverseContactDiff(Visitor visitor) {
        JSONObject groupDiff = root.optJSONObject(KEY_CONTACT);
        if (groupDiff == null) {
            return;
        }
        JSONArray diffInfo = groupDiff.optJSONArray(KEY_DIFF);
        if (diffInfo != null) {
            final int len = diffInfo.length();
            for (int i = 0; i < len; i++) {

                Bundle b = new Bundle();
                b.putString(KEY_SID, diffInfo.optString(i));
                if (!visitor.onVisit(b)) {
                    return;
                }
            }
            return;
        }
    }
    
    /**
     * Counts ct.diff without visiting it.
     */
    public int contactDiffSize() {
        int diffSize = 0;
        JSONObject groupDiff = root.optJSONObject(KEY_CONTACT);
        if (groupDiff == null) {
            return diffSize;
        }
        JSONArray diffInfo = groupDiff.optJSONArray(KEY_DIFF);
        if (diffInfo != null) {
            diffSize = diffInfo.length();
        }
        return diffSize;
    }
    
    /**
     * Same walk over ct.s_delete, one string sid per Bundle.
     */
    public void traverseContactSDelete(Visitor visitor) {
        JSONObject groupDiff = root.optJSONObject(KEY_CONTACT);
        if (groupDiff == null) {
            return;
        }
        JSONArray sDeleteInfo = groupDiff.optJSONArray(KEY_S_DELETE);
        if (sDeleteInfo != null) {
            final int len = sDeleteInfo.length();
            for (int i = 0; i < len; i++) {

                Bundle b = new Bundle();
                b.putString(KEY_SID, sDeleteInfo.optString(i));
                if (!visitor.onVisit(b)) {
                    return;
                }
            }
            return;
        }
    }
    
    /**
     * Counts ct.s_delete, giving 0 when absent.
     */
    public int contactSDeleteSize() {
    	int sDelSize = 0;
    	JSONObject groupDiff = root.optJSONObject(KEY_CONTACT);
        if (groupDiff == null) {
            return sDelSize;
        }
        JSONArray sDeleteInfo = groupDiff.optJSONArray(KEY_S_DELETE);
        if (sDeleteInfo != null) {
        	sDelSize = sDeleteInfo.length();
        }
        return sDelSize;
    }

    /**
     * Same walk over ct.s_add, one string sid per Bundle.
     */
    public void traverseContactSAdd(Visitor visitor) {
        JSONObject groupDiff = root.optJSONObject(KEY_CONTACT);
        if (groupDiff == null) {
            return;
        }
        JSONArray sAddInfo = groupDiff.optJSONArray(KEY_S_ADD);
        if (sAddInfo != null) {
            final int len = sAddInfo.length();
            for (int i = 0; i < len; i++) {

                Bundle b = new Bundle();
                b.putString(KEY_SID, sAddInfo.optString(i));
                if (!visitor.onVisit(b)) {
                    return;
                }
            }
            return;
        }
    }
    
    /**
     * Counts ct.s_add, giving 0 when absent.
     */
    public int contactSAddSize() {
    	int sAddSize = 0;
        JSONObject groupDiff = root.optJSONObject(KEY_CONTACT);
        if (groupDiff == null) {
            return sAddSize;
        }
        JSONArray sDeleteInfo = groupDiff.optJSONArray(KEY_S_ADD);
        if (sDeleteInfo != null) {
            sAddSize = sDeleteInfo.length();
        }
        return sAddSize;
    }

    /**
     * Group counterpart of traverseContactCAdd, reading cg.c_add. This class has no size methods
     * for the group lists.
     */
    public void traverseGroupCAdd(Visitor visitor) {
        JSONObject groupDiff = root.optJSONObject(KEY_GROUP);
        if (groupDiff == null) {
            return;
        }
        JSONArray cAddIds = groupDiff.optJSONArray(KEY_C_ADD);
        if (cAddIds != null) {
            final int len = cAddIds.length();
            for (int i = 0; i < len; i++) {
                int cid = cAddIds.optInt(i);
                Bundle b = new Bundle();
                b.putInt(KEY_CID, cid);
                if (!visitor.onVisit(b)) {
                    return;
                }
            }
            return;
        }
    }

    /**
     * Reads cg.dup, with the same cid/sid Bundle shape as traverseContactDup.
     */
    public void traverseGroupDup(Visitor visitor) {
        JSONObject groupDiff = root.optJSONObject(KEY_GROUP);
        if (groupDiff == null) {
            return;
        }
        JSONArray dupInfo = groupDiff.optJSONArray(KEY_DUP);
        if (dupInfo != null) {
            final int len = dupInfo.length();
            for (int i = 0; i < len; i++) {
                JSONObject info = dupInfo.optJSONObject(i);
                Bundle b = new Bundle();
                b.putInt(KEY_CID, info.optInt(KEY_CID));
                b.putString(KEY_SID, info.optString(KEY_SID));
                if (!visitor.onVisit(b)) {
                    return;
                }
            }
            return;
        }
    }
    
    /**
     * Walks cg.diff as string sids.
     */
    public void traverseGroupDiff(Visitor visitor) {
        JSONObject groupDiff = root.optJSONObject(KEY_GROUP);
        if (groupDiff == null) {
            return;
        }
        JSONArray diffInfo = groupDiff.optJSONArray(KEY_DIFF);
        if (diffInfo != null) {
            final int len = diffInfo.length();
            for (int i = 0; i < len; i++) {

                Bundle b = new Bundle();
                b.putString(KEY_SID, diffInfo.optString(i));
                if (!visitor.onVisit(b)) {
                    return;
                }
            }
            return;
        }
    }
    
    /**
     * Walks cg.s_delete as string sids.
     */
    public void traverseGroupSDelete(Visitor visitor) {
        JSONObject groupDiff = root.optJSONObject(KEY_GROUP);
        if (groupDiff == null) {
            return;
        }
        JSONArray sDeleteInfo = groupDiff.optJSONArray(KEY_S_DELETE);
        if (sDeleteInfo != null) {
            final int len = sDeleteInfo.length();
            for (int i = 0; i < len; i++) {

                Bundle b = new Bundle();
                b.putString(KEY_SID, sDeleteInfo.optString(i));
                if (!visitor.onVisit(b)) {
                    return;
                }
            }
            return;
        }
    }

    /**
     * Walks cg.s_add as string sids.
     */
    public void traverseGroupSAdd(Visitor visitor) {
        JSONObject groupDiff = root.optJSONObject(KEY_GROUP);
        if (groupDiff == null) {
            return;
        }
        JSONArray sAddInfo = groupDiff.optJSONArray(KEY_S_ADD);
        if (sAddInfo != null) {
            final int len = sAddInfo.length();
            for (int i = 0; i < len; i++) {

                Bundle b = new Bundle();
                b.putString(KEY_SID, sAddInfo.optString(i));
                if (!visitor.onVisit(b)) {
                    return;
                }
            }
            return;
        }
    }

    /**
     * For the pt section only diff, s_delete and s_add are read; this one walks pt.diff as string
     * sids.
     */
    public void traversePortraitDiff(Visitor visitor) {
        JSONObject groupDiff = root.optJSONObject(KEY_PORTRAIT);
        if (groupDiff == null) {
            return;
        }
        JSONArray diffInfo = groupDiff.optJSONArray(KEY_DIFF);
        if (diffInfo != null) {
            final int len = diffInfo.length();
            for (int i = 0; i < len; i++) {
                String sid = diffInfo.optString(i);
                Bundle b = new Bundle();
                b.putString(KEY_SID, sid);
                if (!visitor.onVisit(b)) {
                    return;
                }
            }
            return;
        }
    }
    /**
     * Walks pt.s_delete as string sids.
     */
    public void traversePortraitSDelete(Visitor visitor) {
        JSONObject groupDiff = root.optJSONObject(KEY_PORTRAIT);
        if (groupDiff == null) {
            return;
        }
        JSONArray sDeleteInfo = groupDiff.optJSONArray(KEY_S_DELETE);
        if (sDeleteInfo != null) {
            final int len = sDeleteInfo.length();
            for (int i = 0; i < len; i++) {
                String sid = sDeleteInfo.optString(i);
                Bundle b = new Bundle();
                b.putString(KEY_SID, sid);
                if (!visitor.onVisit(b)) {
                    return;
                }
            }
            return;
        }
    }
    /**
     * Walks pt.s_add as string sids.
     */
    public void traversePortraitSAdd(Visitor visitor) {
        JSONObject groupDiff = root.optJSONObject(KEY_PORTRAIT);
        if (groupDiff == null) {
            return;
        }
        JSONArray sAddInfo = groupDiff.optJSONArray(KEY_S_ADD);
        if (sAddInfo != null) {
            final int len = sAddInfo.length();
            for (int i = 0; i < len; i++) {
            	String sid = sAddInfo.optString(i);
            	Bundle b = new Bundle();
                b.putString(KEY_SID, sid);
                if (!visitor.onVisit(b)) {
                    return;
                }
            }
            return;
        }
    }
    /**
     * Sums the lengths of pt.diff, pt.s_delete and pt.s_add, with each absent list counting 0; 2
     * diff, 1 s_delete and no s_add give 3. This equals the total calls made by the three portrait
     * traversals when no visitor stops early.
     */
    public int getPortraitNumber(){
    	int total = 0;
    	JSONObject groupDiff = root.optJSONObject(KEY_PORTRAIT);
    	if(groupDiff == null){
    		return total;
    	}
    	JSONArray diffInfo = groupDiff.optJSONArray(KEY_DIFF);
    	JSONArray sDeleteInfo = groupDiff.optJSONArray(KEY_S_DELETE);
    	JSONArray sAddInfo = groupDiff.optJSONArray(KEY_S_ADD);
    	if(diffInfo != null){
    		total += diffInfo.length();
    	}
    	if(sDeleteInfo != null){
    		total += sDeleteInfo.length();
    	}
    	if(sAddInfo != null){
    		total += sAddInfo.length();
    	}
    	return total;
    }
    

}
