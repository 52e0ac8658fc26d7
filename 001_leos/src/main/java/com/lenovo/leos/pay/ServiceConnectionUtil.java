/*
 * Binds two remote payment services and routes client calls to them: IInternalPayService handles
 * order creation and queries, and IPayService handles payment. Callers open both bindings with
 * openServiceConnection, then call createOrder, pay or queryPayInfo. Each call checks its binder
 * and then the token from getST. With no token it hands off to login, which on success saves the
 * arguments in static fields and posts a message to handler to replay the call. Order and query
 * calls run on a worker thread behind a progress dialog that mHandler dismisses. Failures reach
 * the observer through callback as SCU codes, and all state, including mContext, is static and
 * shared by every caller.
 */
package com.lenovo.leos.pay;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.leos.push.PsAuthenServiceL;
import com.lenovo.leos.push.PsDeviceInfo;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * 功能：Lenovo支付系统
 */
public class ServiceConnectionUtil {

	/**
	 * Every public call overwrites this, so the helpers below use the last caller's context. When
	 * it is null, getST and getAppId return null.
	 */
	private static Context mContext;
	private static final String RID = "appstore.lps.lenovo.com";	
	private static final String TAG = "PK_PAYMENT";	

	/**
	 * Set by mOldConnection and non-null only while that service is connected; createOrder and
	 * queryPayInfo require it.
	 */
	private static IInternalPayService mInternalPayService = null; 
	/**
	 * Set by mNewConnection; pay requires it.
	 */
	private static IPayService mPayService = null ;
	
	/**
	 * getPackageName picks PAYMENT when it is installed and PUSH_ENGINE otherwise, as the package
	 * hosting both services and the wait strings.
	 */
	private static final String PAYMENT = "com.lenovo.leos.payment";
	private static final String PUSH_ENGINE = "com.lenovo.leos.pushengine";
	
	/**
	 * A null result, from a missing context or from PsAuthenServiceL, makes each public call go
	 * through login first.
	 */
	private static String getST(){
		if(mContext == null){
			return null;
		}
		return PsAuthenServiceL.getStData(mContext, RID, false);
	}
	
