/*
 * Shows a tutorial page from the app's assets in a dialog once, remembering that with the
 * "tutoDisplay" flag in the "PNETTuto" preferences; tutoWasDisplayed reads the same flag.
 * displayTuto picks a language-specific asset when one exists and loads it into a WebView inside
 * an AlertDialog. The flag is set only when that dialog is dismissed, so a tutorial that was never
 * dismissed shows again next time.
 */
package org.valdelor.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import org.valdelor.MainActivity;
import org.valdelor.R;

public class TutoHelper
{
    public static boolean tutoWasDisplayed(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences("PNETTuto", Context.MODE_PRIVATE);
        return pref.getBoolean("tutoDisplay", false);
    }

    public static void displayTuto(final MainActivity context, final boolean force)
    {
        final SharedPreferences pref = context.getSharedPreferences("PNETTuto", Context.MODE_PRIVATE);
        boolean was_displayed = pref.getBoolean("tutoDisplay", false);

        // force shows the tutorial even after it was seen, and also skips starting the search
        // screen on dismissal.
        if (!was_displayed || force)
        {
            // getLanguage gives a code such as "fr", so French looks for views/tuto_fr.html and
            // falls back to views/tuto.html.
            final String lang = Locale.getDefault().getLanguage();
            String filename = "views/tuto.html";
            try
            {
                // Use the localized tutorial only if its asset exists
                AssetManager am=context.getResources().getAssets();
                // The stream only checks that the asset exists and is closed at once. If it is
                // missing, the exception keeps the default file.
                am.open("views/tuto_"+lang+".html").close();
                filename="views/tuto_"+lang+".html";
            } catch (Exception e) {
                Log.e("ValdeLor", e.toString());
            }

            WebView wv;
            wv = new WebView(context);
            wv.loadUrl("file:///android_asset/" + filename);
            // Returning true keeps tapped links inside this WebView instead of handing them to a
            // browser.
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });

            AlertDialog.Builder alert = new AlertDialog.Builder(context);

            alert.setView(wv);
            alert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            final AlertDialog dialog = alert.create();

            // A dismiss listener, unlike the OK handler, also runs when the dialog is cancelled by
            // back or by an outside tap, so every way of closing it sets the flag.
            dialog.setOnDismissListener (new DialogInterface.OnDismissListener(){
                public void onDismiss(DialogInterface dialog) {
                    if (!force) {
                        // Only the first, unforced showing leads on to the search activity.
                        context.startSearchActivity();
                    }
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("tutoDisplay", true);
                    // apply saves in the background, but the in-memory preference changes at once,
                    // so tutoWasDisplayed sees true straight away.
                    editor.apply();
                }
            });
            dialog.show();
        }
    }
}
