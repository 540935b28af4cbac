/*
 * Fetches a fixed set of solar images through a shared Volley image loader when the view is built,
 * shows each one in its own ImageView, and writes each received bitmap to app-private storage
 * under its name. SUN_INFO_LIST is built once at class load from the parallel arrays IMAGES_NAME
 * and IMAGES plus view ids, and it drives the loop in onCreateView, one request and one listener
 * per entry. A listener may fire at once from the loader or later from the network, so it checks
 * isAdded before touching its view.
 */
package com.lannorix.auroraforecast.sun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.lannorix.auroraforecast.AF4BaseFragment;
import com.lannorix.auroraforecast.R;
import com.lannorix.auroraforecast.utils.ImageVolleySingleton;
import com.lannorix.auroraforecast.utils.LogUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SunScrollFragment extends AF4BaseFragment {
    public static final int[] IMAGES_VIEWID = {
            R.id.aia_0171,
            R.id.aia_0304
    };

    /**
     * Index i here pairs with index i of IMAGES_NAME in the static block, and both arrays hold 15
     * entries. Reordering or inserting in one array without the other gives a URL the wrong name,
     * and so the wrong saved file.
     */
    public static final String[] IMAGES = {
            "https://sdo.gsfc.nasa.gov/assets/img/latest/latest_512_0171.jpg",
            "https://sdo.gsfc.nasa.gov/assets/img/latest/latest_512_0304.jpg",
            "https://sdo.gsfc.nasa.gov/assets/img/latest/latest_512_0193.jpg",
            "https://sdo.gsfc.nasa.gov/assets/img/latest/latest_512_0335.jpg",
            "https://sdo.gsfc.nasa.gov/assets/img/latest/latest_512_0211.jpg",
            "https://sdo.gsfc.nasa.gov/assets/img/latest/f_211_193_171_512.jpg",
            "https://sdo.gsfc.nasa.gov/assets/img/latest/latest_512_HMII.jpg",
            "https://sdo.gsfc.nasa.gov/assets/img/latest/latest_512_HMIBC.jpg",
            "https://sdo.gsfc.nasa.gov/assets/img/latest/latest_512_0094.jpg",
            "https://sdo.gsfc.nasa.gov/assets/img/latest/latest_512_0131.jpg",
            "http://www.solarham.net/pictures/regions6a.png",
            "https://stereo-ssc.nascom.nasa.gov/beacon/latest_512/ahead_cor2_latest.jpg",
            "https://stereo-ssc.nascom.nasa.gov/beacon/latest_512/behind_cor2_latest.jpg",
            "https://sohowww.nascom.nasa.gov/data/realtime/c2/512/latest.jpg",
            "https://sohowww.nascom.nasa.gov/data/realtime/c3/512/latest.jpg",

    };


    /**
     * Each name becomes a file name (name + ".png") in the listener, so the names must stay unique
     * or one image overwrites another's file.
     */
    public static final String[] IMAGES_NAME = {
            "AIA_171",
            "AIA_304",
            "AIA_193",
            "AIA_335",
            "AIA_211",
            "Composite",
            "Intensity",
            "Magnetogram",
            "AIA_094",
            "AIA_131",
            "AIA_304_Regions",
            "Ahead_COR2",
            "Behind_COR2",
            "Lasco_C2",
            "Lasco_C3"

    };

    /**
     * Reassigned on every onCreateView; the loader's cache decides whether a listener gets a
     * bitmap immediately.
     */
    ImageLoader mImageLoader;

    public SunScrollFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_scroll_sun, container, false);

        final Context context = getContext();
        // The context is captured as final so the listeners can still write files after the
        // fragment is detached.
        mImageLoader = ImageVolleySingleton.getInstance(context).getImageLoader();
        // get the screen size
        Display display = getAF4Activity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Only size.x is used, so on a screen 1080 pixels wide each view reserves a 1080 x 1080
        // square.
        display.getSize(size);

        // The inflated layout must contain every viewId in the list; otherwise findViewById
        // returns null and the next call throws.
        for (SunInfo sunInfo : SUN_INFO_LIST) {
            final ImageView niv = root.findViewById(sunInfo.viewId);
            LogUtil.d("SunScrollFragment", "CallbackNetworkImageView");
            // reserve a square of screen width until the image arrives; set before the request,
            // so a cached image delivered immediately keeps its own size
            niv.setMinimumHeight(size.x);
            niv.setMinimumWidth(size.x);
            // Volley's ImageLoader calls onResponse synchronously with isImmediate true, carrying
            // the cached bitmap or null when none is cached, and calls it again later with the
            // network result.
            mImageLoader.get(sunInfo.url,
                    new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            final Bitmap response_bmp = response.getBitmap();

                            LogUtil.d("SunScrollFragment", String.format("Retrieve30MinForecastImage onResponse from server : %s %b %s", sunInfo.url, isImmediate, response_bmp));
                            // A null bitmap is the immediate placeholder call; it is skipped, and
                            // the later callback does the work.
                            if (response_bmp != null) {
                                // save in the app's private files directory
                                try {
                                    // The file is written before the isAdded check, so the image
                                    // is saved even when the fragment is gone; quality 100 is the
                                    // highest JPEG setting.
                                    FileOutputStream out = context.openFileOutput(sunInfo.name + ".png", Context.MODE_PRIVATE);
                                    response_bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    out.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // isAdded turns false once the fragment is removed, which can
                                // happen before a slow response arrives; the view is then left
                                // untouched.
                                if (!isAdded()) {
                                    LogUtil.w("SunScrollFragment", "SunScrollFragment is detached...");
                                } else {
                                    // display it
                                    niv.setImageBitmap(response_bmp);
                                    // Replaces the screen-width square with the bitmap's own pixel
                                    // size, so a smaller image no longer holds the reserved space.
                                    niv.setMinimumHeight(response_bmp.getHeight());
                                    niv.setMinimumWidth(response_bmp.getWidth());

                                    LogUtil.d("SunScrollFragment", String.format("getMeasured[%d x %d] bitmap[%d x %d]", niv.getMeasuredWidth(), niv.getMeasuredHeight(), response_bmp.getHeight(), response_bmp.getWidth()));

                                }

                            }

                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Failures are only logged; the view keeps its reserved square and no
                            // file is written.
                            LogUtil.e("SunScrollFragment", "Retrieve30MinForecastImage error", error);
                        }
                    });
            LogUtil.d("SunScrollFragment", "onCreateView....................request");
        }
        return root;
    }

    @Override
    public void onLocationServiceAvailable(Location location) {
        // last location is given
    }

    /**
     * Ties one image's file name, target view and source URL together for a single request.
     */
    static class SunInfo {
        String url;
        int viewId;
        String name;

        public SunInfo(String name, int viewId, String url) {
            this.name = name;
            this.viewId = viewId;
            this.url = url;
        }
    }

    /**
     * Static and filled once per class load, so every fragment instance shares the same list.
     */
    static final List<SunInfo> SUN_INFO_LIST = new ArrayList<>();

    static {
        // Each line must use the same index for the name and the URL; the order here sets the
        // order in which requests are issued.
        SUN_INFO_LIST.add(new SunInfo(IMAGES_NAME[0], R.id.aia_0171, IMAGES[0]));
        SUN_INFO_LIST.add(new SunInfo(IMAGES_NAME[1], R.id.aia_0304, IMAGES[1]));
        SUN_INFO_LIST.add(new SunInfo(IMAGES_NAME[2], R.id.aia_0193, IMAGES[2]));
        SUN_INFO_LIST.add(new SunInfo(IMAGES_NAME[3], R.id.aia_0335, IMAGES[3]));
        SUN_INFO_LIST.add(new SunInfo(IMAGES_NAME[4], R.id.aia_0211, IMAGES[4]));

        SUN_INFO_LIST.add(new SunInfo(IMAGES_NAME[5], R.id.sun_composite, IMAGES[5]));
        SUN_INFO_LIST.add(new SunInfo(IMAGES_NAME[6], R.id.sun_intensity, IMAGES[6]));
        SUN_INFO_LIST.add(new SunInfo(IMAGES_NAME[7], R.id.sun_magnetogram, IMAGES[7]));

        SUN_INFO_LIST.add(new SunInfo(IMAGES_NAME[8], R.id.aia_094, IMAGES[8]));
        SUN_INFO_LIST.add(new SunInfo(IMAGES_NAME[9], R.id.aia_131, IMAGES[9]));
        SUN_INFO_LIST.add(new SunInfo(IMAGES_NAME[10], R.id.aia_304_regions, IMAGES[10]));

        SUN_INFO_LIST.add(new SunInfo(IMAGES_NAME[11], R.id.ahead_cor2, IMAGES[11]));
        SUN_INFO_LIST.add(new SunInfo(IMAGES_NAME[12], R.id.behind_cor2, IMAGES[12]));
        SUN_INFO_LIST.add(new SunInfo(IMAGES_NAME[13], R.id.lasco_c2, IMAGES[13]));
        SUN_INFO_LIST.add(new SunInfo(IMAGES_NAME[14], R.id.lasco_c3, IMAGES[14]));


    }


}