	/**
	 * Writes the device fields as child elements of ClientInfo in a fixed order. Any serializer or
	 * lookup exception is logged and yields null instead of a partial document.
	 */
	static private String clientInfoXML(){
		StringWriter sw = new StringWriter();
        XmlSerializer xs = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			xs = factory.newSerializer();
			xs.setOutput(sw);
	        xs.startDocument("UTF-8", false);
	        xs.startTag(null, "ClientInfo");
	        xs.startTag(null, "DeviceVendor");
	        xs.text(PsDeviceInfo.getDeviceVendor(mContext));
	        xs.endTag(null, "DeviceVendor");
			
	        xs.startTag(null, "DeviceFamily");
	        xs.text(PsDeviceInfo.getDeviceFamily(mContext));
	        xs.endTag(null, "DeviceFamily");
	        
	        xs.startTag(null, "DeviceModel");
	        xs.text(PsDeviceInfo.getDeviceModel(mContext));
	        xs.endTag(null, "DeviceModel");
	        
	        xs.startTag(null, "DeviceIdType");
	        xs.text(PsDeviceInfo.getDeviceCategory(mContext));
	        xs.endTag(null, "DeviceIdType");
	        
	        xs.startTag(null, "DeviceId");
	        xs.text(PsDeviceInfo.getDeviceId(mContext));
	        xs.endTag(null, "DeviceId");
	        
	        xs.startTag(null, "OsName");
	        xs.text("Leos");
	        xs.endTag(null, "OsName");
	        
	        xs.startTag(null, "OsApiLevel");
	        xs.text(PsDeviceInfo.getLeosApiLevel(mContext));
	        xs.endTag(null, "OsApiLevel");
	        
	        xs.startTag(null, "ClientVersion");
	        xs.text(PsDeviceInfo.getAppstoreVersion(mContext));
	        xs.endTag(null, "ClientVersion");
	        
	        xs.startTag(null, "Lang");
	        xs.text(PsDeviceInfo.getLanguage(mContext));
	        xs.endTag(null, "Lang");
	        
	        xs.endTag(null, "ClientInfo");
	        xs.endDocument();
			xs.flush();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return null;
		}
		return sw.toString();
	}
	
	/**
	 * Fourteen digits from year down to second in local time; getParamString appends it as
	 * Timestamp or timestamp.
	 */
	static private String getDate(){
		 SimpleDateFormat f=new SimpleDateFormat("yyyyMMddHHmmss");
		 return f.format(new Date());
	}

	/**
	 * Scans a key=value&key=value string for the key AppProductDesc and returns its raw value, or
	 * null when the key is absent. For AppProductDesc=Gem&PayAmount=100 it returns Gem.
	 */
	private static String getShopName(String paramString){
		String[] paramArray=paramString.split("&");
		for (String param : paramArray) {
			String[] properties=param.split("=");
			if(properties[0].equals("AppProductDesc")){
				return properties[1];
			}
		}
		return null;
	}

	/**
	 * Same scan for PayAmount; for the string above it returns the text 100, not a number.
	 */
	private static String getShopPrice(String paramString){
		String[] paramArray=paramString.split("&");
		for (String param : paramArray) {
			String[] properties=param.split("=");
			if(properties[0].equals("PayAmount")){
				return properties[1];
			}
		}
		return null;
	}

	
	//支付参数
	private static String paramString ;  
	//支付结果
	private static IPayObserver resultInfo;

	//支付进度条
	private static ProgressDialog mProgressDialog;

	/**
	 * Delivers the code on a new thread so the caller never waits on the observer's binder call; a
	 * RemoteException is only logged.
	 */
	private static void callback(final IPayObserver resultInfo ,final String code){
		new Thread(){
			@Override
			public void run() {
				try {
					resultInfo.payResult(code);
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}				
			}
		}.start();
	}

