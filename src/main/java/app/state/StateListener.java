/*
 * Callback that receives each state value a StateNotifier publishes.
 */
package app.state;

public interface StateListener<StateT> {

    void onStateChanged(StateT state);
}
