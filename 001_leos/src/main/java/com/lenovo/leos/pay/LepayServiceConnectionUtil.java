/*
 * Binds to two remote payment services in another package and forwards business calls to them on
 * worker threads: balance, recharge, payment and order query go to ILepayService, and legacy pay
 * goes to IPayService. Each entry point saves an InvokeContext in the shared static contexts map
 * under a fixed operation key. If getST finds a token, the remote call runs; if not, login runs,
 * and on success it replays the saved request through handler. New-service results come back
 * through the shared binder stub, are posted to handler and turned into models by returnInvoker.
 * The four ILepayObserver calls need an earlier openServiceConnection; pay binds the old service
 * itself, and closeServiceConnection unbinds both services and clears their references.
 */
package com.lenovo.leos.pay;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.leos.pay.model.AccountResult;
import com.lenovo.leos.pay.model.ErrorCodeResult;
import com.lenovo.leos.pay.model.PaymentResult;
import com.lenovo.leos.push.PsAuthenServiceL;

import java.util.HashMap;

public class LepayServiceConnectionUtil {
	
	
	private static final String TAG = "PK_LEPAYMENT";
	
	/**
	 * Passed as the second argument to every PsAuthenServiceL.getStData call here, both the token
	 * lookup in getST and the interactive form in login.
	 */
	private static final String RID = "appstore.lps.lenovo.com";
	
	/**
	 * Both bind intents are limited to this package with setPackage, and the four new-service
	 * methods use the same name as a literal for their installed-package check.
	 */
	private static final String SERVICE_PACKAGE = "com.lenovo.leos.pushengine";
 
	// 收银台service 
	private static ILepayService mPayService =  null;
	// 老版PushEngine Service
	private static IPayService mIPayService = null;
	// 登录成功后重新发起请求的消息类型
	private final static int REDO_REQUEST = 10;
	
	/**
	 * When true, each operation shows a progress dialog before starting its worker thread, and
	 * mHandler dismisses it after the remote call returns; setShowProcessDialog changes it for
	 * later calls.
	 */
	private static boolean SHOW_PROCESS_DIALOG = true;
	
	/**
	 * Posted by the binder stub so that result parsing and observer delivery run on handler's
	 * thread instead of the binder thread.
	 */
	private final static int RETURN_INVOKER = 11;
	
	/**
	 * Each of these keys has up to three roles: the contexts map key, the methodName that
	 * redoRequest matches, and, for all but PAY, the business name sent to the service and matched
	 * again in returnInvoker.
	 */
	private final static String PAY = "pay";
	
	private final static String PAYMENT="payment";
	
	private final static String GETBALANCE="getBalance";
	
	private final static String RECHARGE="reCharge";
	
	private final static String QUERYORDERINFO="queryOrderInfo";
	
	/**
	 * Holds one InvokeContext per operation key, so a second call of the same operation overwrites
	 * the first, and a later replay or result uses the newest arguments and observer.
	 */
	public static HashMap<String,InvokeContext> contexts = new HashMap<String,InvokeContext>();
	
	
	
	
	/**
	 * A null context gives null, so the caller takes the login branch; otherwise this is the
	 * getStData form called with false, as opposed to the listener form that login uses.
	 */
	private static String getST(Context context) {
		if (context == null) {
			return null;
		}
		return PsAuthenServiceL.getStData(context, RID, false);
	}
	
	/**
	 * One stub instance is shared by every new-service call and created on first use by
	 * getILepayRPCObserverimpl.
	 */
	public static ILepayRPCObserverimpl iLepayRPCObserverimpl;
	
