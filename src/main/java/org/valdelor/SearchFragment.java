/*
 * Shows one observation (name, date, locality and a grid of at most four images) and lets the user
 * add images from the camera or gallery, tag each with an organ type, delete them and send them
 * for identification. Each chosen image comes back through onActivityResult. There, gallery images
 * are checked against the observation's date and position. addRow then stores the image, saves it
 * through the host SearchActivity and asks for its type, after which checkForIdentify may start an
 * IdentifyTask with an optional family or genus pre-filter. The cameramode flag, set by the source
 * of the last image, decides whether the device position is read into the observation and whether
 * the GPS menu button shows. A GeocoderTask fills the locality and reports back through
 * onGeoTaskCompleted. Most paths cast the host to SearchActivity to read the project, the
 * observation and the editable and auto-search flags.
 */
package org.valdelor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.velvavio.imagechooser.AlertDialogImageChooser;
import com.velvavio.imagechooser.ImageChooserListener;
import com.velvavio.imagechooser.StorageOption;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.valdelor.Adapters.ArrayAdapterWithIcon;
import org.valdelor.Adapters.QueryImageListViewAdapter;
import org.valdelor.Interfaces.GeoTaskListener;
import org.valdelor.Interfaces.ObservationListener;
import org.valdelor.Interfaces.UpdateQueryInterface;
import org.valdelor.Managers.ProjectManager;
import org.valdelor.Models.Image;
import org.valdelor.Models.Observation;
import org.valdelor.Models.Project;
import org.valdelor.Tasks.GeocoderTask;
import org.valdelor.Tasks.IdentifyTask;
import org.valdelor.Utils.FusedLocationService;
import org.valdelor.Utils.ServiceHelper;
import org.valdelor.Utils.Utils;
import org.valdelor.Views.LocalityDialog;
import org.valdelor.Views.SetSpeciesDialog;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

/**
 * Acts as the grid's click listener, the receiver of geocoder completion, and the host of the
 * rename and locality dialogs.
 */
