/*
 * Static helpers for account sign-in and for fetching ST data. They read login state through
 * PsPushUserData and call PsUserServerToolkitL to log in or fetch tickets. When no user is logged
 * on, a login/register dialog is built in code from string resources and activities of another
 * installed package, which getPackageName picks. Every ticket fetch, login attempt or dialog
 * result writes the shared static mErrorCode and mErrorString. getLastError and getLastErrorString
 * therefore show only the most recent outcome, from whichever thread (UI or worker) wrote last.
 */
package com.lenovo.leos.push;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

public class PsAuthenServiceL
{
	private static final String TAG = "RK_PUSHSDK";	
	/**
	 * Package used by getPackageName when it is found among installed packages; PUSH_ENGINE below
	 * is the fallback when it is not.
	 */
	private static final String LENOVO_USER    = "com.lenovo.leos.pushsetting";
	private static final String PUSH_ENGINE    = "com.lenovo.leos.pushengine";
	
	/**
	 * Definition of account types
	 */
	public static final String ACCOUNT_EMAIL = "email";
	public static final String ACCOUNT_MSISDN = "msisdn";
	
	/**
	 * Definition for authenticated status
	 */
	public static final int LENOVOUSER_OFFLINE = 1;
	public static final int LENOVOUSER_ONLINE  = 2;
	
	/**
	 * Callback interface for authentication results
	 */
	public interface OnAuthenListener
	{
		/**
		 * <p>
		 * called by SDK when the function operate is finished
		 * </p>
		 * @param       status true means success, or failed
		 * @param       data the data return from server
		 */
		public void onFinished(boolean status, String data);
	};
	
	/**
	 * <p>
	 * Get current LenovoUser status,by checking the local cache files
	 * </p>
	 * @return      LENOVOUSER_OFFLINE or LENOVOUSER_ONLINE
	 */
	public static int getStatus(Context context)
	{
		String isLogon = PsPushUserData.getValue(context, "LenovoUser", "IsLogon");
		Log.i(TAG, "isLogon: " + isLogon);
		// A missing IsLogon value, or one that parses to 0, means offline; any other integer means
		// online.
		if((isLogon == null)||(Integer.valueOf(isLogon) == 0))
		{
			return LENOVOUSER_OFFLINE;
		}
		else
		{
			return LENOVOUSER_ONLINE;
		}
	}

	public static String getType(Context context)
	{
		return PsPushUserData.getValue(context, "LenovoUser", "AccountType");
	}

	public static String getUserName(Context context)
	{
		return PsPushUserData.getValue(context, "LenovoUser", "UserName");
	}

	/**
	 * Last outcome code, shared by all calls and threads: "" after a successful fetch or after
	 * either password-check result, "cancel" when a dialog is backed out of, otherwise the text
	 * after the fifth character of a USS reply; null before any call.
	 */
	private static String   mErrorCode   = null;
	/**
	 * Localized text for mErrorCode, set by setErrorString or by the login dialog's cancel
	 * handlers; verifyUserPasswd does not change it.
	 */
	private static String   mErrorString = null;
	
	/**
	 * <p>
	 * Get ST data from LenovoUser Module.
	 * </p><p>
	 * If ST is expired or invalid, use getStData with isNewSt equals true. 
	 * </p>
	 * @param       usage service usage, provide by leos
	 * @return      the ST data, or null on failure
	 */
	public static String getStData(Context context, String usage)
	{
		// Runs on the caller's thread, so the caller waits for the toolkit to return.
		String result = PsUserServerToolkitL.getStData(context, usage);
		// A reply whose first three characters are USS, in any case, is an error. For example
		// "USS: 101" stores code "101", which setErrorString maps to psauthen_error4.
		if(result.substring(0, 3).equalsIgnoreCase("USS"))
		{
			mErrorCode   = result.substring(5);
			setErrorString(context);
			return null;
		}
		else
		{
			// An empty code matches no case in setErrorString, so even after success mErrorString
			// holds the psauthen_error8 text.
			mErrorCode = "";
			setErrorString(context);
			return result;
		}
	}