/*-------------------------------------------------------------------------------------------------------------------------------------*/	
	//登录完成后在主线程转发原调用
	private static Handler handler = new Handler() {
	     @Override
	    public void handleMessage(Message msg) {
			  // Message 1 shows the last auth error as a toast. Messages 2, 3 and 4 replay
			  // createOrder, queryPayInfo and pay with the arguments login stored in the static
			  // fields, so a later login that finishes first replaces them.
			  switch (msg.what) {
			  case 1:
				  Toast.makeText(mContext, PsAuthenServiceL.getLastErrorString(), Toast.LENGTH_SHORT).show();		      
				  break;
			  case 2:
			     createOrder(mContext, paramString, resultInfo);
			     break;
			  case 3:
				  queryPayInfo(mContext, paramString, resultInfo);
				  break;
			  case 4:
				  pay(mContext, paramString, resultInfo);
				  break;
			  }
			  super.handleMessage(msg);
	    }
	};
	//回调登陆
	private static void login(final String methodName,final String paramString,final IPayObserver resultInfo){
		// Requests a token with a listener. Failure other than cancel or register toasts the error
		// and reports SCU-0001. Cancel or register report SCU-0001 with no toast. Success stores
		// the arguments and posts the matching replay message, and any method name other than
		// queryPayInfo or createOrder replays pay.
		PsAuthenServiceL.getStData(mContext, RID,new PsAuthenServiceL.OnAuthenListener() {		
			@Override
			public void onFinished(boolean ret, String st) {
				if(!ret && !st.equals("cancel") && !st.equals("register")){
					Message m = new Message();
					m.what = 1;
					handler.sendMessage(m);
					callback(resultInfo, "SCU-0001");
				}else if (st.equals("cancel")||st.equals("register")) {
					callback(resultInfo, "SCU-0001");
				}else if (ret) {
					if(methodName.equals("queryPayInfo")){
						Log.i(TAG, "login-->queryPayInfo");
						//回调过程后，保持原方法调用时的参数和结果接收方
						ServiceConnectionUtil.paramString = paramString;
						ServiceConnectionUtil.resultInfo = resultInfo;
						
						Message m = new Message();
						m.what = 3;
						handler.sendMessage(m);
					}else if (methodName.equals("createOrder")) {
						//回调过程后，保持原方法调用时的参数和结果接收方					
						ServiceConnectionUtil.paramString = paramString;
						ServiceConnectionUtil.resultInfo = resultInfo;
						Log.i(TAG, "login-->createOrder");
						Message m = new Message();
						m.what = 2;
						handler.sendMessage(m);
					}else {
						Log.i(TAG, "login-->pay");
						//回调过程后，保持原方法调用时的参数和结果接收方
						ServiceConnectionUtil.paramString = paramString;
						ServiceConnectionUtil.resultInfo = resultInfo;
						Message m = new Message();
						m.what = 4;
						handler.sendMessage(m);
					}
				}		
			}
		},true);
	}
	
	/**
	 * 从应用商店查询当前应用的AppId
	 * @return AppId，查询不到时为null
	 */
	private static String getAppId(){
		// Selects rows whose pkgname equals this app's package and reads the appid column of the
		// first row. Returns null when there is no context, no cursor or no rows, and also when
		// the query throws, after logging it.
		String AppId = null;
		String pkgname;
		if(mContext != null){
			pkgname = mContext.getPackageName();
			String where = "(pkgname=\"" + pkgname + "\")";
			try {
				ContentResolver resolver=mContext.getContentResolver();		
				final Uri uri = Uri
						.parse("content://com.lenovo.provider.appstore.appinfo/apps");
				Cursor cursor = null ;
				cursor = resolver.query(uri, null, where, null, null);
				Log.i(TAG, "cursor=" + cursor);
				if(cursor == null || cursor.getCount() <=0) return null;
				cursor.moveToFirst();
				AppId =  cursor.getString(cursor.getColumnIndex("appid"));
				Log.i(TAG, "cursor.getColumnIndex=" + cursor.getColumnIndex("appid") + "");
				Log.i(TAG, "AppId=" + AppId);
			
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
		return AppId;
	}
	
	/**
	 * 获取包名
	 */
	private static String getPackagename(){
		return mContext != null ? mContext.getPackageName(): null;
	}
	
	/**
	 * Lowercases only the keys of a key=value& string and keeps the values. A piece that does not
	 * split into exactly two parts is dropped. Example: AppProductDesc=Gem&PayAmount=100&x gives
	 * appproductdesc=Gem&payamount=100.
	 */
	private static String toLowerCase(String paramString){
		StringBuilder sb= new StringBuilder();
        try {
			String[] paramArray=paramString.split("&");
			for (String param : paramArray) {
				 String[] properties=param.split("=");
				 if(properties.length == 2){
				    sb.append(properties[0].toLowerCase()).append("=").append(properties[1]).append("&");
				 }		    
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	    // Drops the trailing & the loop leaves behind, and returns an empty string when no pair
	    // survived.
	    return sb.length() == 0 ? "" : sb.deleteCharAt(sb.length()-1).toString();
	}
	
	/**
	 * Builds one of two formats. With an app id, the caller's string stays as given and AppId and
	 * Timestamp are appended. Otherwise the keys are lowercased and packagename and timestamp are
	 * appended, so OrderId=7 becomes orderid=7&packagename=<package>&timestamp=<14 digits>.
	 * getAppId runs its query once for the test and again for the value.
	 */
	private static  String getParamString(String paramString){
		StringBuilder sb= new StringBuilder();
		if(getAppId() !=null ){
			sb.append(paramString); 
			sb.append("&AppId=").append(getAppId()).append("&Timestamp=").append(getDate());
		}else{
			sb.append(toLowerCase(paramString)); 
		     sb.append("&packagename=").append(getPackagename()).append("&timestamp=").append(getDate());
		}
		return sb.toString();
	}
	
    //接收，取消进度条
	private static Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Message 1 closes the dialog from showProgressDialog; the worker threads send it only
			// after the remote call returns normally.
			switch (msg.what) {
			case 1:
				mProgressDialog.dismiss();
				break;

			default:				
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Each call replaces mProgressDialog, so mHandler can reach only the most recent dialog.
	 */
	private static void showProgressDialog(String message){
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(message);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
        mProgressDialog.setCancelable(false);
	}
	
	//支付第一步
	/**
	 * 函数简要说明：创建订单
	 * @param context  Application type context
	 * @param paramString 参数列表
	 * @param resultInfo 业务方提供的结果回调函数的实现-订单创建结果及扩展信息
	 * 返回失败代码
	 * <SCU-0002></SCU-0002>
	 * <SCU-0003></SCU-0003>
	 */
	public static void createOrder(Context context, final String paramString,final IPayObserver resultInfo) {
		// Resources come from the host package chosen by getPackageName, so the pay_wait string is
		// looked up by name there. If that package cannot be resolved, the call returns without
		// any callback.
		mContext = context;
		Resources resources = null;
		try {
			String package_name = getPackageName(mContext);
			PackageManager pm = context.getPackageManager();
			resources = pm.getResourcesForApplication(package_name); 
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	    // Both the connection object and the bound internal binder are needed; otherwise the
	    // observer gets SCU-0002.
	    if(mOldConnection == null || mInternalPayService == null){
	    	Log.i(TAG, "createOrder --> ServiceConnection is no Connection");
			callback(resultInfo, "SCU-0002");
			return;
	    }	
	    // With no token the call is deferred; login replays it through handler message 2 once a
	    // token exists.
	    if(getST() == null){
	    	login("createOrder", paramString, resultInfo);
	    }else {
	    	try {
	    		String package_name = getPackageName(mContext);
	    		showProgressDialog(resources.getString(resources.getIdentifier(package_name+":string/pay_wait", null, null)));
	    		new Thread() {
					
					@Override
					public void run() {
						// Locking on the shared context object serializes remote calls made
						// through the same context.
						synchronized (mContext) {
							try {
								// The order result reaches resultInfo from the service itself;
								// this thread only signals mHandler to close the dialog.
								mInternalPayService.createOrder(getParamString(paramString), resultInfo);	
								Message m = new Message();
								m.what = 1;
								mHandler.sendMessage(m);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}.start();
			} catch (Exception e) {
				// Only failures while showing the dialog or starting the thread reach this catch;
				// exceptions thrown inside the thread are handled there and do not produce
				// SCU-0003.
				Log.e(TAG, e.toString());
				callback(resultInfo,"SCU-0003");//SCU-0003-订单创建异常
			}  
	    }
	}
	
	//支付第二步
	/**
	 * 函数简要说明：支付订单
	 * 发起 支付请求后的结果，通过支付回调返回，不通过此接口返回。
	 * @param context Application type context
	 * @param paramString 需要支付的订单号
	 * @param observer 支付订单结果的回调函数
	 * @返回失败代码：
	 *<SCU-0002></SCU-0002>
	 *<SCU-0003></SCU-0003>
	 */
	public static void pay(Context context,String paramString,IPayObserver observer) {
		// Unlike the other two calls, this passes the order string unchanged to the service on the
		// caller's thread and shows no dialog. The payment outcome arrives through observer.
		mContext = context;
	    if(mNewConnection == null || mPayService == null){
	    	Log.i(TAG, "pay --> ServiceConnection is no Connection");
	    	callback(observer,"SCU-0002");
			return;
	    }
	    if(getST() == null){
	    	// Followed by return because, unlike createOrder, there is no else branch to skip the
	    	// service call.
	    	login("pay", paramString, observer);
	    	return;
	    }
	    try {		    	
	    	mPayService.pay(paramString, observer);
		} catch (RemoteException e) {
			Log.e(TAG, e.toString());
			callback(observer,"SCU-0003");//SCU-0003-异常
		}
	}
	
	//支付查询
	/**
	 * 函数简要说明：查询订单支付情况
	 * 
	 * @param context Application type context
	 * @param paramString 需要查询的订单号和商品编号
	 * @param resultInfo 查询订单支付情况结果的回调函数
	 * 返回失败代码：
	 * <SCU-0002></SCU-0002>
	 * <SCU-0003></SCU-0003>
	 */
	public static void queryPayInfo(Context context,final String paramString,final IPayObserver resultInfo) {
		// Follows the same steps as createOrder, but calls queryPayInfo, shows the verifypay_wait
		// string and is replayed by handler message 3.
		mContext = context;
		Resources resources = null;
		try {
			String package_name = getPackageName(mContext);
			 PackageManager pm = context.getPackageManager();
			resources =  pm.getResourcesForApplication(package_name); 
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	    if(mOldConnection == null || mInternalPayService == null){
	    	Log.i(TAG, "queryPayInfo --> ServiceConnection is no Connection");
			callback(resultInfo, "SCU-0002");
			return;
	    }	
	    if(getST() == null){
	    	login("queryPayInfo", paramString, resultInfo);
	    }else {
	    	try {
	    		String package_name = getPackageName(mContext);
	    		showProgressDialog(resources.getString(resources.getIdentifier(package_name+":string/verifypay_wait", null, null)));
	    		new Thread() {
					
					@Override
					public void run() {
						synchronized (mContext) {
							try {
								mInternalPayService.queryPayInfo(getParamString(paramString), resultInfo);
								Message m = new Message();
								m.what = 1;
								mHandler.sendMessage(m);
							} catch (Exception e) {
						    	e.printStackTrace();
							}
						}
					}
				}.start();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				callback(resultInfo,"SCU-0003");//SCU-0003-异常
			}  
	    }
	}
/*-------------------------------------------------------------------------------------------------------------------------------------*/	
	
	private static ServiceConnection mOldConnection = new ServiceConnection() {
		// Whichever of the two connections completes second sees both binders set, fires
		// mOpenObserver once and clears it.
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG,"start order ServiceConnection");
			mInternalPayService=IInternalPayService.Stub.asInterface(service);	
			if(mPayService != null && mInternalPayService != null){
				if(mOpenObserver != null){
					mOpenObserver.onFinished();
				}
				mOpenObserver = null;
			}
		}

		// Fires mCloseObserver once both binders are null. closeServiceConnection also calls this
		// directly after unbinding, because Android does not deliver onServiceDisconnected for an
		// explicit unbind.
		public void onServiceDisconnected(ComponentName name) {					
			mInternalPayService = null;
			if(mPayService == null && mInternalPayService == null){
				if(mCloseObserver != null){
					mCloseObserver.onFinished();
				}
				mCloseObserver = null;
			}
		}
	};
	
	private static ServiceConnection mNewConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG,"start pay ServiceConnection");
			mPayService=IPayService.Stub.asInterface(service);	
			if(mPayService != null && mInternalPayService != null){
				if(mOpenObserver != null){
					mOpenObserver.onFinished();
				}
				mOpenObserver = null;
			}
		}

		public void onServiceDisconnected(ComponentName name) {					
			mPayService = null;
			if(mPayService == null && mInternalPayService == null){
				if(mCloseObserver != null){
					mCloseObserver.onFinished();
				}
				mCloseObserver = null;
			}
		}
	};
	
	/**
	 * True only when both services are bound.
	 */
	public static boolean isOpenConnection(){
		boolean temp = false;
		if(mPayService != null && mInternalPayService != null){
			temp = true;
		}
		return temp;
	}
	
	/**
	 * Binds each service that is not yet bound, using an action named after its interface and
	 * limited to the host package chosen by getPackageName.
	 */
	public static synchronized void openServiceConnection(Context context){
		if(context != null && mInternalPayService == null){
			Intent oldIntent=new Intent(IInternalPayService.class.getName());
			oldIntent.setPackage(getPackageName(context));
			context.bindService(oldIntent, mOldConnection, Context.BIND_AUTO_CREATE);
		}
		if(context != null && mPayService == null){
			Intent newIntent=new Intent(IPayService.class.getName());
			newIntent.setPackage(getPackageName(context));
			context.bindService(newIntent, mNewConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Holds one pending open request; a second open before both services connect replaces it, so
	 * only the last observer is notified.
	 */
	private static IConnectionObserver mOpenObserver = null;
	
	/**
	 * When both services are already bound, the observer runs at once on the calling thread.
	 * Otherwise it is stored and fired by the second connection callback.
	 */
	public static synchronized void openServiceConnection(Context context,IConnectionObserver observer){
		if(mPayService != null && mInternalPayService != null){
			if(observer != null){
				observer.onFinished();
			}
			return;
		}
		mOpenObserver = observer;
		if(context != null && mInternalPayService == null){
			Intent oldIntent=new Intent(IInternalPayService.class.getName());
			oldIntent.setPackage(getPackageName(context));
			context.bindService(oldIntent, mOldConnection, Context.BIND_AUTO_CREATE);
		}
		if(context != null && mPayService == null){
			Intent newIntent=new Intent(IPayService.class.getName());
			newIntent.setPackage(getPackageName(context));
			context.bindService(newIntent, mNewConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Unbinds only the services still bound, then runs the disconnect callbacks by hand so the
	 * static binders are cleared at once.
	 */
	public static synchronized void closeServiceConnection(Context context){
		if(context != null && mInternalPayService != null){
		    context.unbindService(mOldConnection);
		    mOldConnection.onServiceDisconnected(null);
		}
		if(context != null && mPayService != null){
		    context.unbindService(mNewConnection);
		    mNewConnection.onServiceDisconnected(null);
		}
	}
	
	private static IConnectionObserver mCloseObserver = null;
	
	/**
	 * With nothing bound, the observer runs immediately. Otherwise it waits in mCloseObserver, and
	 * the manual disconnect that leaves both binders null fires it. With a null context nothing is
	 * unbound and the observer stays pending.
	 */
	public static synchronized void closeServiceConnection(Context context,IConnectionObserver observer){
		if(mPayService == null && mInternalPayService == null){
			if(observer != null){
				observer.onFinished();
			}
			return;
		}
		mCloseObserver = observer;
		if(context != null && mInternalPayService != null){
		    context.unbindService(mOldConnection);
		    mOldConnection.onServiceDisconnected(null);
		}
		if(context != null && mPayService != null){
		    context.unbindService(mNewConnection);
		    mNewConnection.onServiceDisconnected(null);
		}
	}
	
	 /**
	  * One-shot notification used for completion of both opening and closing.
	  */
	 public interface IConnectionObserver{
	       
	        public abstract void onFinished();
	    }
	 
	/**
	 * Lists the installed packages and returns PAYMENT when it is among them, otherwise
	 * PUSH_ENGINE. The binding intents and the resource lookups in createOrder and queryPayInfo
	 * all use this result.
	 */
	private static String getPackageName(Context context){
	    	PackageManager pm = context.getPackageManager();
	 		List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
	 		Iterator<PackageInfo> iter = apps.iterator();
	 		boolean isPaymentExist = false;
	 		String currentPackage = null;
	 		while(iter.hasNext()){
	 			 PackageInfo info = iter.next();
				 String packageName = info.packageName;	 	
			    if(packageName.equals(PAYMENT)){
			    	isPaymentExist = true;
			    }else if(packageName.equals(PAYMENT)){
			    	isPaymentExist = false;
			    }
	 				
	 		}
	 		if(isPaymentExist == true){
	 			currentPackage = PAYMENT;
	 		}else{
	 			currentPackage = PUSH_ENGINE;
	 		}
	 		return currentPackage;
	    }

	  
}
