package telephony;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.welvelia.msb.R;
import com.welvelia.msb.services.MaterialAccessibilityService4;

/**
 * Keeps the last signal level the system reports and has the service's signal and data type
 * tasks run on its handler.
 */
public class SignalLevelProvider extends PhoneStateListener {

    private static final int[] SIGNAL_ICONS = {
            R.drawable.stat_sys_signal_0, R.drawable.stat_sys_signal_1, R.drawable.stat_sys_signal_2,
            R.drawable.stat_sys_signal_3, R.drawable.stat_sys_signal_4};
    private static int level;

    public static int getSignalIcon() {
        return SIGNAL_ICONS[level];
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // getLevel gives 0 (none) to 4 (great)
        level = Math.max(0, Math.min(4, signalStrength.getLevel()));
        post(MaterialAccessibilityService4.signalTask);
    }

    @Override
    public void onDataActivity(int direction) {
        post(MaterialAccessibilityService4.dataTypeTask);
    }

    // The tasks exist once the service has set up its panel; a report before that is dropped.
    private static void post(Runnable task) {
        if (task != null) {
            MaterialAccessibilityService4.handler.post(task);
        }
    }
}
