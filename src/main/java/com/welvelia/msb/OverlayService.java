/*
 * Overlay service whose startOverlay sets state to 1 and binds to the app's
 * NotificationListenerService with a custom action. It records whether the bind succeeded, so
 * onDestroy unbinds only a connection that was actually made.
 */
package com.welvelia.msb;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class OverlayService extends HeadsUpService {
	
	int state =0;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void startOverlay(boolean maxHeight) {
		
		state =1;
		Intent msb = new Intent(this, NotificationListenerService.class);
		msb.setAction("com.welvelia.msb.NotificationListenerService.ACTION_CUSTOM");
		bound = bindService(msb, connection, Context.BIND_AUTO_CREATE);
	}

	private boolean bound = false;
	private final ServiceConnection connection = new OverlayServiceConnection(this);

	@Override
	public void onDestroy() {
		super.onDestroy();
        if (bound) unbindService(connection);
	}
	
}
