package com.lenovo.leos.pay.model;

import com.lenovo.leos.pay.BasePaymentModel;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One account entry of an AccountResult, filled from the server keys "balance", "desc", "status"
 * and "type".
 */
public class Account_balance extends BasePaymentModel implements Serializable {

	private static final long serialVersionUID = 3523937257756180693L;
	/**
	 * Boxed Double so an absent "balance" stays null rather than reading as 0.0.
	 */
	private Double account_balance;
	private String account_status;
	private String account_type;
	private String account_des;
	
	public Account_balance(){
		
	}
	
	/**
	 * A bad value (for example a non-numeric balance) stops parsing at that key; fields read
	 * before it keep their values and the rest stay null, with no failure status set.
	 */
	public Account_balance(JSONObject account){
		try {
			if (account.has("balance")) {
				this.account_balance = account.getDouble("balance");
			}
			if (account.has("desc")) {
				this.account_des = account.getString("desc");
			}
			if (account.has("status")) {
				this.account_status = account.getString("status");
			}
			if (account.has("type")) {
				this.account_type = account.getString("type");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @return the account_type
	 */
	public String getAccount_type() {
		return account_type;
	}
	/**
	 * @param account_type the account_type to set
	 */
	public void setAccount_type(String account_type) {
		this.account_type = account_type;
	}
	/**
	 * @return the account_balance
	 */
	public Double getAccount_balance() {
		return account_balance;
	}
	/**
	 * @param account_balance the account_balance to set
	 */
	public void setAccount_balance(Double account_balance) {
		this.account_balance = account_balance;
	}
	/**
	 * @return the account_status
	 */
	public String getAccount_status() {
		return account_status;
	}
	/**
	 * @param account_status the account_status to set
	 */
	public void setAccount_status(String account_status) {
		this.account_status = account_status;
	}
	/**
	 * @return the account_des
	 */
	public String getAccount_des() {
		return account_des;
	}
	/**
	 * @param account_des the account_des to set
	 */
	public void setAccount_des(String account_des) {
		this.account_des = account_des;
	}
	
}
