/*
 * Static helpers that read the app's version code from the package manager and read a whole
 * character stream into a string.
 */
package sk.melvadex.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class Utils
{

    static Context s_Context;

    public static int getAppVersionInt(Context context)
    {
        // Stays -1 when the package lookup fails or the context is null.
        int version = -1;

        try
        {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionCode;
        }
        catch (PackageManager.NameNotFoundException | NullPointerException e)
        {
            e.printStackTrace();
        }

        return version;
    }

    private static volatile PowerManager.WakeLock LockStatic = null;

    public static String convertStreamToString(InputStream is, String charSet) throws UnsupportedEncodingException
    {
        // An unknown charSet name throws UnsupportedEncodingException here, before any reading.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, charSet));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                // readLine drops line terminators, so each line is rejoined with a newline; CRLF
                // input comes back with plain newlines, and a last line without a terminator still
                // gets one.
                sb.append(line);
                sb.append("\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A read error yields null instead of the text read so far.
            return null;
        }
        return sb.toString();
    }
}
