/*
 * Base for widgets whose views sit on the shared GUI layer. Subclasses supply their views through
 * getViews, realize adds them via AFGuiUnit, and setVisible toggles them, using GONE so hidden
 * views take no layout space.
 */
package jp.ne.obbelor.framework.gui;

import android.app.Activity;
import android.view.View;

public abstract class AFGraphicalUI
{
    protected Activity _activity;

    public AFGraphicalUI(Activity activity)
    {
        _activity = activity;
    }

    public abstract View[] getViews();

    public void setVisible(boolean visible)
    {
        final int visibility = (visible) ? View.VISIBLE : View.GONE;
        _activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                View[] views = getViews();
                for(View v : views)
                {
                	v.setVisibility(visibility);
                }
            }
        });
    }

    public void realize()
    {
    	AFGuiUnit.addGuiView(this);
    }
}
