package com.welvelia.msb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsOnItsMainScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertEquals(1, ShadowLog.getLogsForTag("PremiumHelper").stream().filter(l -> l.msg.equals("init")).count());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Nothing is granted yet: the checklist shows its four rows
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_layout).getVisibility());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.stopped), ((TextView) activity.findViewById(R.id.status)).getText().toString());
    }
}
