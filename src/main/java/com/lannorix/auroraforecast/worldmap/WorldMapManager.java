/*
 * Loads the aurora nowcast world image either from a saved private file or from the network and
 * reports the outcome to a listener, always with the filename nowcast_worldmap.png. A download is
 * saved as PNG and stamps the NOW_WORLDMAP_CAST success time in AF4Settings. Later calls compare
 * that stamp against the interval stored for the same key to decide whether to reuse the saved
 * file.
 */
package com.lannorix.auroraforecast.worldmap;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.lannorix.auroraforecast.utils.AF4Settings;
import com.lannorix.auroraforecast.utils.INetworkUtil;
import com.lannorix.auroraforecast.utils.LogUtil;

import java.io.FileOutputStream;

public class WorldMapManager {

    public void retrieveAuroraNowcastWorldMap(Context context, AF4Settings settings, INetworkUtil networkUtil, final IWorldMapManagerListener worldMapManagerListener) {
        // The saved file is reused only when debug logging is off and the stamp falls within the
        // interval. A never-set stamp of 0 gives 0 + 300000, which is below the current time, so
        // the map is downloaded.
        long lastTime = settings.getLastSuccessTime("NOW_WORLDMAP_CAST");

        // The success time is recorded when a downloaded map has been saved.
        if ((!LogUtil.sLog) && lastTime + settings.getFrequencyTimeMillis("NOW_WORLDMAP_CAST") >= System.currentTimeMillis()) {
            LogUtil.d("WorldMapManager", "Load from local file : Aurora Nowcast World Image Map");
            loadAuroraNowcastImageWorldMapLocal(context, settings, networkUtil, worldMapManagerListener);
        } else {
            LogUtil.d("WorldMapManager", "Retrieve from server : Aurora Nowcast World Image Map");
            retrieveAuroraNowcastMapNetwork(context, settings, networkUtil, worldMapManagerListener);
        }
    }

     /**
      * Receives the success flag and the private filename; MapsActivity opens that file to build
      * its overlay.
      */
     public interface IWorldMapManagerListener {
        void onWorldMapLoadComplete(boolean success, String filename);
    }

    private static final String NOWCAST_IMAGEMAP_URL = "http://www.forecast-host.example/AuroraForecast/data/aurora-nowcast-map.png";

    private void retrieveAuroraNowcastMapNetwork(final Context context, final AF4Settings settings, INetworkUtil networkUtil, final IWorldMapManagerListener worldMapManagerListener) {

        // A maxWidth and maxHeight of 0 keep the image at its decoded size.
        ImageRequest request = new ImageRequest(NOWCAST_IMAGEMAP_URL,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        boolean success = false;
                        if (bitmap != null) {
                            try {
                                FileOutputStream fos = context.openFileOutput("nowcast_worldmap.png", Context.MODE_PRIVATE);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.close();
                                // Stamped only after the file is written, so a failed save leaves
                                // the previous stamp in place.
                                settings.setLastSuccessTime("NOW_WORLDMAP_CAST", System.currentTimeMillis());
                                success = true;
                            } catch (Exception e){
                                LogUtil.d("WorldMapManager", "could not save image to private space");
                            }
                            LogUtil.d("WorldMapManager", "Image download completed.");
                        }
                        // Called with success false when no bitmap arrived or when saving threw.
                        if (worldMapManagerListener != null)
                            worldMapManagerListener.onWorldMapLoadComplete(success, "nowcast_worldmap.png");
                    }
                }, 0, 0, null, null, null);

        networkUtil.add(request);
    }

    private void loadAuroraNowcastImageWorldMapLocal(Context context, AF4Settings settings, INetworkUtil networkUtil, final IWorldMapManagerListener worldMapManagerListener) {
        // Success here means only that the file exists; its age and content are not checked.
        if (worldMapManagerListener != null)
            worldMapManagerListener.onWorldMapLoadComplete(context.getFileStreamPath("nowcast_worldmap.png").exists(), "nowcast_worldmap.png");
    }
}
