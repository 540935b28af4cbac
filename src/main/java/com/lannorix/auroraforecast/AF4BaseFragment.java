package com.lannorix.auroraforecast;

import android.location.Location;
import android.support.v4.app.Fragment;

import com.lannorix.auroraforecast.utils.AF4Settings;
import com.lannorix.auroraforecast.utils.INetworkUtil;

/**
 * A screen of MainActivity; the getters return null once the screen is detached.
 */
public abstract class AF4BaseFragment extends Fragment {

    public AF4BaseActivity getAF4Activity() {
        return (AF4BaseActivity) getActivity();
    }

    public AF4Application getAF4Application() {
        AF4BaseActivity activity = getAF4Activity();
        return activity == null ? null : (AF4Application) activity.getApplication();
    }

    public AF4Settings getSettings() {
        AF4Application application = getAF4Application();
        return application == null ? null : application.getSettings();
    }

    public INetworkUtil getNetworkUtil() {
        AF4Application application = getAF4Application();
        return application == null ? null : application.getNetworkUtil();
    }

    /**
     * Called with the device location once it is known, also for a screen created after that.
     */
    public abstract void onLocationServiceAvailable(Location location);
}