	/**
	 * Called by the remote service, on a binder thread, with its result. It only copies the three
	 * strings into a Bundle and posts RETURN_INVOKER, so all parsing happens in returnInvoker.
	 */
	private static class ILepayRPCObserverimpl extends
			ILepayRPCObserver.Stub {
		@Override
		public void getResult(String business_Name, String key_Object,
				String resultString) throws RemoteException {
			
			Log.i(TAG, "ILepayRPCObserverimpl.getResult is invoked and then sendMessage."+
					"  business_Name:"+business_Name+",key_Object:"+key_Object+",resultString:"+resultString);
			
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("business_Name", business_Name);
			bundle.putString("key_Object", key_Object);
			bundle.putString("resultString",resultString);
			msg.setData(bundle);
			msg.what = RETURN_INVOKER;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Creates the stub on first use and then returns that same instance, so all four new-service
	 * calls hand the service one callback object; business_Name tells their results apart.
	 */
	public static ILepayRPCObserverimpl getILepayRPCObserverimpl() {
		if (null != iLepayRPCObserverimpl) {
			return iLepayRPCObserverimpl;
		} else {
			iLepayRPCObserverimpl = new ILepayRPCObserverimpl();
			return iLepayRPCObserverimpl;
		}
	}
	
	
	
	/**
	 * Created with no Looper argument, so it runs on the looper of the thread that first loads
	 * this class. It replays requests after login, delivers service results, and for what=1 shows
	 * the last authentication error as a toast on the Context saved under key_Object.
	 */
	private static Handler handler = new Handler() {
        public void handleMessage(Message msg) { 
            Log.i(TAG, "handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                case REDO_REQUEST:
                    redoRequest(msg.getData());
                    break;
                case RETURN_INVOKER:
                	returnInvoker(msg.getData());
                	break;
                case 1:
                	// 登录失败，提示错误信息
                	Context context = contexts.get(msg.getData().getString("key_Object")).getContext();
                	Toast.makeText(context, PsAuthenServiceL.getLastErrorString(), Toast.LENGTH_SHORT).show(); 
                	break;
                default:
                    break;
            }
            
            super.handleMessage(msg);
        }
    };
	
    /**
     * Only the most recent dialog is kept; a new showProgressDialog replaces the reference, so
     * mHandler dismisses only the latest one.
     */
    private static ProgressDialog mProgressDialog;
    
	/**
	 * The dialog is made cancelable before show and non-cancelable after it, so in the end the
	 * back key cannot close it and only mHandler's message 1 does.
	 */
	private static void showProgressDialog(Context context,String message)
	{
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage(message);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);		
		mProgressDialog.show();
		mProgressDialog.setCancelable(false);
	}
	
	/**
	 * Starts interactive authentication. On success, the original operation named by methodName is
	 * replayed through REDO_REQUEST using the context stored under key_Object. A user cancel or a
	 * "register" choice reports SCU-0001 to the caller's observer (the IPayObserver for pay). Any other failure shows a toast
	 * (what=1) and also reports SCU-0001.
	 */
	private static void login(final Context context,final String methodName,final String key_Object) 
	{ 
		PsAuthenServiceL.getStData(context, RID, new PsAuthenServiceL.OnAuthenListener() 
		{
			@Override
			public void onFinished(boolean ret, String st) 
			{
				// cancel and register are tested before ret, so either answer reports SCU-0001
				// even when ret is true; a plain success replays the request, and anything else
				// goes to the failure branch.
				if (ret || st.equals("cancel") || st.equals("register"))
				{
					if(st.equals("cancel") || st.equals("register"))
					{
						// The PAY context holds an IPayObserver instead of an ILepayObserver, so
						// the key decides which callback overload is used.
						if (PAY.equals(key_Object)) callback(contexts.get(key_Object).getiPayObserver(), "SCU-0001"); else callback(contexts.get(key_Object).getObserver(),"SCU-0001");
					}else
					{
						if(ret)
						{
							Message m = new Message();
				        	Bundle bundle = new Bundle();
				        	bundle.putString("methodName",methodName);
				        	bundle.putString("key_Object",key_Object);
				        	// An empty methodName would match no branch in redoRequest, so nothing
				        	// is posted.
				        	if(methodName.equals(""))
				        	{
				        		Log.i(TAG, "handler receive message is null");
				        		return;
				        	}
				        	Log.i(TAG, "login-->"+methodName);
				        	m.setData(bundle);
				        	m.what = REDO_REQUEST;
				        	// The replay is posted, not called here, so it runs on handler's
				        	// thread whatever thread delivers onFinished.
				        	handler.sendMessage(m);
						}
					}
				}else
				{
					// The toast message carries only key_Object; handler looks up the saved
					// context to get a Context it can show the toast on.
					Message m = new Message();
					m.what = 1;
					Bundle bundle = new Bundle();
					bundle.putString("key_Object", key_Object);
					m.setData(bundle);
					handler.sendMessage(m);
					if (PAY.equals(key_Object)) callback(contexts.get(key_Object).getiPayObserver(), "SCU-0001"); else callback(contexts.get(key_Object).getObserver(),"SCU-0001");
				}
			}
		}, true);
	}
	
	/**
	 * Handles only what=1: worker threads post it after their remote call returns, so the dialog
	 * is dismissed on this handler's thread rather than the worker's. The key_Object in the bundle
	 * is not read.
	 */
	private static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	switch (msg.what) {
            case 1:
            	if(mProgressDialog != null)
            	{
                	mProgressDialog.dismiss();
                }
            	
            	break;
            }
        	super.handleMessage(msg);
        }
	};
	
	/**
	 * Finds the saved context by the key_Object the service echoes back; if no context is stored
	 * under that key, the result is dropped.
	 */
	private static void returnInvoker(Bundle bundle) {
		Log.i(TAG, "LepayServiceConnectionUtil.returnInvoker invoke");
		
		String business_Name = bundle.getString("business_Name");
		String key_Object = bundle.getString("key_Object");
		String resultString = bundle.getString("resultString");
		InvokeContext context = contexts.get(key_Object);
		
		Log.i(TAG, "business_Name:"+business_Name+",key_Object:"+key_Object+
				",resultString:"+resultString+",context"+context);
		
		if(context != null){
			ILepayObserver observer = context.getObserver();
			// 结果中含有LPW时按错误码PAY_0101返回
			if (resultString.indexOf("LPW") >= 0) {
				ErrorCodeResult model = new ErrorCodeResult();
				model.setError_code("PAY_0101");
				model.setStatus("F");
				observer.getResult(model);
				return;
			}
			// payment and queryOrderInfo parse into PaymentResult, getBalance into AccountResult,
			// and reCharge keeps the raw string in a base model. Example: business_Name
			// "getBalance" with a result that has no LPW gives observer.getResult(new
			// AccountResult(resultString)); an unknown name leaves model null and nothing is
			// delivered.
			BasePaymentModel model = null;
			if(PAYMENT.equals(business_Name)){
				model= new PaymentResult(resultString);
			}else if(QUERYORDERINFO.equals(business_Name)){
				model= new PaymentResult(resultString);
			}else if(GETBALANCE.equals(business_Name)){
				model= new AccountResult(resultString);
			}else if(RECHARGE.equals(business_Name)){
				model = new BasePaymentModel();
				model.setBaseResult(resultString);
			} 
			
			if(model != null){
				observer.getResult(model);
			}
			
		}
		
	}

	/**
	 * Reruns the operation with the arguments saved under key_Object. The rerun saves a fresh
	 * context under the same key and checks the token again, so if it is still missing, login
	 * starts once more.
	 */
	private static void redoRequest(Bundle bundle) {
		String key_Object = bundle.getString("key_Object");
		InvokeContext context = contexts.get(key_Object);
		String methodName = bundle.getString("methodName");
		if(null!=context && !"".equals(methodName)){
			if(PAYMENT.equals(methodName)){
				Log.i(TAG, "payment is redo");
				payment(context.getContext(), context.getAppid(),context.getEvtid(), 
						context.getParamString(), context.getObserver());
			}else if(GETBALANCE.equals(methodName)){
				Log.i(TAG, "getBalance is redo");
				getBalance(context.getContext(), context.getAppid(),context.getEvtid(),
						 context.getParamString(),  context.getObserver());
			}else if(RECHARGE.equals(methodName)){
				Log.i(TAG, "reCharge is redo");
				reCharge(context.getContext(), context.getAppid(),context.getEvtid(),
						 context.getParamString(), context.getObserver());
			}else if(QUERYORDERINFO.equals(methodName)){
				Log.i(TAG, "queryOrderInfo is redo");
				queryOrderInfo(context.getContext(), context.getAppid(),context.getEvtid(), 
						context.getParamString(), context.getObserver());
			}else if(PAY.equals(methodName)){
				Log.i(TAG, "pay is redo");
				// pay replays through its own entry point, which binds the old service again only
				// if it is not connected.
				pay(context.getContext(), context.getParamString(), 
						context.getiPayObserver());
			}
		}
	}
	
	/**
	 * Wraps code in an ErrorCodeResult with status F and delivers it on the current thread. Any
	 * exception is logged and swallowed; that includes a null observer, which the argument checks
	 * can pass in.
	 */
	private static void callback(ILepayObserver observer,String code) {
		try{
			Log.i(TAG, "+++++++++++callback:"+code); 
			
			ErrorCodeResult errorModel = new ErrorCodeResult();
			
			errorModel.setError_code(code);

			errorModel.setStatus("F");
			
			observer.getResult(errorModel);
			
		} catch(Exception e){
			Log.e(TAG,e.toString());
		}
	}

	/**
	 * Delivers payResult on a new thread, so the caller never waits on the remote observer; only
	 * RemoteException is caught and logged.
	 */
	private static void callback(final IPayObserver resultInfo,final String code) {
		new Thread() {
			public void run() {
				try { 
				resultInfo.payResult(code);
				} catch (RemoteException e) {
					Log.e(TAG,e.toString());
				}
			}
		}.start();

	}
	
	 
	 /**
     * 获取用户账户信息。
     */
    public static void getBalance(final Context context,final String app_id,final String evt_id,
    		final String paramString,final ILepayObserver observer){
    	
        // Validates the arguments, saves the context, checks that the service package is installed
        // and connected, and then either calls the service or starts login; every failure found
        // before the remote call is reported through observer as an error code.
        Log.i(TAG, "++++++++++++++pay lib getBalance is invoked");
        
        Log.i(TAG, "app_id:"+app_id+
        		",evt_id:"+evt_id+",paramString:"+paramString+",");
        
        
        // Each argument must be non-null, and app_id, evt_id and paramString must also be
        // non-empty, or the caller gets PAY_0102.
        if(context == null || app_id == null || evt_id ==null || paramString ==null
        		|| observer ==null ||"".equals(app_id) || "".equals(evt_id) || "".equals(paramString)){
        	Log.i(TAG, "payment some parameters is error --> app_id:"+app_id+
            		",evt_id:"+evt_id+",paramString:"+paramString+",");
        	callback(observer,"PAY_0102");
            return;
        }
        
        Resources resources=null;
        
        // The context is saved before the connection and token checks so that login can replay it
        // later under GETBALANCE.
        InvokeContext invokeContext = new InvokeContext();
        invokeContext.setContext(context);
        invokeContext.setAppid(app_id);
        invokeContext.setEvtid(evt_id);
        invokeContext.setParamString(paramString);
        invokeContext.setObserver(observer);
        contexts.put(GETBALANCE, invokeContext);
        
        // The package lookup works as an installed check: if it throws, for example
        // NameNotFoundException, the method returns and observer gets no callback.
        try{
    	   PackageManager pm = context.getPackageManager();
           resources = pm.getResourcesForApplication("com.lenovo.leos.pushengine");
		} catch (Exception e) {
			e.printStackTrace();
		    return;
			
		}
        
        
        // mPayService is set only in mNewConnection.onServiceConnected, so a call made before
        // openServiceConnection has finished binding gets PAY_0100.
        if(mNewConnection ==null || mPayService == null){
        	Log.i(TAG, "getBalanceInfo --> ServiceConnection is no Connection");
        	callback(observer, "PAY_0100");
        	return;
        }
        
        // With a token the service is called right away; without one, login starts and on success
        // replays getBalance from the saved context.
        if(getST(context) != null){
        	try{
        		if(SHOW_PROCESS_DIALOG){
        			showProgressDialog(context,"正在获取账户余额，请稍后...");
            	}
        		// The binder call runs on a new thread. The request is paramString with app_id and
        		// evt_id added as query pairs: paramString "a=1", app_id "X" and evt_id "Y" give
        		// "a=1&app_id=X&evt_id=Y".
        		new Thread(){  
                    public void run(){  
                    	try{
                    		mPayService.getBalance(GETBALANCE,paramString+"&app_id="+app_id+"&evt_id="+evt_id,
                    				getILepayRPCObserverimpl());
                    		
                    		// The dismiss message is posted only after the remote call returns
                    		// without throwing.
                    		Message m = new Message();
				        	m.what = 1;
				        	Bundle bundle = new Bundle();
				        	bundle.putString("key_Object","getBalance");
				        	m.setData(bundle);
				        	mHandler.sendMessage(m);
                    	}catch (Exception e) {
                    		e.printStackTrace();
        				}
                    }  
                }.start(); 
                
        	}catch(Exception e){
        		Log.e(TAG,e.toString());
                
            	callback(observer,"PAY_0105");
                return;
                     
        	}
		}else{
        	login(context,"getBalance",GETBALANCE);
        }
        
       
    }
    
    /**
     * 乐付通用户充值。
     */
    public static void reCharge(final Context context,final String app_id,final String evt_id,
    		final String paramString,final ILepayObserver observer){
    	
        // Same flow as getBalance: check, save under RECHARGE, check package and connection, then
        // call the service or start login; the result comes back to observer as a BasePaymentModel
        // holding the raw string.
        Log.i(TAG, "++++++++++++++pay lib reCharge is invoked");
        
        Log.i(TAG, "app_id:"+app_id+
        		",evt_id:"+evt_id+",paramString:"+paramString+",");
        
        
        // The same rules as getBalance: nothing may be null, and the three strings may not be
        // empty, or PAY_0102 is reported.
        if(context ==null || app_id == null || evt_id ==null || paramString ==null
        		|| observer ==null ||"".equals(app_id) || "".equals(evt_id) || "".equals(paramString)){
        	Log.i(TAG, "payment some parameters is error --> app_id:"+app_id+
            		",evt_id:"+evt_id+",paramString:"+paramString+",");
            callback(observer,"PAY_0102");
            return;
        }
        
        Resources resources=null;
        
        InvokeContext invokeContext = new InvokeContext();
        invokeContext.setContext(context);
        invokeContext.setAppid(app_id);
        invokeContext.setEvtid(evt_id);
        invokeContext.setParamString(paramString);

        invokeContext.setObserver(observer);
        contexts.put(RECHARGE, invokeContext);
        
        try{
     	   PackageManager pm = context.getPackageManager();
            resources = pm.getResourcesForApplication("com.lenovo.leos.pushengine");
	    } catch (Exception e) {
		    e.printStackTrace();
		    return;
	    }
        
        
        
        if(mNewConnection ==null || mPayService == null){
        	Log.i(TAG, "recharge --> ServiceConnection is no Connection");
        	callback(observer, "PAY_0100");
        	return;
        }
        
        if(getST(context) != null){
        	try{
        		if(SHOW_PROCESS_DIALOG){
        			showProgressDialog(context,"正在进入充值，请稍后...");
            	}
        		// The service receives the RECHARGE key as its business name, which returnInvoker
        		// later uses to choose the result model.
        		new Thread(){  
                    public void run(){  
                    	try{
                    		mPayService.reCharge(RECHARGE,paramString+"&app_id="+app_id+"&evt_id="+evt_id,getILepayRPCObserverimpl());
                    		
                    		Message m = new Message();
				        	m.what = 1;
				        	Bundle bundle = new Bundle();
				        	bundle.putString("key_Object", RECHARGE);
				        	m.setData(bundle);
				        	mHandler.sendMessage(m);
                    	}catch (Exception e) {
                    		e.printStackTrace();
        				} 
                    	
                    }  
                }.start(); 
                
        	}catch(Exception e){
        		Log.e(TAG,e.toString());
                
            	callback(observer, "PAY_0105");
                return;
                     
        	}
		}else{
        	login(context,RECHARGE,RECHARGE);
        }
        
       
    }
    
    /**
     * 乐付通支付。
     */
    public static void payment(final Context context,final String app_id,final String evt_id,
    		final String paramString,final ILepayObserver observer){
    	
        // Same flow as getBalance under the PAYMENT key; the result comes back to observer as a
        // PaymentResult, or as error PAY_0101 when the result string contains LPW.
        Log.i(TAG, "++++++++++++++pay lib payment is invoked");
        
        Log.i(TAG, "app_id:"+app_id+
        		",evt_id:"+evt_id+",paramString:"+paramString+",");
        
        
        // Each argument must be non-null, and app_id, evt_id and paramString must be non-empty, or
        // observer gets PAY_0102.
        if(context ==null || app_id == null || evt_id ==null || paramString ==null
        		|| observer ==null ||"".equals(app_id) || "".equals(evt_id) || "".equals(paramString)){
        	Log.i(TAG, "payment some parameters is error --> app_id:"+app_id+
            		",evt_id:"+evt_id+",paramString:"+paramString+",");
            callback(observer,"PAY_0102");
            return;
        }
        
        Resources resources=null;
        
        InvokeContext invokeContext = new InvokeContext();
        invokeContext.setContext(context);
        invokeContext.setAppid(app_id);
        invokeContext.setEvtid(evt_id);
        invokeContext.setParamString(paramString);
        invokeContext.setObserver(observer);
        contexts.put(PAYMENT, invokeContext);
        
        
        try{
     	   PackageManager pm = context.getPackageManager();
            resources = pm.getResourcesForApplication("com.lenovo.leos.pushengine");
	    } catch (Exception e) {
		    e.printStackTrace();
		    return;
	    }
        
        
        if(mNewConnection ==null || mPayService == null){
        	Log.i(TAG, "payment --> ServiceConnection is no Connection");
        	
        	callback(observer,"PAY_0100");
        	return;
        }
        
        if(getST(context) != null){
        	try{
        		if(SHOW_PROCESS_DIALOG){
        			showProgressDialog(context,"正在支付，请稍后...");
            	}
        		new Thread(){  
                    public void run(){  
                    	try{
                    		mPayService.payment(PAYMENT,paramString+"&app_id="+app_id+"&evt_id="+evt_id,getILepayRPCObserverimpl());
                    		
                    		Message m = new Message();
				        	m.what = 1;
				        	Bundle bundle = new Bundle();
				        	bundle.putString("key_Object", PAYMENT);
				        	m.setData(bundle);
				        	mHandler.sendMessage(m);
                    	}catch (Exception e) {
                    		e.printStackTrace();
        				}
                    }  
                }.start(); 
        	}catch(Exception e){
        		Log.e(TAG,e.toString());
                
            	callback(observer,"PAY_0105");
                return;
        	}
        } else{
        	// After a successful login, redoRequest calls payment again with the saved app_id,
        	// evt_id, paramString and observer.
        	login(context,PAYMENT,PAYMENT);
        }
  
    }
    
    /**
     * 查询订单信息。
     */
    public static void queryOrderInfo(final Context context,final String app_id,final String evt_id,
    		final String paramString,final ILepayObserver observer){
    	
        // Same flow as payment under the QUERYORDERINFO key, and the result is also parsed as a
        // PaymentResult.
        Log.i(TAG, "++++++++++++++pay lib queryOrderInfo is invoked");
          
        Log.i(TAG, "paramString:"+paramString+",");
        
        // Only context, paramString and observer are checked. app_id and evt_id are still added to
        // the request, so a null app_id becomes the text "&app_id=null" through string
        // concatenation.
        if(context ==null || paramString ==null
        		|| observer ==null || "".equals(paramString)){
        	Log.i(TAG, "payment some parameters is error --> paramString:"+paramString+",");
            callback(observer, "PAY_0102");
            return;
        }
        
        Resources resources=null;
        
        InvokeContext invokeContext = new InvokeContext();
        invokeContext.setContext(context);
        invokeContext.setParamString(paramString);
        invokeContext.setObserver(observer);
        invokeContext.setAppid(app_id);
        invokeContext.setEvtid(evt_id);
        contexts.put(QUERYORDERINFO, invokeContext);
        
        try{
      	   PackageManager pm = context.getPackageManager();
           resources = pm.getResourcesForApplication("com.lenovo.leos.pushengine");
	    } catch (Exception e) {
		    e.printStackTrace();
		    return;
	    }
         
         
         if(mNewConnection ==null || mPayService == null){
         	Log.i(TAG, "queryOrderInfo --> ServiceConnection is no Connection");
         	
         	callback(observer, "PAY_0100");
         	return;
         }
         
         if(getST(context) != null){
         	try{
         		if(SHOW_PROCESS_DIALOG){
         			showProgressDialog(context,"正在处理，请稍后...");
             	}
         		// Like the other three new-service calls, this passes the shared stub, so the
         		// answer comes back through RETURN_INVOKER.
         		new Thread(){  
                    public void run(){  
                    	try{
                    		mPayService.queryOrderInfo(QUERYORDERINFO,paramString+"&app_id="+app_id+"&evt_id="+evt_id,getILepayRPCObserverimpl());
                    		
                    		Message m = new Message();
				        	m.what = 1;
				        	Bundle bundle = new Bundle();
				        	bundle.putString("key_Object", QUERYORDERINFO);
				        	m.setData(bundle);
				        	mHandler.sendMessage(m);
                    	}catch (Exception e) {
                    		e.printStackTrace();
        				}
                    } 
                }.start(); 
         	}catch(Exception e){
         		Log.e(TAG,e.toString());
                 
           	 	callback(observer, "PAY_0105");
                return;
         	}
         } else{
        	login(context,QUERYORDERINFO,QUERYORDERINFO);
         }
   
     }
    
   
  
	/**
	 * Does no argument checks. It saves the context under PAY with the IPayObserver, then runs its
	 * body through openOldServiceConnection: at once if IPayService is already bound, otherwise
	 * later from mOldConnection.onServiceConnected.
	 */
	public static void pay(Context context,String paramString,IPayObserver observer) {
		InvokeContext invokeContext = new InvokeContext();
		invokeContext.setContext(context);
		invokeContext.setParamString(paramString);
		invokeContext.setiPayObserver(observer);
		contexts.put(PAY, invokeContext);
		openOldServiceConnection(context, new IConnectionObserver() {
			
			@Override
			public void onFinished() {
				if(getST(context) != null){
		        	try{
		        		if(SHOW_PROCESS_DIALOG){
		        			showProgressDialog(context,"正在处理，请稍后...");
		            	}
		        		new Thread(){  
		                    public void run(){  
		                    	// "&d_payflag=01" is added only to the local copy; the saved
		                    	// paramString stays as given, so a replay after login adds the
		                    	// flag once to the original string.
		                    	String newparamString = new String(paramString);
		                		newparamString = newparamString+"&d_payflag=01";
		                    	try{
		                    		// The old service reports straight to observer, so pay results
		                    		// never go through the binder stub or returnInvoker.
		                    		mIPayService.pay(newparamString,observer);
		                    		Message m = new Message();
						        	m.what = 1;
						        	Bundle bundle = new Bundle();
						        	bundle.putString("key_Object", PAY);
						        	m.setData(bundle);
						        	mHandler.sendMessage(m);
		                    	}catch (RemoteException e) {
		    						e.printStackTrace();
								} 
		                    }  
		                }.start(); 
		                
		        	}catch(Exception e){
		        		Log.e(TAG,e.toString());
		                
		            	// This catch covers only the dialog and thread start; RemoteException from
		            	// the pay call is printed inside the thread.
		            	callback(observer,"PAY_0105");
		            	return;
		             
		        	}
				}else{
		        	login(context,PAY,PAY);
		        }
			}
		});
		
	}
	

	
	/**
	 * On connect, saves the proxy and runs the pending open observer once, then clears it. On
	 * disconnect, clears the proxy and runs the pending close observer once.
	 * closeServiceConnection also calls onServiceDisconnected directly, because unbindService does
	 * not trigger it.
	 */
	private static ServiceConnection mNewConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {

			Log.i(TAG, "start pay ServiceConnection");

			mPayService = ILepayService.Stub.asInterface(service);

			if(mPayService != null){
				if(mOpenObserver != null){
					mOpenObserver.onFinished();
				}
				mOpenObserver = null;
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "+++++++++++++++++++++Service disconnected ......");

			mPayService = null;
			if (mPayService == null) {
				if(mCloseObserver != null){
					mCloseObserver.onFinished();
				}
				mCloseObserver = null;
			}
		}
	};
	
	/**
	 * 老版PushEngine支付服务(IPayService)的连接
	 */
	private static ServiceConnection mOldConnection = new ServiceConnection() {
		// Mirrors mNewConnection for IPayService, using the old open and close observers.
		public void onServiceConnected(ComponentName name, IBinder service) {

			Log.i(TAG, "start mIPayService ServiceConnection");

			mIPayService = IPayService.Stub.asInterface(service);

			if(mIPayService != null){
				if(mOpenOldObserver != null){
					mOpenOldObserver.onFinished();
				}
				mOpenOldObserver = null;
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "+++++++++++++++++++++mIPayService disconnected ......");

			mIPayService = null;
			if (mIPayService == null) {
				if(mCloseOldObserver != null){
					mCloseOldObserver.onFinished();
				}
				mCloseOldObserver = null;
			}
		}
	};
	
	/**
	 * Binds only when context is non-null and the service is not yet connected. Binding is
	 * asynchronous, so mPayService stays null until onServiceConnected runs.
	 */
	public static synchronized void openServiceConnection(Context context) {
		// 绑定service
		Log.i(TAG, "Service connction...");
		if (context != null && mPayService == null) { //未绑定时才绑定
			Log.i(TAG, "Service connction start...");
			Intent newIntent = new Intent(ILepayService.class.getName());
			newIntent.setPackage(SERVICE_PACKAGE);
			context.bindService(newIntent, mNewConnection,
					Context.BIND_AUTO_CREATE);
			Log.i(TAG, "BindService is invoked");
		}
	}
	/**
	 * Only one pending open observer is kept; a second open before the service connects replaces
	 * the first, which then never runs.
	 */
	private static IConnectionObserver mOpenObserver = null;
	/**
	 * If the service is already connected, observer runs at once on the caller's thread; otherwise
	 * it runs from onServiceConnected. With a null context the observer is stored but nothing is
	 * bound.
	 */
	public static synchronized void openServiceConnection(Context context,IConnectionObserver observer) {
		if(mPayService != null){
			if(observer != null){
				observer.onFinished();
			}
			return;
		}
		mOpenObserver = observer;
		if (context != null && mPayService == null) {
			Intent newIntent = new Intent(ILepayService.class.getName());
			newIntent.setPackage(SERVICE_PACKAGE);
			context.bindService(newIntent, mNewConnection,
					Context.BIND_AUTO_CREATE);
		}
	}
	/**
	 * A one-time completion callback, used when either connection opens or closes.
	 */
	public interface IConnectionObserver{
		void onFinished();
	}
	//关闭乐付通（收银台）service
	public static synchronized void closeServiceConnection(Context context,IConnectionObserver observer) {
        //服务已断开时不再解绑
        if(mPayService == null && mIPayService == null){
        	// Nothing is bound, so observer runs at once.
        	if(observer != null){
				observer.onFinished();
			}
            return;
        }
        // The observer goes to the new connection when it is bound, otherwise to the old one; when
        // both are bound, only the new connection's disconnect runs it.
        if (mPayService != null) mCloseObserver = observer; else mCloseOldObserver = observer;
        // Each unbind is followed by a direct onServiceDisconnected call, so the reference is
        // cleared and the observer runs before this method returns.
        if (context != null && mPayService != null) {
        		context.unbindService(mNewConnection);
        		mNewConnection.onServiceDisconnected(null);
        }
        if(context != null && mIPayService != null){
        	context.unbindService(mOldConnection);
        	mOldConnection.onServiceDisconnected(null);
        }
	}
	//关闭乐付通（收银台）service
	public static synchronized void closeServiceConnection(Context context) {
        //只解绑仍处于连接状态的服务
        if (context != null && mPayService != null) {
            // Same unbinding as the overload above, with no completion observer.
            context.unbindService(mNewConnection);
            mNewConnection.onServiceDisconnected(null);
        }
        if(context != null && mIPayService != null){
        	context.unbindService(mOldConnection);
        	mOldConnection.onServiceDisconnected(null);
        }
	}
	
	
	/**
	 * Pending close observer for the new connection; it is run and cleared in
	 * mNewConnection.onServiceDisconnected.
	 */
	private static IConnectionObserver mCloseObserver = null;
	/**
	 * Binds IPayService only when context is non-null and it is not already bound; the proxy
	 * appears later in mOldConnection.onServiceConnected.
	 */
	public static synchronized void openOldServiceConnection(Context context) {
		// 绑定老版service
		Log.i(TAG, "Service connction...");
		if (context != null && mIPayService == null) {
			Log.i(TAG, "mIPayService connction start...");
			Intent newIntent = new Intent(IPayService.class.getName());
			newIntent.setPackage(SERVICE_PACKAGE);
			context.bindService(newIntent, mOldConnection,
					Context.BIND_AUTO_CREATE);
			Log.i(TAG, "BindService is invoked");
		}
	}
	/**
	 * Pending open observer for the old connection; pay sets it through the two-argument overload
	 * below.
	 */
	private static IConnectionObserver mOpenOldObserver = null;
	/**
	 * Runs observer at once if IPayService is bound; otherwise stores it and binds, so it runs
	 * from onServiceConnected.
	 */
	public static synchronized void openOldServiceConnection(Context context,IConnectionObserver observer) {
		if(mIPayService != null){
			if(observer != null){
				observer.onFinished();
			}
			return;
		}
		mOpenOldObserver = observer;
		if (context != null && mIPayService == null) {
			Intent newIntent = new Intent(IPayService.class.getName());
			newIntent.setPackage(SERVICE_PACKAGE);
			context.bindService(newIntent, mOldConnection,
					Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Pending close observer for the old connection, set by closeServiceConnection only when the
	 * new service is not bound.
	 */
	private static IConnectionObserver mCloseOldObserver = null;
	
	
	/**
	 * Affects only operations started after the call; the Boolean argument is unboxed on
	 * assignment.
	 */
	public static void setShowProcessDialog(Boolean show){
		SHOW_PROCESS_DIALOG = show;
	}
}
