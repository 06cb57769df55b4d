/*
 * Loads five Raleway font files from the app's assets and applies one of them to every TextView
 * inside a view tree. init must run before applyAppTypeFace, which reads the loaded list by
 * position, so the list order has to match the enum-to-index mapping in the switch, where BOLD
 * takes the Medium file. applyTypeFace does the recursive work and can also be called directly
 * with any Typeface.
 */
package sk.melvadex.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class FontUtils {

    public static enum FontWeight {
        REGULAR, BOLD, THIN, LIGHT, EXTRA_LIGHT
    }

    private static ArrayList<Typeface> Typefaces;

    public static void init(Context context) {
        // Entries are read by index, so adding or reordering files here must be mirrored in the
        // switch of applyAppTypeFace.
        Typefaces = new ArrayList<Typeface>(1);
        Typefaces.add(Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular.ttf"));
        Typefaces.add(Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Medium.ttf"));
        Typefaces.add(Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Thin.ttf"));
        Typefaces.add(Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Light.ttf"));
        Typefaces.add(Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-ExtraLight.ttf"));
    }

    public static void applyAppTypeFace(FontWeight fontWeight, View controlOrLayout) {
        switch (fontWeight) {
            case REGULAR:
            default:
                applyTypeFace(Typefaces.get(0), controlOrLayout);
                break;

            case BOLD:
                applyTypeFace(Typefaces.get(1), controlOrLayout);
                break;

            case THIN:
                applyTypeFace(Typefaces.get(2), controlOrLayout);
                break;

            case LIGHT:
                applyTypeFace(Typefaces.get(3), controlOrLayout);
                break;

            case EXTRA_LIGHT:
                applyTypeFace(Typefaces.get(4), controlOrLayout);
                break;
        }
    }

    public static void applyTypeFace(Typeface typeface, View controlOrLayout) {
        if (typeface == null || controlOrLayout == null) return;

        // Containers are walked depth-first, last child first; a view that is neither a ViewGroup
        // nor a TextView, such as an ImageView, is left alone.
        if (controlOrLayout instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)controlOrLayout;
            for (int childIdx = viewGroup.getChildCount()-1; childIdx >= 0; childIdx--){
                applyTypeFace(typeface, viewGroup.getChildAt(childIdx));
            }
        } else if (controlOrLayout instanceof TextView) {
            TextView tv = (TextView) controlOrLayout;
            tv.setTypeface(typeface);
        }
    }
}
