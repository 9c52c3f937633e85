/*
 * Reports whether a service with the given class name is among those the ActivityManager lists as
 * running, returning on the first match.
 */
package com.jalvovio.musicproximity.helpers;

import android.app.ActivityManager;
import android.content.Context;

public class IsMyServiceRunning {
	
	// Retorna si el servei està en execució o no.
	public static boolean isMyServiceRunning(Context mContext, String serviceName) {
	    ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every running service, so no match is lost to the list limit.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceName.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
