package com.zendelio.music.smratdev;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lays out the subclass's content through its setContentView()
 * hook and makes the layout's toolbar (id toolbar) the action bar, with an up button when a parent
 * is reachable. Once the subclass is created it gets the toolbar's colour in onToolbarSwatchReady,
 * and a while after each resume onDelayedAdLoad, to load its ads without holding up the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells which styles the current theme supports.
     */
    public static class ThemeHelper {
        /**
         * "material": the theme carries the material colour attributes (colorPrimary). Other
         * names are not supported.
         */
        public boolean isSupported(Context context, String style) {
            return "material".equals(style)
                    && context.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * Whether the toolbar shows an up button.
     */
    protected abstract boolean isParentReachable();

    /**
     * A detail screen goes up by closing itself; any other goes to the first screen of
     * getParentClassNamesArray().
     */
    protected abstract boolean isDetailActivity();

    /**
     * Class names, relative to the package, of the screens of this screen's group.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Whether the screen colours the window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the screen is created with the toolbar's colour (-1 without a toolbar) and its
     * title colour (-1: the one of the toolbar theme).
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int swatchTitleColor);

    /**
     * Called a while after each resume, to load the screen's ads.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        onToolbarSwatchReady(isToolbarEnabled() ? ThemeAttributes.getColor(this, R.attr.colorPrimary) : -1, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(delayedAdLoad);

        super.onPause();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /**
     * The form subclasses call after inflating their own menu; this base adds no items of its own
     * (addDefaultItems), so the menu is shown as the subclass built it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The up button: a detail screen closes; any other starts the first screen of its group, when
     * that is another one, and closes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        String[] classNames = getParentClassNamesArray();
        if (!isDetailActivity() && classNames != null && classNames.length > 0) {
            String parentName = getPackageName() + "." + classNames[0];
            if (!parentName.equals(getClass().getName())) {
                Intent intent = new Intent().setClassName(this, parentName);
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
        finish();
        return true;
    }
}
