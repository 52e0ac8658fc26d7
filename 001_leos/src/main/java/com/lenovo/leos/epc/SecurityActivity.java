/*
 * Activity base that broadcasts a policy check every time it resumes.
 */
package com.lenovo.leos.epc;

import android.app.Activity;

import com.lenovo.leos.epc.utils.EpcUtils;

public class SecurityActivity extends Activity
{
	@Override
	protected void onResume()
	{
		super.onResume();
		EpcUtils.checkPolicies(this);
	}
	
}
