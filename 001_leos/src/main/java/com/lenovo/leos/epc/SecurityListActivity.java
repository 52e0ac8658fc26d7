/*
 * List activity base that broadcasts a policy check through EpcUtils whenever it resumes.
 */
package com.lenovo.leos.epc;

import android.app.ListActivity;

import com.lenovo.leos.epc.utils.EpcUtils;

public class SecurityListActivity extends ListActivity
{
	@Override
	protected void onResume()
	{
		super.onResume();
		EpcUtils.checkPolicies(this);
	}
	
}
