/*
 * Writes and reads whole text files in the app's private storage through Context file streams.
 */
package com.lannorix.auroraforecast.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtilAF {

    /**
     * Replaces any existing file and returns false when opening or writing fails. An IOException
     * thrown by close in the finally block still propagates.
     */
    public static boolean writeFile(Context context, String fname, String data) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(fname, Context.MODE_PRIVATE);
            fos.write(data.getBytes("UTF-8"));
            fos.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null)
                fos.close();
        }
    }

    /**
     * readLine drops line terminators, so lines are joined with nothing between them: a file
     * holding the lines a and b comes back as "ab". A missing file throws FileNotFoundException.
     */
    public static String readFileAll(Context context, String fname) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.openFileInput(fname)));

            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } finally {
            if (reader != null)
                reader.close();
        }
    }
}
