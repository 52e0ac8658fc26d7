/*
 * Stand-in for the payment apps' bound services (com.lenovo.leos.pushengine / com.lenovo.leos.payment):
 * the cashier ILepayService, the old IPayService and IInternalPayService. Every payment, order and
 * balance call is answered as unpaid: status "F", with the order number and amount it was sent. Only a
 * test's own call (answerWith) makes it answer otherwise.
 */
package stub.pay;

import com.lenovo.leos.pay.IInternalPayService;
import com.lenovo.leos.pay.ILepayRPCObserver;
import com.lenovo.leos.pay.ILepayService;
import com.lenovo.leos.pay.IPayObserver;
import com.lenovo.leos.pay.IPayService;

import android.os.RemoteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PayServiceStandIn {
    private static volatile String answer;

    private PayServiceStandIn() {
    }

    /** Makes every later call answer with this result string; null goes back to unpaid. */
    public static void answerWith(String result) {
        answer = result;
    }

    /** The answer to one call: unpaid, with what the call carried. */
    static String unpaid(String business, String params) {
        if (answer != null) {
            return answer;
        }
        try {
            JSONObject o = new JSONObject().put("status", "F").put("res_code", "UNPAID")
                    .put("message", business + ": not paid");
            for (String pair : params.split("&")) {
                String[] kv = pair.split("=", 2);
                String key = kv[0].toLowerCase();
                if (kv.length == 2 && (key.contains("order") || key.contains("amount") || key.equals("app_id") || key.equals("appid"))) {
                    o.put(key.equals("orderno") ? "order_no" : key, kv[1]);
                }
            }
            if (business.equals("getBalance")) {
                o.put("account", new JSONArray().put(new JSONObject().put("balance", 0.0).put("status", "F")
                        .put("type", "cash").put("desc", "no funds")));
            }
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final ILepayService.Stub CASHIER = new ILepayService.Stub() {
        @Override
        public void getBalance(String business, String params, ILepayRPCObserver cb) throws RemoteException {
            cb.getResult(business, business, unpaid(business, params));
        }

        @Override
        public void reCharge(String business, String params, ILepayRPCObserver cb) throws RemoteException {
            cb.getResult(business, business, unpaid(business, params));
        }

        @Override
        public void payment(String business, String params, ILepayRPCObserver cb) throws RemoteException {
            cb.getResult(business, business, unpaid(business, params));
        }

        @Override
        public void queryOrderInfo(String business, String params, ILepayRPCObserver cb) throws RemoteException {
            cb.getResult(business, business, unpaid(business, params));
        }
    };

    public static final IPayService.Stub PAY = new IPayService.Stub() {
        @Override
        public void pay(String params, IPayObserver observer) throws RemoteException {
            observer.payResult(unpaid("pay", params));
        }
    };

    public static final IInternalPayService.Stub INTERNAL = new IInternalPayService.Stub() {
        @Override
        public void createOrder(String params, IPayObserver observer) throws RemoteException {
            observer.payResult(unpaid("createOrder", params));
        }

        @Override
        public void queryPayInfo(String params, IPayObserver observer) throws RemoteException {
            observer.payResult(unpaid("queryPayInfo", params));
        }
    };
}
