/*
 * Broadcast receiver that forwards every intent it receives to the owning StateNotifier's
 * handleBroadcast.
 */
package app.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class StateReceiver extends BroadcastReceiver {

    StateReceiver(StateNotifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        notifier.handleBroadcast(context, intent);
    }

    final StateNotifier notifier;
}
