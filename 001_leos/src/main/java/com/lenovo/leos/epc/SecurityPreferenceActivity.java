/*
 * Preference-screen activity base that broadcasts a policy check through EpcUtils whenever it
 * resumes.
 */
package com.lenovo.leos.epc;

import android.preference.PreferenceActivity;

import com.lenovo.leos.epc.utils.EpcUtils;

public class SecurityPreferenceActivity extends PreferenceActivity
{
	@Override
	protected void onResume()
	{
		super.onResume();
		EpcUtils.checkPolicies(this);
	}
	
}
