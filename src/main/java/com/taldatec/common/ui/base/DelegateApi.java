/*
 * Extends the activity contract with the lifecycle callbacks that a host activity forwards to
 * ActivityDelegate.
 */
package com.taldatec.common.ui.base;

import android.content.Intent;
import android.os.Bundle;

public interface DelegateApi extends SuperActivity {
	void onNewIntent(Intent intent);
	void onCreate(Bundle savedInstanceState);
	void onStart();
	void onSaveInstanceState(Bundle outState);
	void onResume();
	void onPause();
	void onStop();
	void onDestroy();
}
