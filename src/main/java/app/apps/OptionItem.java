/*
 * Plain mutable record of one option row: its title, its tap handler and its switch state.
 */
package app.apps;

import android.view.View;

public class OptionItem {

    public String title;
    public View.OnClickListener onClickListener;
    public boolean enabled;
}
