/*
 * Base class that turns system broadcasts matching a filter into typed state updates for
 * listeners. A subclass decodes each broadcast in handleBroadcast and passes the result to
 * notifyListeners. updateRegistration, called from setActive, registers the receiver on the
 * resolved context when the notifier is active or has listeners. It unregisters the receiver when
 * neither holds.
 */
package app.state;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

import common.Logger;
import util.ContextUtils;

public abstract class StateNotifier<StateT> {

    protected StateNotifier(Logger logger,
                            IntentFilter filter, Context context) {
        this.logger   = logger;
        this.filter    = filter;
        this.context = ContextUtils.resolve(context);
    }

    // Registers the receiver while active or listened to, unregisters it otherwise.
    private final void updateRegistration() {
        // The receiver == null check keeps a repeated setActive(true) from registering a second
        // receiver.
        if ((active || !listeners.isEmpty()) && receiver == null) {
            receiver = new StateReceiver(this);
            context.registerReceiver(receiver, filter);
        }
        // Unregistering needs the exact receiver instance that was registered, so it is kept in a
        // field and cleared afterwards.
        if (!active && listeners.isEmpty() && receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    protected abstract void handleBroadcast(Context context, Intent intent);

    public final synchronized void notifyListeners(StateT state) {

        // Iterating over a copy lets a listener add or remove listeners during its callback
        // without a ConcurrentModificationException.
        for (StateListener<StateT> listener : new HashSet<StateListener<StateT>>(this.listeners)) {
            listener.onStateChanged(state);
        }
    }

    public final synchronized void setActive(boolean active) {

        this.active = active;

        updateRegistration();
    }

    /**
     * Reports whether the receiver is registered. This can be true while active is false if
     * listeners remain.
     */
    public synchronized final boolean isActive() {
        return receiver != null;
    }

    protected final Logger   logger;
    private final IntentFilter  filter;
    private final Context context;
    protected final Set<StateListener<StateT>> listeners = new HashSet<StateListener<StateT>>();
    private StateReceiver              receiver  = null;
    /**
     * volatile so that reads outside the lock see the value written inside the synchronized
     * setActive.
     */
    private volatile boolean           active    = false;
}
