/*
 * Runnable base carrying one untyped value, set before posting and cast in run.
 */
package com.teldatec.androidplugin;

abstract class IABRunnable implements Runnable
{
	Object mParam;
	
	public void setParam(Object param) {
		mParam = param;
	}

}