public class SearchFragment
        extends Fragment
        implements AdapterView.OnItemClickListener,
                   GeoTaskListener,
                   UpdateQueryInterface {
    /**
     * Passed to the enable-GPS dialog builder; onActivityResult matches it to read a position once
     * the user returns with GPS on.
     */
    public static final int    REQUEST_CODE_GPS_ENABLED = 40;
    /**
     * Given to the image chooser so that its results reach onActivityResult, which matches this
     * code with RESULT_OK or RESULT_CANCELED.
     */
    private static final int   CHOOSER_IMAGE_REQUEST_CODE = 1887;
    /**
     * Taken from the activity in onCreate and replaced by the saved copy in onCreateView on
     * recreation; supplies the required organ bases and is passed to IdentifyTask.
     */
    private        Project               project;
    /**
     * onCreateView overwrites this with the activity's observation when the host is a
     * SearchActivity, so a value given earlier through setObservation does not survive there.
     */
    private        Observation           observation;
    private        GridView              gridView;
    private        QueryImageListViewAdapter adapter;
    private        MenuItem              btnGPS;
    private        TextView              txtName;
    private        TextView              txtDate;
    private        TextView              txtLocality;
    private        AlertDialogImageChooser chooser;
    /**
     * Starts false; becomes true after a camera image and false after a gallery image or when the
     * camera cannot be used.
     */
    private        boolean               cameramode;
    /**
     * Position 0 never acts as a filter, because identify only reads positions greater than 0.
     */
    private        ArrayList<String>     families = new ArrayList<>();
    private int                          preFilterFamily = 0;
    private ArrayList<String>            genus = new ArrayList<>();
    private int                          preFilterGenus = 0;
    private FusedLocationService fusedLocationService;


    public boolean getCameraMode() {
        return cameramode;
    }

    public void setFamilies(ArrayList<String> families) {
        this.families = families;
    }

    public ArrayList<String> getGenus() {
        return genus;
    }

    public void setGenus(ArrayList<String> genus) {
        this.genus = genus;
    }

    /**
     * Choosing a family clears the genus position (and the reverse below), so at most one
     * pre-filter is sent to IdentifyTask.
     */
    public void setPreFilterFamily(int position) {
        preFilterGenus = 0;
        preFilterFamily = position;
    }

    public void setPreFilterGenus(int position) {
        preFilterFamily = 0;
        preFilterGenus = position;
    }

    public void setObservation(Observation o) {
        this.observation = o;
    }


    public FusedLocationService getLocationService(){
        return fusedLocationService;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the host to be a SearchActivity; any other host makes this cast throw.
        project = ((SearchActivity)getActivity()).getProject();

        setHasOptionsMenu(true);
        // Created once per fragment; getGeoloc reads positions from it and stops it after the
        // first usable fix.
        fusedLocationService = new FusedLocationService(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        // On recreation the saved project replaces the one read from the activity in onCreate.
        if (savedInstanceState != null) {
            project = savedInstanceState.getParcelable("project");
        }

        if (getActivity() instanceof SearchActivity) {
            this.observation = ((SearchActivity)getActivity()).getObservation();
        }

        // Starts a locality lookup at once when the observation already has coordinates but no
        // locality.
        if (observation != null) {
            callGeoCoder();
        }

        txtName = (TextView) view.findViewById(R.id.txt_name);

        txtName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog(observation);
            }
        });

        txtDate = (TextView) view.findViewById(R.id.txt_date);

        txtLocality = (TextView) view.findViewById(R.id.txt_locality);
        txtLocality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpdateLocalityDialog(observation);
            }
        });

        // The three text views must be bound before this call, since showObsData writes into them.
        showObsData();

        gridView = (GridView) view.findViewById(R.id.query_list_view);

        // The adapter is built from the observation's image list; later add and remove calls on
        // the observation are followed by notifyDataSetChanged to redraw the grid. The observation
        // must be set by now, or this call throws.
        adapter = new QueryImageListViewAdapter(getActivity(), R.layout.item_query_list, observation.getImages(), gridView);

        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(this);

        registerForContextMenu(gridView);
        // The chooser must exist before displayDefaultChooser below can show it.
        createChooser();

        Boolean editable = ((SearchActivity) getActivity()).getEditable();
        // A new, empty, editable observation opens the image chooser straight away, so the first
        // action is picking a picture.
        if (observation.size()==0 && editable) {
            displayDefaultChooser();
        }
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same "project" key that onCreateView reads back.
        outState.putParcelable("project", project);
    }


    private void createChooser() {
        // The chooser is bound to this fragment and to CHOOSER_IMAGE_REQUEST_CODE, so picked
        // images are delivered to this fragment's onActivityResult.
        chooser = new AlertDialogImageChooser(getActivity(), this, CHOOSER_IMAGE_REQUEST_CODE);

        chooser.setGalleryLabel(getActivity().getString(R.string.gallery));
        chooser.setCameraLabel(getActivity().getString(R.string.camera));
        chooser.setChooseAnImageLabel(getActivity().getString(R.string.choose_image));
        chooser.setCameraIcon(R.drawable.ic_action_access_camera);
        chooser.setGalleryIcon(R.drawable.ic_action_picture);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_fragment, menu);

        // btnGPS stays null until the menu is inflated; setGPSButtonVisibility checks for that,
        // while initGPSButton relies on its catch.
        btnGPS = menu.findItem(R.id.location);
        initGPSButton();
    }

    @Override
    public void onStop(){
        // While editing after a camera shot, tries once more to store the device position before
        // the fragment stops.
        if (((SearchActivity)getActivity()).getEditable() && cameramode) {
            getGeoloc();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes text and the GPS button; in camera mode getGeoloc also starts geocoding once
        // it gets a fix, otherwise only the locality lookup runs.
        showObsData();
        initGPSButton();
        if (((SearchActivity)getActivity()).getEditable() && cameramode) {
            getGeoloc();
        } else {
            callGeoCoder();
        }
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter from the grid before the fragment is destroyed.
        gridView.setAdapter(null);
        super.onDestroy();
        System.gc();
    }

    /**
     * Shows the GPS button only when the observation is editable, the device has GPS, the last
     * image came from the camera and the observation has no position. The icon and the click
     * action follow the current GPS state: on offers to disable it, off offers to enable it. If
     * onResume calls this before the menu exists, btnGPS.setIcon throws and the exception is only
     * logged.
     */
    private void initGPSButton() {
        boolean editable = false;
        try {
            // Any other host leaves editable false, which hides the button.
            if (getActivity() instanceof SearchActivity) {
                editable = ((SearchActivity) getActivity()).getEditable();
            }
            if (editable && ServiceHelper.hasGPSDevice(getContext())
                    && cameramode
                    && observation.isLocationNull()) {
                setGPSButtonVisibility(true);
                if (ServiceHelper.isEnableGPS(getContext())) {
                    btnGPS.setIcon(R.drawable.ic_action_access_location_found_w);

                    btnGPS.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            requestToDisableGPS();
                            return false;
                        }
                    });

                } else {
                    btnGPS.setIcon(R.drawable.ic_action_access_location_off_w);

                    btnGPS.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            requestToEnableGPS(true);
                            return false;
                        }
                    });
                }

            } else {
                setGPSButtonVisibility(false);
            }
        }catch(Exception e) {
            Log.e("ValdeLor", e.toString());
        }
    }

    /**
     * Limits automatic prompts to one per day: 86,400,000 ms is 24 × 60 × 60 × 1000. With the
     * stored time 23 hours old, a call with force false does nothing. The default of 0 lets the
     * first call through. Only non-forced prompts record their time, so a forced prompt never
     * delays the next automatic one.
     */
    private void requestToEnableGPS(boolean force) {
        SharedPreferences pref = getContext().getSharedPreferences("PNETTimeStamps", Context.MODE_PRIVATE);
        long last_ask = pref.getLong("lastAskGPS", 0);
        long current_ask = System.currentTimeMillis();
        long day = 86400000L;
        if (force || current_ask - last_ask >= day) {
            try {
                // The dialog appears only when GPS hardware exists and is currently off.
                if (ServiceHelper.hasGPSDevice(getContext()) && !ServiceHelper.isEnableGPS(getContext())) {
                    AlertDialog.Builder alertDialogBuilder = ServiceHelper.createEnableGPSOptionBuilder(getActivity(), REQUEST_CODE_GPS_ENABLED);

                    AlertDialog alertDialog = alertDialogBuilder.create();

                    alertDialog.show();

                    if(!force) {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putLong("lastAskGPS", current_ask);
                        editor.apply();
                    }

                }
            } catch (Exception e) {
                Log.e("ValdeLor", e.toString());
            }
        }
    }



    /**
     * Offers the disable dialog only when GPS hardware exists and is on; any exception is logged.
     */
    private void requestToDisableGPS() {
        try {
            if (ServiceHelper.hasGPSDevice(getContext()) &&
                    ServiceHelper.isEnableGPS(getContext())) {
                AlertDialog.Builder alertDialogBuilder = ServiceHelper.createDisableGPSOptionBuilder(getContext());

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }
        }catch(Exception e) {
            Log.e("ValdeLor", e.toString());
        }

    }

    public void setGPSButtonVisibility(boolean visible) {
        if (btnGPS != null) {
            btnGPS.setVisible(visible);
        }
    }

    public boolean checkForIdentify() {
        return checkForIdentify(false);
    }

    /**
     * Marks earlier results as outdated before any check, even when no search follows. A search
     * runs only when forced or when auto-search is on, and only with a network. The return value
     * is true when identify() returns without throwing, including its early returns for an empty
     * query or a missing organ, so it does not prove that a task was started.
     */
    public boolean checkForIdentify(boolean force) {
        boolean result = false;
        try {

            ((SearchActivity)getActivity()).setOutdatedResults(true);
            boolean autosearch = ((SearchActivity) getActivity()).getAutoSearch();
            if (force || autosearch) {
                if (ServiceHelper.hasConnexion(getActivity())) {
                    // Both the connection check and the availability check end in the same
                    // "network not available" toast.
                    if (!ServiceHelper.isNetAvailable(getActivity())) {
                        Toast.makeText(getContext().getApplicationContext(), (getActivity().getString(R.string.network_not_available)), Toast.LENGTH_SHORT).show();

                    } else {

                        try {
                            identify();
                            result = true;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(getContext().getApplicationContext(), (getActivity().getString(R.string.network_not_available)), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Log.e("ValdeLor", e.toString());
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void identify() throws InterruptedException, ExecutionException {
        // The observation is cleaned before its images are counted, so nbimages and the array
        // below describe the cleaned list.
        observation.clean();

        // While editing after a camera shot, tries to fill the position so that it goes out with
        // the request.
        if (((SearchActivity) getActivity()).getEditable() && cameramode) {
            getGeoloc();
        }

        int nbimages = observation.size();

        if (nbimages == 0) {
            Toast.makeText(getContext().getApplicationContext(), (getString(R.string.empty_query)), Toast.LENGTH_SHORT).show();
        } else {
            // When the project does not have a single unnamed base, at least one image type must
            // be a key of getBases(). For example, if every image is typed "leaf" and the bases
            // have no "leaf" key, a toast lists the required bases and no request is sent.
            if (!this.project.hasOneUnnamedBase()) {
                boolean validQuery = false;
                for (Image i : observation.getImages()) {
                    if (this.project.getBases().containsKey(i.getType())) {
                        validQuery = true;
                    }
                }
                if (!validQuery) {
                    Toast.makeText(getContext().getApplicationContext(), (getString(R.string.required_organ, this.project.implodeBases(getActivity(), ", "))), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // An empty string means no filter. A position of 0, or one past the list's end, yields
            // "". For example, position 3 with five families yields families.get(3), but position
            // 5 with three families yields "".
            String filterFamily = "";
            if (preFilterFamily > 0 && preFilterFamily < families.size()) {
                filterFamily = families.get(preFilterFamily);
            }
            String filterGenus = "";
            if (preFilterGenus > 0 && preFilterGenus < genus.size()) {
               filterGenus = genus.get(preFilterGenus);
            }

            // Analytics events are sent only in the production environment; a failure there is
            // printed and does not stop identification.
            if (ProjectManager.getEnv(getContext()) == ProjectManager.PROD_ENV) {
                try {
                    ValdeLor application = (ValdeLor) getActivity().getApplication();
                    Tracker tracker = application.getDefaultTracker();

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Identify")
                            .setAction(ProjectManager.getCurrentProjectName(getContext()))
                            .setLabel("images: " + observation.size())
                            .build());

                    String gps = "off";
                    if (ServiceHelper.hasGPSDevice(getContext()) && ServiceHelper.isEnableGPS(getContext())) {
                        gps = "on";
                    }

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("IdentifyGPS")
                            .setAction(ProjectManager.getCurrentProjectName(getContext()))
                            .setLabel("gps: " + gps)
                            .build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The task receives the observation, the filters and the project; the images go in as
            // an array sized by the count taken after cleaning.
            IdentifyTask task = new IdentifyTask(getActivity(), getContext(), (SearchActivity) getActivity(), this.observation, filterFamily, filterGenus, this.project);
            task.execute(this.observation.getImages().toArray(new Image[nbimages]));
        }
    }

    /**
     * With one image or none, the last two entries of Image.TYPES are left out of the choices; for
     * example, n types become n − 2 options. Picking a type saves the observation, redraws the
     * grid and may start identification. A null image shows nothing.
     */
    public void showTypeChooser(final Image img) {
        if (img != null) {
            String[] types;
            if (this.observation != null && this.observation.size() > 1) {
                types = Image.TYPES;
            } else {
                types = Arrays.copyOf(Image.TYPES, Image.TYPES.length - 2);
            }
            String[] items = new String[types.length];
            // The full icon array is passed even when the type list is shortened.
            Integer[] icons = Image.TYPE_ICONS;
            for  (int i=0 ; i<types.length ; i++) {
                items[i] = getString(Image.getTypeId(types[i]));
            }
            ListAdapter listAdapter = new ArrayAdapterWithIcon(getActivity(), items, icons, new Integer[0]);

            new android.app.AlertDialog.Builder(getActivity()).setTitle(R.string.select_organ).setAdapter(listAdapter,
                                                                                                          new
                                                                                                                  DialogInterface.OnClickListener() {
                                                                                                                      @Override
                                                                                                                      public void onClick(DialogInterface dialog, int item) {
                                                                                                                          dialog.dismiss();
                                                                                                                          img.setType(types[item]);
                                                                                                                          save();
                                                                                                                          adapter.notifyDataSetChanged();
                                                                                                                          checkForIdentify();
                                                                                                                      }
                                                                                                                  }).show();
        }
    }

    @SuppressLint("SimpleDateFormat")
    private boolean initChooser() {
        boolean result = false;
        // Four images is the limit: at a size of 4 or more a toast appears and the method returns
        // false.
        if (observation.size() >= 4) {
            Toast.makeText(this.getContext().getApplicationContext(), (this.getString(R.string.max_image_number_reached)), Toast.LENGTH_SHORT).show();
        } else {
            // The file name is the current time in the pattern year-month-day, a dash, then
            // hour-minute-second.
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");

            // External app storage is preferred, with internal memory used when external storage
            // is not writable.
            StorageOption option = StorageOption.SD_CARD_APP_ROOT;
            if (!Utils.isExternalStorageWritable()) {
                option = StorageOption.INTERNAL_MEMORY;
            }

            if (chooser == null) {
                createChooser();
            }

            chooser.saveImageTo(option, "Pl@ntNet", dateFormat.format(new Date()));

            // Checks run in order: storage permission first, then whether a camera intent exists
            // and whether camera permission is granted. The method returns true only when all
            // three pass, and a failed camera check also clears cameramode.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (getActivity() instanceof SearchActivity) {
                    ((SearchActivity) getActivity()).displayExternalStorageSnack();
                }
            } else if (!ServiceHelper.isIntentAvailable(getActivity(), android.provider.MediaStore.ACTION_IMAGE_CAPTURE) ||
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) !=
                            PackageManager.PERMISSION_GRANTED) {
                cameramode = false;

                // A missing camera permission shows the permission snack on a SearchActivity; a
                // missing camera app only shows a toast.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED) {
                    if (getActivity() instanceof SearchActivity) {
                        ((SearchActivity) getActivity()).displayCameraSnack();
                    } else {
                        Toast.makeText(this.getContext().getApplicationContext(), (this.getString(R.string.camera_not_available)), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this.getContext().getApplicationContext(), (this.getString(R.string.camera_not_available)), Toast.LENGTH_SHORT).show();
                }
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Shows the full camera-or-gallery chooser only when initChooser allows it.
     */
    private void displayDefaultChooser() {
        if (initChooser()) {
            chooser.show();
        }
    }

    /**
     * Opens the camera directly once initChooser's checks pass; errors from the chooser are
     * printed.
     */
    public void performCameraChooser() {
        if (initChooser()) {
            try {
                chooser.openCamera();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void performGalleryChooser() {
        // Prepares the chooser and its save location. This path then checks only the storage
        // permission and the image limit before opening the gallery.
        initChooser();

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (getActivity() instanceof SearchActivity) {
                ((SearchActivity) getActivity()).displayExternalStorageSnack();
            }
        } else if (observation.size() < 4) {
            try {
                chooser.openGallery();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Skips the update when the fragment is detached or not added, because getString and the views
     * need an attached fragment. An empty or null name or locality is shown as a placeholder
     * string.
     */
    public void showObsData() {
        if (!this.isDetached() && isAdded()) {
            String name = observation.getDetermination();
            if (name == null || name.equals("")) {
                name = getString(R.string.indeterminate);
            }
            txtName.setText(name);

            txtDate.setText(observation.getFullDateLocaleString(getActivity()));

            String locality = observation.getLocality();
            if (locality == null || locality.equals("")) {
                locality = getString(R.string.unknown_locality);
            }
            txtLocality.setText(locality);
        }
    }

    /**
     * New images default to the "leaf" type. The observation is saved and the grid redrawn before
     * the type dialog opens, so the image is stored even if the user dismisses that dialog.
     */
    protected void addRow(String path, Bitmap bitmap) {
        Image item = new Image(path, "leaf");

        observation.add(item);
        save();

        adapter.notifyDataSetChanged();


        showTypeChooser(item);

        showObsData();
    }

    @SuppressLint("InflateParams")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is captured so the delete button removes the image that was tapped.
        final int imagePosition = position;
        final Image img = observation.get(position);

        // A dialog with no title shows the image full size; tapping the image closes it, the icon
        // button reopens the type chooser, and the delete button removes the image.
        final Dialog popupZoomDialog = new Dialog(this.getActivity());
        popupZoomDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        popupZoomDialog.setContentView(this.getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_popup_image, null));

        ImageView image = (ImageView) popupZoomDialog.findViewById(R.id.popup_image);

        Picasso.with(getContext())
                .load(img.getLocalFile())
                .into(image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupZoomDialog.dismiss();
            }
        });

        ImageButton iconButton = (ImageButton) popupZoomDialog.findViewById(R.id.popup_image_icon);
        iconButton.setImageResource(img.getTypeIcon());
        iconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupZoomDialog.dismiss();
                showTypeChooser(img);
            }
        });

        ImageButton dropButton = (ImageButton) popupZoomDialog.findViewById(R.id.popup_image_delete);
        dropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupZoomDialog.dismiss();
                deleteImage(imagePosition);
            }
        });

        popupZoomDialog.show();
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent imageReturnedIntent) {

        // resultCode is not consulted; the GPS state is read directly, and the position is fetched
        // only when GPS is now on and the observation is editable.
        if (requestCode == REQUEST_CODE_GPS_ENABLED ){
            if (ServiceHelper.isEnableGPS(getContext()) && ((SearchActivity) getActivity()).getEditable()) {
               getGeoloc();
            }
        } else {
            if (requestCode == CHOOSER_IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {
                // The progress dialog cannot be cancelled; it stays until the chooser reports a
                // result or an error.
                final ProgressDialog dialog = new ProgressDialog(getActivity());
                dialog.setMessage(getString(R.string.importing_image));
                dialog.setCancelable(false);
                dialog.show();

                chooser.onActivityResult(getActivity(), imageReturnedIntent, new ImageChooserListener() {
                    @Override
                    public void onResult(Bitmap image, File savedImage) {

                        // The dialog is dismissed only while the fragment still has an activity.
                        if (getActivity() != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        if (savedImage == null || image == null) {
                            Toast.makeText(getContext().getApplicationContext(), (R.string.error), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Log.i("ValdeLor", "Add " + savedImage.getPath());

                            // Image imported from the gallery: check date and location consistency
                            if (chooser.getIsLastActionGallery()) {
                                // A gallery image turns camera mode off, so no device position is
                                // read for it.
                                cameramode = false;
                                boolean toAdd = true;

                                // The position written to the observation comes from the chooser,
                                // while the EXIF position read below only decides whether to write
                                // it and whether to run the distance check.
                                double lat = chooser.getLatitude();
                                double lng = chooser.getLongitude();

                                Date d = Utils.getExifDate(savedImage);
                                if (d == null) {
                                    d = new Date();
                                }
                                float[] latLong = Utils.getExifGeo(savedImage);

                                // The first image sets the observation's date, and when it has an
                                // EXIF position also its coordinates; the locality is cleared so
                                // that the geocoder looks it up again.
                                if (observation.size() == 0) {
                                    observation.setDate(d);

                                    if (latLong != null) {
                                        observation.setLongLat(lng, lat);
                                        observation.setLocality(null);
                                        callGeoCoder();
                                    }
                                } else {
                                    // A gallery image is accepted only if its date is within two
                                    // hours of the observation date: 2 * 60 * 60 * 1000 =
                                    // 7,200,000 ms. The image date is the EXIF date, or the
                                    // current time when EXIF has none. Its distance is checked
                                    // only when both the image and the observation have a position.
                                    if (Math.abs(d.getTime() - observation.getDate().getTime()) > 2 * 60 * 60 * 1000) {
                                        toAdd = false;
                                        AlertDialog.Builder dialog = alertDialog(R.string.add_image_not_allowed_date);
                                        dialog.show();
                                    } else if (latLong != null && !observation.isLocationNull()) {
                                        Location newLoc = new Location("");
                                        newLoc.setLatitude(latLong != null ? latLong[0] : 0);
                                        newLoc.setLongitude(latLong != null ? latLong[1] : 0);

                                        Location actualLoc = new Location("");
                                        actualLoc.setLatitude(observation.getLatitude());
                                        actualLoc.setLongitude(observation.getLongitude());

                                        // distanceTo returns metres, so a gallery image more than
                                        // 2 km from the observation is refused; for example, 2,500
                                        // m shows the distance warning and the image is not added.
                                        if (newLoc.distanceTo(actualLoc) > 2000) {
                                            toAdd = false;
                                            AlertDialog.Builder dialog = alertDialog(R.string.add_image_not_allowed_distance);
                                            dialog.show();
                                        }
                                    }
                                }
                                if (toAdd) {
                                    addRow(savedImage.getPath(), image);
                                }

                            } else if (!chooser.getIsLastActionGallery()) {
                                cameramode = true;
                                initGPSButton();
                                getGeoloc();

                                addRow(savedImage.getPath(), image);
                            }

                            // Notify Image Gallery Content (ex internal folder)
                            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                                   Uri.fromFile(savedImage)));

                        }
                    }

                    @Override
                    public void onError(String message) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Toast.makeText(getContext().getApplicationContext(), message, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            } else if (requestCode == CHOOSER_IMAGE_REQUEST_CODE && resultCode == RESULT_CANCELED && observation.size() == 0) {
                displayDefaultChooser();
            }
        }
    }


    /**
     * Returns an unshown builder titled as a refused addition, with an OK button that only closes
     * it; callers pass the reason and call show().
     */
    public AlertDialog.Builder alertDialog(int text) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.add_image_not_allowed_title);
        dialog.setMessage(text);
        dialog.setPositiveButton(R.string.ok, null);
        return dialog;
    }


    /**
     * Pushes the observation to a SearchActivity host, then redraws the text fields.
     */
    private void save() {
        if (getActivity() instanceof SearchActivity) {
            ((SearchActivity) getActivity()).updateObs(observation);
        }
        showObsData();
    }


    /**
     * The dialog is built from this fragment's observation field; the obs argument is not read.
     */
    @Override
    public void showRenameDialog(Observation obs) {
        SetSpeciesDialog setSpeciesDialog = new SetSpeciesDialog();
        setSpeciesDialog.init(observation, (ObservationListener) getActivity(), project);
        setSpeciesDialog.show(this.getChildFragmentManager(), "fragment_species_name");
    }


    @Override
    public void showUpdateLocalityDialog(Observation obs) {
        LocalityDialog localityDialog = new LocalityDialog();
        localityDialog.init(obs, (ObservationListener) getActivity());
        localityDialog.show(this.getChildFragmentManager(), "fragment_locality");
    }

    /**
     * Removes the image at the given grid position and deletes its file through
     * Utils.deletePicture. When no image remains, the activity finishes; otherwise identification
     * is checked again for the smaller set.
     */
    private void deleteImage(int position) {
        File file = observation.remove(position);

        Utils.deletePicture(getActivity(), file);
        save();

        adapter.notifyDataSetChanged();


        showObsData();

        if (observation.size() == 0) {
            // nothing more to do here
            getActivity().finish();
        } else {
            checkForIdentify();
        }
    }

    /**
     * Reads a position only when the observation was not located by hand (flag 0). After the first
     * non-null fix it stores that position if none is set, stops the location service and starts
     * geocoding. A null fix leaves the service running. Errors are logged.
     */
    public void getGeoloc() {
        try {
            if (observation.getIsLocateddManually() == 0) {
                Location location = fusedLocationService.getLocation();
                if (location != null) {
                    observation.setLocationIfNotSet(location);
                    fusedLocationService.onStop();
                    callGeoCoder();
                }

            }
        } catch (Exception e) {
            Log.e("ValdeLor", e.toString());
        }
    }

    public void callGeoCoder() {
        // A latitude of exactly 0 counts as no position, so no lookup starts for it; a lookup also
        // needs the locality to still be null.
        if (observation.getLocality() == null && observation.getLatitude() != 0) {
            GeocoderTask geotask = new GeocoderTask(getActivity(), this);
            geotask.execute(observation);
        }
    }



    @Override
    public void onGeoTaskCompleted() {
        // The observation is saved only when the geocoder produced a non-empty locality.
        if (observation.getLocality() != null && !observation.getLocality().equals("")) {
            save();
            showObsData();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinds the adapter when the view is torn down; onDestroy does the same again.
        gridView.setAdapter(null);

    }
}
