package org.valdelor.Models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.valdelor.Utils.Utils;

/**
 * Modèle d'Observation. Une observation est donc un ou plusieurs <b>Image</b>
 */
public class Observation implements Parcelable , Comparable<Observation> {

    /**
     * The coordinate fields start at 0, which isLocationNull and setLocationIfNotSet read as "no
     * position yet". Accuracy starts at -1 until a Location is applied.
     */
    static public final int MAX_SIZE = 4;

    protected double _altitude = 0;
    protected double _latitude = 0;
    protected double _longitude = 0;
    protected double _accuracy = -1.0;
    protected String _country;
    protected String _determination;
    protected String _determination_project_id;
    protected int _isShared = 0;
    protected int _isDeterminatedManually = 0;
    protected int _isLocatedManually = 0;

    protected ArrayList<Image> _images;
    protected Date _date;
    protected String _locality;

    protected String _id;
    protected String _contrib_id;

    protected String _appVersion;

    protected String _session;

    public static final Parcelable.Creator<Observation> CREATOR
            = new Parcelable.Creator<Observation>() {
        public Observation createFromParcel(Parcel in) {
            return new Observation(in);
        }

        public Observation[] newArray(int size) {
            return new Observation[size];
        }
    };

    /**
     * Constructeur depuis un Parcel.
     *
     * @param in Parcel servant de base de construction.
     */
    public Observation(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them. A field added or moved
        // on one side must change on the other too, or every later value is misread.
        _images = new ArrayList<>();

        in.readTypedList(_images, Image.CREATOR);
        _id = in.readString();
        _contrib_id = in.readString();
        _date = (Date) in.readSerializable();

        _altitude = in.readDouble();
        _latitude = in.readDouble();
        _longitude = in.readDouble();
        _accuracy = in.readDouble();

        _locality = in.readString();
        _country = in.readString();
        _isShared = in.readInt();

        _determination = in.readString();
        _determination_project_id = in.readString();
        _isDeterminatedManually = in.readInt();
        _isLocatedManually = in.readInt();
        _appVersion = in.readString();
        _session = in.readString();
    }

    /**
     * Constructeur minimal d'une observation à partir d'une date.
     * @param d Date de capture de l'observation.
     */
    public Observation(Date d) {
        _images = new ArrayList<>();
        this.init(d);
    }

    /**
     * Constructeur d'une observation à partir d'une liste d'images.
     * @param d    Date de capture de l'observation.
     * @param imgs Tableau d'images à associer à cette observation.
     */
    public Observation(Date d, ArrayList<Image> imgs) {
        // Only the list is copied, not the images, so adding to or removing from the caller's list
        // later does not change this observation.
        _images = new ArrayList<>(imgs);
        this.init(d);
    }

    /**
     * Each observation gets a fresh random UUID. The contribution id stays empty until
     * setContribId is called.
     */
    protected void init(Date d) {
        _date = d;
        _id = UUID.randomUUID().toString();
        _contrib_id = "";
    }

    /**
     * Compte le nombre d'image associée à cette observation.
     * @return Nombre d'image.
     */
    public int size() {
        return _images.size();
    }

    /**
     * Ajoute une image à la fin du tableau d'images de l'observation.
     * @param img Reference de l'image à ajouter.
     */
    public void add(Image img) {
        _images.add(img);
    }

    /**
     * Enlève l'image à la position donnée du tableau d'image de l'observation.
     * Cette méthode changera également la date si la première image est supprimée.
     * @param pos Position de l'image à supprimer.
     * @return Référence du fichier de l'image enlevée, null si le fichier n'existe pas.
     */
    public File remove(int pos) {
        // A position at or past the end returns null and leaves the list unchanged. The image is
        // removed even when its file no longer exists; null then only means the file was absent.
        // Nothing is deleted from disk here.
        File f = null;
        if (pos >= _images.size()) {
            f = null;
        } else {
            Image i = _images.get(pos);
            f = new File(i.getPicturePath());
            if (!f.exists())
                f = null;
            _images.remove(pos);
            // The observation date follows the first image: removing it re-reads the date from the
            // EXIF data of the new first image. If the list becomes empty, the previous date is
            // kept.
            if (pos == 0) {
                if (_images.size() > 0) {
                    File file = _images.get(0).getLocalFile();
                    _date = Utils.getExifDate(file);
                }
            }
        }
        return f;
    }

