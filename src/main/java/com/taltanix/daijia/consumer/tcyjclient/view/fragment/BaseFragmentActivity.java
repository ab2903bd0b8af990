/*
 * Gives subclasses the private "em" preferences file and an editor for it. Callers must commit or
 * apply that editor themselves.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class BaseFragmentActivity extends Activity {

	public SharedPreferences getMyPreferences(){
		return this.getSharedPreferences("em", Context.MODE_PRIVATE);
	}
	
	@SuppressLint("CommitPrefEdits")
	public SharedPreferences.Editor getPreferencesEditor(){
		return getMyPreferences() != null ? getMyPreferences().edit() : null; 
	}
}
