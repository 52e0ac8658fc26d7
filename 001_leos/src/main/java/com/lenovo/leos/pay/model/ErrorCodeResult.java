/*
 * Holds only a status and an error code parsed from a JSON reply, and defines the PAY_ error-code
 * strings the payment result classes share. PAY_9999 is the code each of them assigns when a reply
 * cannot be parsed as JSON.
 */
package com.lenovo.leos.pay.model;

import android.util.Log;

import com.lenovo.leos.pay.BasePaymentModel;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCodeResult extends BasePaymentModel implements Serializable {
	private static final long serialVersionUID = 5695405769609309208L;
    private static final String TAG = "PK_LEPAYMENT";
    
	public final static String PAY_9999 = "PAY_9999";
	public final static String PAY_0100 = "PAY_0100";
	public final static String PAY_0101 = "PAY_0101";
	public final static String PAY_0102 = "PAY_0102";
	public final static String PAY_0105 = "PAY_0105";
	
	public ErrorCodeResult(String json){
		try {
			JSONObject jo = new JSONObject(json);
			// Keys absent from the reply leave the inherited fields untouched, so a reply of "{}"
			// sets neither code nor status.
			if (jo.has("error_code")) {
				this.setError_code(jo.getString("error_code"));
			}
			if (jo.has("status")) {
				this.setStatus(jo.getString("status"));
			}
		} catch (JSONException e) {
			this.setError_code(PAY_9999);
			this.setStatus("F");
			Log.e(TAG, "json to object ErrorCodeResult. json:"+json);
		}
	}
	
	public ErrorCodeResult(){}
	
	@Override
	public String toString() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("error_code", getError_code());
			jsonObject.put("status", getStatus());
			return jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A failed serialization falls back to an empty JSON object here, whereas AccountResult
		// returns null.
		return "{}";
	}
	
}
