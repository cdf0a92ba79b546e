/*
 * Drives the contribute and share flows for an observation. showContributeDialog asks for
 * confirmation. It then either sends a user who is not logged in to the login screen with the
 * observation and project bundled, or calls contribute. contribute checks connectivity and the
 * stored email, sends analytics events in the production environment, and starts a ContributeTask.
 * The share methods turn each image's local file into a FileProvider URI and build a send intent
 * whose title and text come from the observation's determination. The intent is either offered
 * through a chooser or aimed at the first matching installed activity.
 */
package org.valdelor.Managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.valdelor.Interfaces.ContributionListener;
import org.valdelor.LoginRegisterActivity;
import org.valdelor.Models.Image;
import org.valdelor.Models.Observation;
import org.valdelor.Models.Project;
import org.valdelor.ValdeLor;
import org.valdelor.R;
import org.valdelor.Tasks.ContributeTask;
import org.valdelor.Utils.ServiceHelper;

public class ShareManager {

    public static void showContributeDialog(final Activity activity, final Observation obs, final Project p, final ContributionListener contributionListener) {

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.ic_cloud_upload);
        builder.setTitle(R.string.action_contribute);
        builder.setMessage(R.string.contribute_help);
        builder.setPositiveButton(activity.getString(R.string.action_contribute), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                if (!UserManager.isLogged(activity)) {
                    Intent intent = new Intent(activity, LoginRegisterActivity.class);
                    // The observation and project travel inside a nested bundle under "bundleKey",
                    // so the receiver has to unpack that bundle rather than read top-level extras.
                    // Request code 30 identifies the result in the calling activity's
                    // onActivityResult.
                    Bundle hackBundle = new Bundle();
                    hackBundle.putParcelable("observation", obs);
                    hackBundle.putParcelable("project", p);
                    intent.putExtra("bundleKey", hackBundle);
                    activity.startActivityForResult(intent, 30);
                } else {
                    // The activity is passed twice, once as Context and once as Activity.
                    contribute(activity, activity, obs, p, contributionListener);
                }
            }
        });
        // The cancel button only dismisses the dialog.
        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }



    /**
     * Checks connectivity first and then a non-empty stored email; if either fails, a long toast
     * is shown and no task starts. Analytics are sent only when the stored environment is
     * PROD_ENV, and a failure there is caught so the contribution still goes ahead.
     */
    public static void contribute(Context context, Activity activity, Observation obs, Project project, ContributionListener contributionListener) {

        Log.e("ValdeLor", "contribute obs");

        if (ServiceHelper.hasConnexion(context)) {
            String email = UserManager.getEmail(context);
            if (email != null && !email.isEmpty()) {

                if (ProjectManager.getEnv(context) == ProjectManager.PROD_ENV) {
                    try {
                        // The cast requires the application class to be ValdeLor; a mismatch is
                        // caught by the block below.
                        ValdeLor application = (ValdeLor) activity.getApplication();
                        Tracker tracker = application.getDefaultTracker();

                        // The action is the current project id from preferences and the label is
                        // the image count, for example "images: 3" for three images.
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Contribute")
                                .setAction(ProjectManager.getCurrentProjectName(context))
                                .setLabel("images: " + obs.size())
                                .build());

                        // Reported as "on" only when the device has GPS hardware and it is
                        // enabled.
                        String gps = "off";
                        if(ServiceHelper.hasGPSDevice(context) && (ServiceHelper.isEnableGPS(context)))
                            gps = "on";

                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("ContributeGPS")
                                .setAction(ProjectManager.getCurrentProjectName(context))
                                .setLabel("gps: " + gps)
                                .build());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The task receives the email, observation, project and listener. Nothing after
                // execute() waits for it to finish.
                ContributeTask t = new ContributeTask(context, email, obs, project, contributionListener);
                t.execute();

            } else {
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.unknown_author), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context.getApplicationContext(), context.getString(R.string.connection_needed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * images.get(0) requires at least one image. A single image goes out as one EXTRA_STREAM, and
     * two or more go out as a list with ACTION_SEND_MULTIPLE. The FileProvider authority is the
     * app's package name, so getUriForFile fails unless a provider is declared with that
     * authority.
     */
    public static void showSocialShareDialog(Context context, Activity activity, Observation observation) {

        ArrayList<Uri> images = new ArrayList();
        for (Image i : observation.getImages())
            images.add(FileProvider.getUriForFile(activity, activity.getApplication().getPackageName(), i.getLocalFile()));

        String title = getShareTitle(context, observation);
        String content = getShareContent(context, observation);

        Intent shareIntent = new Intent();

        shareIntent.setType("image/*");

        if (images.size() > 1) {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
        } else {
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, images.get(0));
        }

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        // Repeats the text for messaging apps that read sms_body instead of EXTRA_TEXT.
        shareIntent.putExtra("sms_body", content);

        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_text)));
    }

    /**
     * Sends only the first image, so the observation needs at least one. The intent is aimed at
     * the first resolved activity whose lower-cased class name contains the fragment; without a
     * match, the user gets a chooser.
     */
    private static void showTwitterShareDialog(Context context, Activity activity, Observation observation) {

        ArrayList<Uri> images = new ArrayList();
        for (Image i : observation.getImages())
            images.add(FileProvider.getUriForFile(activity, activity.getApplication().getPackageName(), i.getLocalFile()));

        String title = getShareTitle(context, observation);
        String content = getShareContent(context, observation);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, images.get(0));
        shareIntent.setType("img/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);

        // MATCH_DEFAULT_ONLY keeps activities that accept implicit intents, and the class picked
        // from them is then set explicitly.
        List<ResolveInfo> lri = context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean resolved = false;

        for (ResolveInfo ri : lri) {
            // Locale.ENGLISH keeps lower-casing independent of the device language when matching
            // the fragment.
            if (ri.activityInfo.name.toLowerCase(Locale.ENGLISH).contains("twit")) {
                shareIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
                resolved = true;
                break;
            }
        }

        if (!resolved) {
            shareIntent = Intent.createChooser(shareIntent, context.getString(R.string.share_text));
        }

        context.startActivity(shareIntent);
    }

    /**
     * Resolves the target the same way as the single-image variant but keeps every image,
     * switching to ACTION_SEND_MULTIPLE when there is more than one.
     */
    private static void showFacebookShareDialog(Context context, Activity activity, Observation observation) {

        ArrayList<Uri> images = new ArrayList();
        for (Image i : observation.getImages())
            images.add(FileProvider.getUriForFile(activity, activity.getApplication().getPackageName(), i.getLocalFile()));

        String title = getShareTitle(context, observation);
        String content = getShareContent(context, observation);

        Intent shareIntent = new Intent();

        if (images.size() > 1) {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
        } else {
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, images.get(0));
        }

        shareIntent.setType("img/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);

        List<ResolveInfo> lri = context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean resolved = false;

        // The first activity whose class name contains the fragment wins, even if several apps
        // match.
        for (ResolveInfo ri : lri) {
            if (ri.activityInfo.name.toLowerCase(Locale.ENGLISH).contains("facebook")) {
                shareIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
                resolved = true;
                break;
            }
        }

        if (!resolved) {
            shareIntent = Intent.createChooser(shareIntent, context.getString(R.string.share_text));
        }

        context.startActivity(shareIntent);
    }

    /**
     * The share_title string is formatted with the app name. A non-empty determination is prefixed
     * to it, so determination "Quercus robur" gives "Quercus robur - " followed by that formatted
     * title.
     */
    private static String getShareTitle(Context context, Observation observation) {
        String appName = context.getString(R.string.app_name);
        String title = context.getString(R.string.share_title, appName);
        if (observation.getDetermination() != null && observation.getDetermination().length() > 0) {
            title = observation.getDetermination() + " - " + title;
        }
        return title;
    }

    /**
     * When a determination is set, the identified wording is used with the determination
     * substituted in. Otherwise, the generic observed wording is returned.
     */
    private static String getShareContent(Context context, Observation observation){
        String content = context.getString(R.string.share_short_version_observed);
        if (observation.getDetermination() != null && observation.getDetermination().length() > 0) {
            String determination = observation.getDetermination();
            content = context.getString(R.string.share_short_version_identified, determination);
        }
        return content;
    }
}