	/**
	 * <p>
	 * Get ST data from LenovoUser Module.
	 * </p><p>
	 * If ST is expired or invalid, use getStData with isNewSt equals true. 
	 * </p>
	 * @param       usage service usage, provide by leos
	 * @param       isNewSt get new st or not, default set it to false
	 * @return      the ST data, or null on failure
	 */
	public static String getStData(final Context context, final String usage, final boolean isNewSt)
	{
		String result;
		
		// false reuses the toolkit's getStData; true asks newStData for a fresh ticket.
		if(isNewSt == false)
		{
			result = PsUserServerToolkitL.getStData(context, usage);
		}
		else
		{
			result = PsUserServerToolkitL.newStData(context, usage);
		}
		
		if(result.substring(0, 3).equalsIgnoreCase("USS"))
		{
			mErrorCode   = result.substring(5);
			setErrorString(context);
			return null;
		}
		else
		{
			mErrorCode = "";
			setErrorString(context);
			return result;
		}
	}

	/**
	 * <p>
	 * Get ST data from LenovoUser Module.
	 * </p><p>
	 * This function will return immediately if LenovoUser module is online,
	 * or it will display a login dialog for user operation by manual.
	 * </p><p>
	 * If ST is expired or invalid, use getStData with isNewSt equals true. 
	 * </p>
	 * @param       usage service usage, provide by leos
	 * @param       callback callback function
	 * @see         OnAuthenListener#onFinished(boolean, String)
	 */
	public static void getStData(final Context context, final String usage, final OnAuthenListener callback)
	{
		final Context fcontext = context;
		final String frid = usage;
		final OnAuthenListener fcallback = callback;

		String isLogon = PsPushUserData.getValue(context, "LenovoUser", "IsLogon");
		// Offline: the dialog handles login and the later ticket fetch, and it reports through the
		// same callback.
		if((isLogon == null)||(Integer.valueOf(isLogon) == 0))
		{
			showLoginRegisterDialog(context, usage, callback);
		}
		else
		{
			// Online: the fetch runs on a new thread and the callback is invoked on that worker
			// thread, not on the UI thread.
			new Thread()
	        {
				public void run()
            	{
			         String result = PsUserServerToolkitL.getStData(fcontext, frid);
			         if(result.substring(0, 3).equalsIgnoreCase("USS"))
			         {
			        	 mErrorCode   = result.substring(5);
						 setErrorString(fcontext);
			             fcallback.onFinished(false, result);
			         }
			         else
			         {
			        	 mErrorCode = "";
						 setErrorString(fcontext);
			             fcallback.onFinished(true, result);
			         }
            	}
	        }.start();
		}
	}
	
	/**
	 * <p>
	 * Get ST data from LenovoUser Module.
	 * </p><p>
	 * This function will return immediately if LenovoUser module is online,
	 * or it will display a login dialog for user operation by manual.
	 * </p><p>
	 * If ST is expired or invalid, use getStData with isNewSt equals true. 
	 * </p>
	 * @param       usage service usage, provide by leos
	 * @param       isNewSt get new st or not, default set it to false
	 * @param       callback callback function
	 * @see         OnAuthenListener#onFinished(boolean, String)
	 */
	public static void getStData(final Context context, final String usage, final OnAuthenListener callback, final boolean isNewSt)
	{
		final Context fcontext = context;
		final String frid = usage;
		final OnAuthenListener fcallback = callback;
		final boolean fflag = isNewSt;

		String isLogon = PsPushUserData.getValue(context, "LenovoUser", "IsLogon");
		if((isLogon == null)||(Integer.valueOf(isLogon) == 0))
		{
			// isNewSt is not passed to the dialog, so after a dialog login the plain getStData
			// fetch is used.
			showLoginRegisterDialog(context, usage, callback);
		}
		else
		{
			new Thread()
	        {
				public void run()
            	{
					 String result;
					 if(fflag == false)
					 {
						 result = PsUserServerToolkitL.getStData(fcontext, frid);
					 }
					 else
					 {
						 result = PsUserServerToolkitL.newStData(fcontext, frid);
					 }
			         if(result.substring(0, 3).equalsIgnoreCase("USS"))
			         {
			        	 mErrorCode   = result.substring(5);
						 setErrorString(fcontext);
			             fcallback.onFinished(false, result);
			         }
			         else
			         {
			        	 mErrorCode = "";
						 setErrorString(fcontext);
			             fcallback.onFinished(true, result);
			         }
            	}
	        }.start();
		}
	}
	
