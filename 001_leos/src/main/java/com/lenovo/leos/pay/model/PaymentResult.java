package com.lenovo.leos.pay.model;

import android.util.Log;

import com.lenovo.leos.pay.BasePaymentModel;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a payment request parsed from JSON; a parse failure leaves status "F", error code
 * PAY_9999 and the fixed system error message.
 */
public class PaymentResult extends BasePaymentModel implements Serializable {

	private static final long serialVersionUID = 945455377539264602L;
	private final static String TAG = "PK_LEPAYMENT";
	
	private String input_charset;
	private String language;
	private String orderNo;
	private String orderStatus;
	private String orderTime;
	private String remark;
	private String res_mes;
	private String sign;
	private String sign_type;	

	/**
	 * Server keys map to differently named fields: "order_no" to orderNo, "pay_time" to orderTime,
	 * "message" to res_mes and "res_code" to the error code.
	 */
	public PaymentResult(String json){

		try {
			JSONObject jo = new JSONObject(json);
			if (jo.has("input_charset")) {
				this.input_charset = jo.getString("input_charset");
			}
			if (jo.has("language")) {
				this.language = jo.getString("language");
			}
			if (jo.has("order_no")) {
				this.orderNo = jo.getString("order_no");
			}
			if (jo.has("order_status")) {
				this.orderStatus = jo.getString("order_status");
			}
			if (jo.has("pay_time")) {
				this.orderTime = jo.getString("pay_time");
			}
			
			if (jo.has("remark")) {
				this.remark = jo.getString("remark");
			}
			// Only this key fills res_mes from JSON, so a successful parse without "message"
			// leaves it null.
			if (jo.has("message")) {
				this.res_mes = jo.getString("message");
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
	          
			if (jo.has("res_code")) {
				this.setError_code(jo.getString("res_code"));
			}

		} catch (JSONException e) {
			// If the failure happens partway through, fields already read keep their parsed values
			// alongside the failure marks.
			this.setError_code(ErrorCodeResult.PAY_9999);
			this.res_mes = "系统错误";
			this.setStatus("F");
            Log.e(TAG, "parse json error：" + json);
		}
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
	 * @return the orderNo
	 */
	public String getOrderNo() {
		return orderNo;
	}
	/**
	 * @param orderNo the orderNo to set
	 */
	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}
	/**
	 * @return the orderTime
	 */
	public String getOrderTime() {
		return orderTime;
	}
	/**
	 * @param orderTime the orderTime to set
	 */
	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}
	/**
	 * @return the orderStatus
	 */
	public String getOrderStatus() {
		return orderStatus;
	}
	/**
	 * @param orderStatus the orderStatus to set
	 */
	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}
	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}
	/**
	 * @param language the language to set
	 */
	public void setLanguage(String language) {
		this.language = language;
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
	 * @return the remark
	 */
	public String getRemark() {
		return remark;
	}
	/**
	 * @param remark the remark to set
	 */
	public void setRemark(String remark) {
		this.remark = remark;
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
	
	@Override
	public String toString() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("sign", sign);
			jsonObject.put("sign_type", sign_type);
			jsonObject.put("remark", remark);
			jsonObject.put("res_mes", res_mes);
			jsonObject.put("error_code", getError_code());
			jsonObject.put("language", language);
			jsonObject.put("orderStatus", orderStatus);
			jsonObject.put("orderTime", orderTime);
			jsonObject.put("orderNo", orderNo);
			jsonObject.put("input_charset", input_charset);
			jsonObject.put("error_code", getError_code());
			jsonObject.put("status", getStatus());
			return jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "{}";
	}
	
}
