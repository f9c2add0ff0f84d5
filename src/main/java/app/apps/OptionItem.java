package app.apps;

import android.view.View;

/**
 * One row of OptionAdapter: its title, switch state and row click action.
 */
public class OptionItem {

    public String label;
    public View.OnClickListener clickListener;
    public boolean checked;
}
