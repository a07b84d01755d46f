package com.xiaomi.vip;

import android.os.Bundle;

/**
 * lifecycle callbacks forwarded to a model
 */
public interface ModelCaller {

	/**
	 * Forwarded from the matching activity lifecycle callbacks, in lifecycle order.
	 */
	public void onCreate(Bundle savedInstanceState);

	public void onResume();

	public void onPause();

	public void onStop();

	public void onDestroy();
}