    /**
     * Retourne l'image à la position donnée.
     * @param pos Position de l'image dans le tableau d'images de l'observation.
     * @return L'image à la position donnée. Null si la position n'est pas valide.
     */
    public Image get(int pos) {
        // Only positions at or past the end return null.
        return pos >= _images.size() ? null : _images.get(pos);
    }

    /**
     * Retourne l'identifiant unique de cette observation.
     * @return Chaîne de caractère correspondant à l'identifiant de l'observation.
     */
    public String getId() {
        return _id;
    }

    public String getAppVersion() {
        return _appVersion;
    }

    public void setAppVersion(String appVersion) {
        // The stored value always carries the prefix, e.g. "abc" is stored as "android-abc".
        // Parcelling copies it as stored, so it is not prefixed twice.
        this._appVersion = "android-" + appVersion;
    }

    public int getIsShared() {
        return _isShared;
    }

    public void setIsShared(int isShared) {
        _isShared = isShared;
    }

    public int getIsDeterminatedManually() {
        return _isDeterminatedManually;
    }

    public void setIsDeterminatedManually(int isDeterminated) {
        _isDeterminatedManually = isDeterminated;
    }

    public int getIsLocateddManually() {
        return _isLocatedManually;
    }

    public void setIsLocateddManually(int isLocated) {
        _isLocatedManually = isLocated;
    }

    public String getDetermination() {
        return _determination;
    }

    public String getDeterminationProjectId() {
        return _determination_project_id;
    }

    public void setDetermination(String s, String projectId) {
        _determination = s;
        _determination_project_id = projectId;
    }

    public ArrayList<Image> getImages() {
        return _images;
    }

    public String getFullDateLocaleString(Context c) {
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(c);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(c);
        String dateString = "";
        // A null date gives an empty string instead of a formatted one.
        if (_date != null) {
            dateString = dateFormat.format(_date) + " " + timeFormat.format(_date);
        }
        return dateString;
    }

    /**
     * Retourne une chaîne formatée correspondant à la date d'observation sous la forme dd-MM-yyyy HH:mm
     * @return Chaîne de caractère correspondant à la date d'observation.
     */
    @Deprecated
    @SuppressLint("SimpleDateFormat")
    public String getFullDateString() {
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String dateString = dateFormat.format(_date);
        return dateString;
    }

    /**
     * Retourne une chaîne formatée correspondant à la date d'observation sous la forme yyyy/MM/dd
     * @return Chaîne de caractère correspondant à la date d'observation.
     */
    @SuppressLint("SimpleDateFormat")
    public String getContributionDateString() {
        // Zero-padded year, month and day separated by slashes, independent of the device locale.
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        String dateString = dateFormat.format(_date);
        return dateString;
    }

    /**
     * Retourne la date de l'observation
     *
     * @return la date de l'observation
     */
    public Date getDate() {
        return _date;
    }

    /**
     * Modifie la date à la date donnée
     *
     * @param d la date à donner à l'observation
     */
    public void setDate(Date d) {
        _date = d;
    }

    /**
     * Retourne la chaîne de caractère correspondant à la localisation de l'observation.
     * @return Chaîne de caractère correspondant à la localisation de l'observation.
     */
    public String getLocality() {
        return _locality;
    }

    /**
     * Change la localisation de l'observation.
     * @param locality Nouvelle localisation.
     */
    public void setLocality(String locality) {
        _locality = locality;
    }