	/**
	 * Builds and shows the login dialog, so it must be called where a dialog can be shown. The
	 * callback fires once: on login or fetch failure, on success with the ticket, or with
	 * "cancel".
	 */
	private static void showLoginRegisterDialog(final Context context, final String usage, final OnAuthenListener callback)
	{
		final Context fcontext = context;
		final String frid = usage;
		final OnAuthenListener fcallback = callback;
        Resources res;
        String pkg;
        try
        {
        	pkg = getPackageName(fcontext);
        	PackageManager pm =context.getPackageManager();
            res = pm.getResourcesForApplication(pkg);
        }
        catch (Exception e)
        {
			e.printStackTrace();
			return;
        }
        final Resources fres = res;

        // -2 and -1 are the platform values of WRAP_CONTENT and MATCH_PARENT.
        int wrap = -2;
        int fill = -1;

        LinearLayout cv = new LinearLayout(context);
        cv.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    fill, wrap);
        params.leftMargin = 20;
        params.rightMargin = 20;
        params.topMargin = 20;

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                    fill, wrap);
        params1.leftMargin = 20;
        params1.rightMargin = 20;
        params1.topMargin = 15;

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                fill, wrap);
        params2.leftMargin = 20;
        params2.rightMargin = 20;
        params2.topMargin = 8;
        params2.bottomMargin = 15;

        TextView tv0 = new TextView(context);
        // Each psauthen_* name is resolved at run time in the other package's resources. If a name
        // is absent, getIdentifier gives 0 and getString throws.
        tv0.setText(res.getString(res.getIdentifier(pkg + ":string/psauthen_info", null, null)));
        tv0.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
        cv.addView(tv0, params);

        TextView tv1 = new TextView(context);
        tv1.setText(res.getString(res.getIdentifier(pkg + ":string/psauthen_text1", null, null)));
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
        cv.addView(tv1, params);
        
        final EditText UsernameEdit = new EditText(context);
        UsernameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // The prefill comes from the DataCache section, not from the section that getStatus and
        // getUserName read.
        String username = PsPushUserData.getValue(context, "DataCache", "UserName");
        UsernameEdit.setText(username);
        cv.addView(UsernameEdit, params1);

        TextView tv2 = new TextView(context);
        tv2.setText(res.getString(res.getIdentifier(pkg + ":string/psauthen_text2", null, null)));
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
        cv.addView(tv2, params1);
        
        final EditText PasswdEdit = new EditText(context);
        PasswdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        PasswdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        cv.addView(PasswdEdit, params1);

        Button forget = new Button(context);
        forget.setText(res.getString(res.getIdentifier(pkg + ":string/psauthen_text6", null, null)));
        forget.setOnClickListener(new View.OnClickListener() 
        {   
            @Override
            public void onClick(View v) 
            {
		        Intent intent = new Intent();
		        String pkg = getPackageName(fcontext);
		        intent.setClassName(pkg, "com.lenovo.leos.pushsetting.PsForgetPasswdActivity");
		        // Passes whatever has been typed so far, even if the field is empty.
		        intent.putExtra("username", UsernameEdit.getText().toString() + "");
		        fcontext.startActivity(intent);
            }
        });
        cv.addView(forget, params1);
        
        Button register = new Button(context);
        register.setText(res.getString(res.getIdentifier(pkg + ":string/psauthen_text4", null, null)));
        register.setOnClickListener(new View.OnClickListener() 
        {   
            @Override
            public void onClick(View v) 
            {
            	PackageManager pm;
            	StringBuilder data = null;
            	InputStreamReader inputReader = null;
            	try
                {
            		// Reads the whole license asset for the current language, 2048 chars at a
            		// time. On any exception the text read so far, possibly empty, becomes the
            		// dialog message.
            		data = new StringBuilder(2048);
	                char[] buf = new char[2048];
	                int numRead = 0;
	                pm = fcontext.getPackageManager();
	                String pkg = getPackageName(fcontext);
	                Resources res = pm.getResourcesForApplication(pkg);
	                android.content.res.AssetManager asset = res.getAssets();
                    inputReader = new InputStreamReader(asset.open("license1_" + PsDeviceInfo.getLanguage(fcontext) + ".txt"));
	                while ((numRead = inputReader.read(buf)) >= 0) 
	                {
	                    data.append(buf, 0, numRead);
	                }
	                if(inputReader != null)
	                {
	                	inputReader.close();
	                	inputReader = null;
	                }
                }
                catch (Exception e)
                {
                }
                String pkg = getPackageName(fcontext);
                AlertDialog legalDialog = new AlertDialog.Builder(fcontext)
	            .setTitle(fres.getString(fres.getIdentifier(pkg + ":string/psauthen_registerlegalt", null, null)))
	            .setCancelable(true)
	            .setMessage(data.toString())
	            .setPositiveButton(fres.getString(fres.getIdentifier(pkg + ":string/psauthen_ok", null, null)), new DialogInterface.OnClickListener() 
	            {
                        public void onClick(DialogInterface dialog, int whichButton) 
	                {
                        	Intent intent = new Intent();
	                        String pkg = getPackageName(fcontext);
	                        // Only accepting the license opens the registration activity; the
	                        // negative button just closes the dialog.
	                        intent.setClassName(pkg, "com.lenovo.leos.pushsetting.PsRegisterActivity");
	                        fcontext.startActivity(intent);
	                }
	            })
	            .setNegativeButton(fres.getString(fres.getIdentifier(pkg + ":string/psauthen_cancel", null, null)), new DialogInterface.OnClickListener() 
                {
                        public void onClick(DialogInterface dialog, int whichButton) 
                        {
                        }
                })
                .create();
                legalDialog.show();
            }
        });
        cv.addView(register, params2);
		
        ScrollView sv = new ScrollView(context);
        sv.addView(cv);
		AlertDialog loginDialog = new AlertDialog.Builder(context)
		          .setTitle(res.getString(res.getIdentifier(pkg + ":string/psauthen_text0", null, null)))
		          .setOnCancelListener(new DialogInterface.OnCancelListener() {
		            public void onCancel(DialogInterface dialog) 
		            {
		            	// Back-button cancel and the negative button both report "cancel" with the
		            	// psauthen_error9 text, without going through setErrorString.
		            	mErrorCode = "cancel";
		            	String pkg = getPackageName(fcontext);
		            	mErrorString = fres.getString(fres.getIdentifier(pkg + ":string/psauthen_error9", null, null));
                        fcallback.onFinished(false, "cancel");
		            }
		          })
                  .setView(sv)
		          .setPositiveButton(res.getString(res.getIdentifier(pkg + ":string/psauthen_text3", null, null)), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) 
		            {
		            	final ProgressDialog progress = new ProgressDialog(fcontext);
		            	String pkg = getPackageName(fcontext);
		            	final String msg = fres.getString(fres.getIdentifier(pkg + ":string/psauthen_progress", null, null));
		            	progress.setMessage(msg);
		            	progress.setTitle("");
		            	progress.setIndeterminate(true);
		            	progress.setCancelable(false);
		            	progress.show();
		            	// Both fields are read here on the UI thread, before the worker starts.
		            	final String username = UsernameEdit.getText().toString();
		            	final String passwd = PasswdEdit.getText().toString();
	                    new Thread()
	                    {
	                        public void run()
	                        {
	                             // The login reply follows the same USS convention. Only after a
	                             // successful login is the ticket for usage fetched, and the
	                             // callback gets the USS reply from whichever step failed.
	                             String tgt = PsUserServerToolkitL.loginUser(fcontext, username, passwd);
	                             progress.dismiss();
	                             if(tgt.substring(0, 3).equalsIgnoreCase("USS"))
	                             {
	                            	 mErrorCode   = tgt.substring(5);
									 setErrorString(fcontext);
	                                 fcallback.onFinished(false, tgt);
	                             }
	                             else
	                             {
	                                 String result = PsUserServerToolkitL.getStData(fcontext, frid);
	                                 if(result.substring(0, 3).equalsIgnoreCase("USS"))
	                                 {
	                                	 mErrorCode   = result.substring(5);
										 setErrorString(fcontext);
	                                     fcallback.onFinished(false, result);
	                                 }
	                                 else
	                                 {
	                                	 mErrorCode = "";
										 setErrorString(fcontext);
	                                     fcallback.onFinished(true, result);
	                                 }
	                             }
	                        }
	                    }.start();
		          }
		        })
		        .setNegativeButton(res.getString(res.getIdentifier(pkg + ":string/psauthen_text5", null, null)), new DialogInterface.OnClickListener() 
		        {
		            public void onClick(DialogInterface dialog, int whichButton) 
		            {
		            	mErrorCode = "cancel";
		            	String pkg = getPackageName(fcontext);
		            	mErrorString = fres.getString(fres.getIdentifier(pkg + ":string/psauthen_error9", null, null));
                        fcallback.onFinished(false, "cancel");
		            }
		        })
		        .create();
		loginDialog.show();
	}
	
	/**
	 * <p>
	 * Open the account UI for a realm: the login dialog when offline, else the account app.
	 * </p>
	 * @param       realm service usage the login is for
	 */
	public static void showAccountPage(Context context, String realm)
	{
		// Offline: shows the login dialog with a listener that ignores the result, so this path
		// only signs the user in.
		if(getStatus(context) == LENOVOUSER_OFFLINE)
		{
			showLoginRegisterDialog(context, realm, new OnAuthenListener()
			{
				public void onFinished(boolean status, String data)
				{
				}
			});
			return;
		}
		// Online: launches the resolved package's launch activity; nothing happens if it has none.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(getPackageName(context));
		if(intent != null)
		{
			context.startActivity(intent);
		}
	}

	/**
	 * <p>
	 * Authenticate current user by showing a dialog,
	 * and ask user to input password to do this check.
	 * </p>
	 * @param       callback callback function
	 * @see         OnAuthenListener#onFinished(boolean, String)
	 */
	public static void verifyUserPasswd(final Context context, final OnAuthenListener callback)
	{
		// Shows a non-cancelable dialog that checks the typed password against the stored one. The
		// callback gets true on a match, false on a mismatch, or false with "cancel".
		final Context fcontext = context;
		final OnAuthenListener fcallback = callback;
        Resources res;
        String pkg;
        try
        {
			PackageManager pm =context.getPackageManager();
			pkg = getPackageName(fcontext);
            res = pm.getResourcesForApplication(pkg);
        }
        catch (Exception e)
        {
			e.printStackTrace();
			return;
        }
        
        int wrap = -2;
        int fill = -1;
        
        LinearLayout cv = new LinearLayout(context);
        cv.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    fill, wrap);
        params.leftMargin = 10;
        params.rightMargin = 10;
        params.topMargin = 5;


        TextView tv1 = new TextView(context);
        tv1.setText(res.getString(res.getIdentifier(pkg + ":string/psauthen_text11", null, null)));
        cv.addView(tv1, params);
        // The user name shown is the logged-in one, not the DataCache value that the login dialog
        // prefills.
        final String username = PsPushUserData.getValue(context, "LenovoUser", "UserName");
        TextView t = new TextView(context);
        t.setText(username);
        cv.addView(t, params);

        TextView tv2 = new TextView(context);
        tv2.setText(res.getString(res.getIdentifier(pkg + ":string/psauthen_text12", null, null)));
        cv.addView(tv2, params);
        
        final EditText PasswdEdit = new EditText(context);
        PasswdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        PasswdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        cv.addView(PasswdEdit, params);

        Button forget = new Button(context);
        forget.setText(res.getString(res.getIdentifier(pkg + ":string/psauthen_text6", null, null)));
        forget.setOnClickListener(new View.OnClickListener() 
        {   
            @Override
            public void onClick(View v) 
            {
                Intent intent = new Intent();
                String pkg = getPackageName(fcontext);
                intent.setClassName(pkg, "com.lenovo.leos.pushsetting.PsForgetPasswdActivity");
                intent.putExtra("username", username + "");
                fcontext.startActivity(intent);
            }
        });
        cv.addView(forget, params);
		
		AlertDialog loginDialog = new AlertDialog.Builder(context)
		          .setTitle(res.getString(res.getIdentifier(pkg + ":string/psauthen_text10", null, null)))
		          .setCancelable(false)
                  .setView(cv)
		          .setPositiveButton(res.getString(res.getIdentifier(pkg + ":string/psauthen_text13", null, null)), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) 
		            {
	            		String passwd = PasswdEdit.getText().toString();
	            		// A local, case-sensitive comparison with the stored Password value, with
	            		// no server call; a missing stored value never matches.
	            		String oldpasswd = PsPushUserData.getValue(fcontext, "LenovoUser", "Password");
	            		if(passwd.equals(oldpasswd))
	            		{
	            			mErrorCode = "";
                            fcallback.onFinished(true, "");
	            		}
	            		else
	            		{
		            		// mErrorCode is "" for both match and mismatch, so only the callback's
		            		// status flag tells them apart.
		            		mErrorCode = "";
		            		fcallback.onFinished(false, "");
		            	}
		          }
		        })
		        .setNegativeButton(res.getString(res.getIdentifier(pkg + ":string/psauthen_text14", null, null)), new DialogInterface.OnClickListener() 
		        {
		            public void onClick(DialogInterface dialog, int whichButton) 
		            {
		            	mErrorCode = "";
		            	fcallback.onFinished(false, "cancel");
		            }
		        })
		        .create();
		loginDialog.show();
	}
	
	/**
	 * Maps mErrorCode to a localized string from the resolved package's resources.
	 */
	private static void setErrorString(Context context)
	{
		Resources res;
		int id;
		String pkg;
        try
        {
			PackageManager pm = context.getPackageManager();
			pkg = getPackageName(context);
            res = pm.getResourcesForApplication(pkg);
        }
        catch (Exception e)
        {
			e.printStackTrace();
			// If the resources cannot be loaded, mErrorString keeps its previous value.
			return;
        }
        
        // Codes are compared as text: "135" gives psauthen_error3, and "200" or any unlisted code,
        // including "", gives psauthen_error8.
        if (mErrorCode.equalsIgnoreCase("-1"))
		{
        	id = res.getIdentifier(pkg + ":string/psauthen_error1", null, null);
			mErrorString = res.getString(id);
		}
        else if (mErrorCode.equalsIgnoreCase("101"))
        {
        	id = res.getIdentifier(pkg + ":string/psauthen_error4", null, null);
			mErrorString = res.getString(id);
        }
        else if (mErrorCode.equalsIgnoreCase("100") ||
	        	mErrorCode.equalsIgnoreCase("103") ||
	        	mErrorCode.equalsIgnoreCase("135"))
		{
        	id = res.getIdentifier(pkg + ":string/psauthen_error3", null, null);
			mErrorString = res.getString(id);
		}
		else if (mErrorCode.equalsIgnoreCase("105")) 
		{
			id = res.getIdentifier(pkg + ":string/psauthen_error5", null, null);
			mErrorString = res.getString(id);
		} 
		else if (mErrorCode.equalsIgnoreCase("111")) 
		{
			id = res.getIdentifier(pkg + ":string/psauthen_error6", null, null);
			mErrorString = res.getString(id);
		} 
		else if (mErrorCode.equalsIgnoreCase("151")) 
		{
			id = res.getIdentifier(pkg + ":string/psauthen_error7", null, null);
			mErrorString = res.getString(id);
		} 
		else if (mErrorCode.equalsIgnoreCase("200")) 
		{
			id = res.getIdentifier(pkg + ":string/psauthen_error8", null, null);
			mErrorString = res.getString(id);
		}
		else if (mErrorCode.equalsIgnoreCase("202")) 
		{
			id = res.getIdentifier(pkg + ":string/psauthen_error2", null, null);
			mErrorString = res.getString(id);
		}
		else 
		{
			id = res.getIdentifier(pkg + ":string/psauthen_error8", null, null);
			mErrorString = res.getString(id);
		}
	}

	public static String getLastError()
    {
        // null before any call, "" after success, "cancel" after a dialog cancel, otherwise the
        // server's code.
        return mErrorCode;
    }

	/**
	 * <p>
	 * get string of error reason which current server return.
	 * </p>
	 * @see         OnAuthenListener#onFinished(boolean, String)
	 */
    public static String getLastErrorString()
    {
        return mErrorString;
    }
    
    /**
     * <p>
     * get string of error reason which current server return, or null if there is none.
     * </p>
     */
    public static String getLastErrorString(Context context)
    {
        // The context is ignored; the result is the same shared mErrorString.
        return getLastErrorString();
    }

    /**
     * Chooses the package whose resources and activities the dialogs use. It is called again in
     * dialog setup and in each button handler.
     */
    private static String  getPackageName(Context context)
    {
        String result = null;
        List<PackageInfo> apps;
        PackageManager pManager = context.getPackageManager();
        System.out.println(pManager + "================1====");
        System.out.println(PackageManager.GET_SIGNATURES + "===============2=====");
        // Lists every installed package, with signatures, on each call.
        apps = pManager.getInstalledPackages(PackageManager.GET_SIGNATURES);
        System.out.println(PackageManager.GET_SIGNATURES + "===============3=====");
        Iterator<PackageInfo> iter = apps.iterator();
        System.out.println(PackageManager.GET_SIGNATURES + "===============4=====");
        boolean isPaymentExist = false;
        while(iter.hasNext())
        {
           PackageInfo packageInfo = iter.next();
           String packageName = packageInfo.packageName;
           
           if(packageName.equals("com.lenovo.leos.pushsetting"))
           {
               
               isPaymentExist = true;
           }
           else
           {
               if(packageName.equals("com.lenovo.leos.pushsetting"))
               {
                   isPaymentExist = false;
               }
           }
        }
        // The result is LENOVO_USER if that package name appears anywhere in the list, otherwise
        // PUSH_ENGINE, with no check that PUSH_ENGINE is installed.
        if(isPaymentExist)
        {
             result = LENOVO_USER;
        }
        else
        {
             result = PUSH_ENGINE;
        }
        return result;
    }
}
