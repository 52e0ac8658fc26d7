/*
 * Expandable-list activity base that broadcasts a policy check through EpcUtils whenever it
 * resumes.
 */
package com.lenovo.leos.epc;

import android.app.ExpandableListActivity;

import com.lenovo.leos.epc.utils.EpcUtils;

public class SecurityExpandableListActivity extends ExpandableListActivity
{
	@Override
	protected void onResume()
	{
		super.onResume();
		EpcUtils.checkPolicies(this);
	}
	
}