    /**
     * Retire toutes les images de l'observation.
     * @return Tableau des fichiers des images retirées (null pour un fichier inexistant).
     */
    public List<File> removeFiles() {
        // Returns one entry per image, in image order, with null where the file is gone. The image
        // list is emptied either way, and no file is deleted here.
        ArrayList<File> ret = new ArrayList<>();
        for (Image i : _images) {
            File f = new File(i.getPicturePath());
            if (!f.exists())
                f = null;
            ret.add(f);
        }
        _images.clear();
        return ret;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Sauvegarde de l'observation dans un Parcel.
     * @param out Parcel où sera sauvegarder l'observation.
     * @param flags Flags supplémentaires sur la manière dont l'objet devrait être écrit.
     */
    public void writeToParcel(Parcel out, int flags) {
        // Write order is the read order of Observation(Parcel); both must change together.
        out.writeTypedList(_images);
        out.writeString(_id);
        out.writeString(_contrib_id);
        out.writeSerializable(_date);

        out.writeDouble(_altitude);
        out.writeDouble(_latitude);
        out.writeDouble(_longitude);
        out.writeDouble(_accuracy);
        out.writeString(_locality);
        out.writeString(_country);
        out.writeInt(_isShared);

        out.writeString(_determination);
        out.writeString(_determination_project_id);
        out.writeInt(_isDeterminatedManually);
        out.writeInt(_isLocatedManually);

        out.writeString(_appVersion);
        out.writeString(_session);
    }

    /**
     * Defini la position GPS à la localisation reçue de l'objet Location si elle n'est pas déjà assignée
     * @param l Position reçue.
     */
    public void setLocationIfNotSet(Location l) {
        // The position counts as unset only when altitude, longitude and latitude are all exactly
        // 0. Any nonzero coordinate, e.g. one set by setLongLat, keeps a later fix from
        // overwriting it.
        if (l != null && ( (_altitude == 0) && (_longitude == 0) && (_latitude == 0) )) {
            _altitude = l.getAltitude();
            _longitude = l.getLongitude();
            _latitude = l.getLatitude();
            _accuracy = l.getAccuracy();
            // lat / lon has been set, we can remove default address, it should be recalculated
            _locality = null;
        }
    }

    /**
     * A null address is ignored. Otherwise both country and locality are replaced, even by null
     * values from the Address.
     */
    public void setAdress(Address ad) {
        if (ad != null) {
            _country = ad.getCountryName();
            _locality = ad.getLocality();
        }
    }

    /**
     * Same test as setLocationIfNotSet. A real position at latitude 0, longitude 0 and altitude 0
     * is also reported as null.
     */
    public boolean isLocationNull() {
        return ( (_altitude == 0) && (_longitude == 0) && (_latitude == 0) );
    }

    public double getLongitude() {
        return _longitude;
    }

    public double getLatitude() {
        return _latitude;
    }

    public double getAccuracy() {
        return _accuracy;
    }

    /**
     * Longitude comes first in the parameters. Altitude and accuracy are left as they are.
     */
    public void setLongLat(double longitude, double latitude) {
        _latitude = latitude;
        _longitude = longitude;
    }

    @Override
    public int compareTo(Observation another) {
        // Orders by date, earliest first. If either date is null the two compare as equal.
        if(this._date != null && another._date != null)
            return this._date.compareTo(another._date);
        else
            return 0;
    }

    /**
     * Retire les images dont le fichier n'existe plus.
     */
    public void clean(){
        // Matches are collected first and removed afterwards, because removing from _images while
        // iterating over it would throw ConcurrentModificationException.
        ArrayList<Image> tab_del = new ArrayList<Image>();
        for(Image i : _images){
            File f = new File(i.getPicturePath());
            if(!f.exists()){
                tab_del.add(i);
            }
        }
        if(tab_del.size() > 0){
            _images.removeAll(tab_del);
        }
    }

    public String getSession() {
        return _session;
    }

    public void setSession(String s) {
        // The session can be set only once. Later calls are ignored while it is non-null and
        // non-empty.
        if(_session == null || _session.isEmpty()){
            _session = s;
        }
    }

    public void setContribId(String id) {
        _contrib_id = id;
    }

}
