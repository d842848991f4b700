/*
 * Keeps process-wide static state for two full-screen FrameLayout layers added over an activity's
 * content: a container for native-driven widgets and a loading overlay above it. registerLayer
 * must run before any other method, because every method uses _activity or the layers, and
 * unregister drops them. Every view change goes through runOnUiThread, so callers may be on any
 * thread. The create methods build a widget, schedule its init and return it before that init may
 * have run.
 */
package jp.ne.obbelor.framework.gui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class AFGuiUnit
{
	/**
	 * Same values as ViewGroup.LayoutParams MATCH_PARENT (-1) and WRAP_CONTENT (-2).
	 */
	public static final int LP_MP = -1;
    public static final int LP_WC = -2;


    //members
    private static FrameLayout _gui;
    private static FrameLayout _loading;
    private static Activity _activity;

    /**
     * registerLayer
     */
    public static void registerLayer(Activity activity)
    {
        _activity = activity;

        _gui = new FrameLayout(activity.getApplicationContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LP_MP,LP_MP,Gravity.LEFT|Gravity.TOP);
        activity.addContentView(_gui,layoutParams);

        // Added after _gui, so it is drawn above every widget and covers them while visible.
        _loading = new AFLoadingView(activity.getApplicationContext());
        layoutParams = new FrameLayout.LayoutParams(LP_MP,LP_MP,Gravity.LEFT|Gravity.TOP);
        activity.addContentView(_loading,layoutParams);
    }

    /**
     * unregister
     */
    public static void unregister()
    {
        _gui.removeAllViews();
        _gui = null;

        _loading.removeAllViews();
        _loading = null;

        _activity = null;
    }

	/**
	 * setLoadingViewVisible
	 */
    public static void setLoadingViewVisible(boolean visible)
    {
    	// Copied to a final local so the anonymous Runnable can capture it.
    	final boolean f = visible;

		_activity.runOnUiThread(new Runnable()
		{
            public void run()
            {
				_loading.setVisibility((f ? View.VISIBLE : View.GONE));
            }
        });
    }

    /**
     * addGuiView
     */
    public static void addGuiView(View view)
    {
    	final View v = view;

		_activity.runOnUiThread(new Runnable()
		{
            public void run()
            {
            	_gui.addView(v);
            }
        });
    }

    /**
     * addGuiView
     */
    public static void addGuiView(AFGraphicalUI gui)
    {
    	final AFGraphicalUI ui = gui;

		// Views are fetched when the Runnable runs, not now. A widget whose init was scheduled
		// earlier from a non-UI thread therefore has its views by then, because both are posted to
		// the same queue in order.
		_activity.runOnUiThread(new Runnable()
		{
            public void run()
            {
                View[] views = ui.getViews();
                for(View v : views)
                {
                	_gui.addView(v);
                }
            }
        });
    }

    /**
     * removeGuiView
     */
    public static void removeGuiView(View view)
    {
    	final View v = view;

    	_activity.runOnUiThread(new Runnable()
		{
            public void run()
            {
            	_gui.removeView(v);
            }
        });
    }

    /**
     * removeGuiView
     */
    public static void removeGuiView(AFGraphicalUI gui)
    {
    	final AFGraphicalUI ui = gui;

		_activity.runOnUiThread(new Runnable()
		{
            public void run()
            {
                View[] views = ui.getViews();
                for(View v : views)
                {
                	_gui.removeView(v);
                }
            }
        });
    }

    /**
     * createWebView
     */
    public static AFWebView createWebView(int x, int y, int width, int height)
    {
    	final AFWebView webView = new AFWebView(_activity);

    	// Left and top margins under top-left gravity place the widget at absolute offsets: (10,
    	// 20, 300, 200) gives a 300 by 200 view whose corner sits 10 px right and 20 px down.
    	final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.LEFT|Gravity.TOP);
    	layoutParams.setMargins(x, y, 0, 0);

    	_activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
    			webView.init(layoutParams);
            }
        });

        // Returned before init may have run; the widget is not on the GUI layer until realize or
        // addGuiView is called.
        return webView;
    }

    /**
     * createPreRenderMovie
     */
    public static AFPreRenderMovie createPreRenderMovie(int x, int y, int width, int height) {
        final AFPreRenderMovie prm = new AFPreRenderMovie(_activity);

        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width,height, Gravity.LEFT | Gravity.TOP);
        layoutParams.setMargins(x,y,0,0);

    	_activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	prm.init(layoutParams);
            }
        });

        return prm;
    }

    /**
     * createPullDown
     */
    public static AFPullDown createPullDown(int x, int y, int width, int height) {
        final AFPullDown pullDown = new AFPullDown(_activity);

        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.TOP);
        layoutParams.setMargins(x, y, 0, 0);

    	_activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	pullDown.init(layoutParams);
            }
        });

        return pullDown;
    }
}
