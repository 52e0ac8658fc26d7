/*
 * Turns a payment service's JSON reply into an object that holds signature fields, status, error
 * code and a list of per-account balances, and can write it back out as JSON. The JSON constructor
 * copies each known key only when it is present. It builds one Account_balance for each element of
 * the "account" array. On any JSONException it marks the result as failed with PAY_9999 and status
 * "F" instead of throwing.
 */
package com.lenovo.leos.pay.model;

import android.util.Log;

import com.lenovo.leos.pay.BasePaymentModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountResult extends BasePaymentModel implements Serializable{

	private static final long serialVersionUID = -6664051986841533735L;
	private static final String TAG = "PK_LEPAYMENT";
	private String account_date;
	private String input_charset;
	private String res_mes;
	private String sign;
	private String sign_type;
	
	/**
	 * Starts empty rather than null, so callers can iterate it even when the reply had no
	 * "account" array or parsing failed.
	 */
	private List<Account_balance> account_balance_List = new ArrayList<Account_balance>();
	
	
	public AccountResult(){
		
	}
	
	public AccountResult(String json){
		try {
			JSONObject jo = new JSONObject(json);
			
			if (jo.has("input_charset")) {
				this.input_charset = jo.getString("input_charset");
			}
			if (jo.has("sign")) {
				this.sign = jo.getString("sign");
			}
			if (jo.has("sign_type")) {
				this.sign_type = jo.getString("sign_type");
			}
			if (jo.has("status")) {
				this.setStatus(jo.getString("status"));
			}
	          
			// The reply names its error "res_code"; the value is kept in the inherited error code,
			// which toString writes under "error_code".
			if (jo.has("res_code")) {
				this.setError_code(jo.getString("res_code"));
			}
			
			if(jo.has("account")){
				JSONArray accounts = jo.getJSONArray("account");
				for (int i = 0; i < accounts.length(); i++) {
					// Account_balance catches its own JSONException, so a bad or missing balance
					// field only leaves that entry's fields null; an element that is not a JSON
					// object aborts the whole parse.
					JSONObject account = accounts.getJSONObject(i);
					Account_balance ac = new Account_balance(account);
					this.account_balance_List.add(ac);
				}
			}
		} catch (JSONException e) {
			// Fields and balances read before the failure are kept; only the error code, message
			// and status change. For example, a reply whose third account element is a plain
			// string keeps the first two balances but reports PAY_9999 and "F".
			setError_code(ErrorCodeResult.PAY_9999);
			this.res_mes = "系统错误";
			this.setStatus("F");
			Log.e(TAG, "json to object AccountResult. json:"+json);
		}

	}
	
	/**
	 * @return the sign_type
	 */
	public String getSign_type() {
		return sign_type;
	}
	/**
	 * @param sign_type the sign_type to set
	 */
	public void setSign_type(String sign_type) {
		this.sign_type = sign_type;
	}
	/**
	 * @return the input_charset
	 */
	public String getInput_charset() {
		return input_charset;
	}
	/**
	 * @param input_charset the input_charset to set
	 */
	public void setInput_charset(String input_charset) {
		this.input_charset = input_charset;
	}
	/**
	 * @return the account_date
	 */
	public String getAccount_date() {
		return account_date;
	}
	/**
	 * @param account_date the account_date to set
	 */
	public void setAccount_date(String account_date) {
		this.account_date = account_date;
	}
	/**
	 * @return the res_mes
	 */
	public String getRes_mes() {
		return res_mes;
	}
	/**
	 * @param res_mes the res_mes to set
	 */
	public void setRes_mes(String res_mes) {
		this.res_mes = res_mes;
	}
	/**
	 * @return the sign
	 */
	public String getSign() {
		return sign;
	}
	/**
	 * @param sign the sign to set
	 */
	public void setSign(String sign) {
		this.sign = sign;
	}
	
	public void addAccount_balance(Account_balance account_balance){
		account_balance_List.add(account_balance);
	}

	/**
	 * @return the account_balance_List
	 */
	public List<Account_balance> getAccount_balance_List() {
		return account_balance_List;
	}
	@Override
	public String toString() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("account_date", account_date);
			jsonObject.put("input_charset", input_charset);
			jsonObject.put("error_code", getError_code());
			jsonObject.put("res_mes", res_mes);
			jsonObject.put("sign", sign);
			jsonObject.put("sign_type", sign_type);
			jsonObject.put("error_code", getError_code());
			jsonObject.put("status", getStatus());
			// The output renames keys (balance becomes account_balance, desc becomes account_des)
			// and lists them under "account_balance_List" rather than "account", so it does not
			// match what the constructor reads.
			JSONArray account_balance_List = new JSONArray();
			
			for (int i = 0; i < this.account_balance_List.size(); i++) {
				JSONObject object = new JSONObject();
				Account_balance account_balance = this.account_balance_List.get(i);
				object.put("account_balance", account_balance.getAccount_balance());
				object.put("account_des", account_balance.getAccount_des());
				object.put("account_status", account_balance.getAccount_status());
				object.put("account_type", account_balance.getAccount_type());
				account_balance_List.put(object);
			}
			jsonObject.put("account_balance_List", account_balance_List);
			return jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only if a put fails; the caller then gets null rather than a JSON string.
		return null;
	}
	
	
}
