/*
 * Holds one species' names, family, genus, image count and images grouped by type. It can be built
 * from a details payload, from a search result or from a Parcel, and it is written back to a
 * Parcel in the same field order. The list getters read only the image types named in TYPES_ORDER,
 * in that order, so any other key is stored and parcelled but never listed. Species sort by name
 * through toString, and getGenus falls back to the first word of the name when no genus is set.
 */
package org.valdelor.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Species implements Comparable<Species>, Parcelable
{
    /**
     * cn stays null after the no-argument constructor; addCn creates it on first use, and getCns
     * returns a fresh empty list instead of null.
     */
    protected List<String> cn;
    protected String f;
    protected String g;
    protected String n;
    protected String img;
    /**
     * The details constructor adds one to cpt per image, the search result constructor sets it to
     * -1, and getNbImages returns it unchanged.
     */
    protected int cpt;
    /**
     * Every constructor creates this map, so the getters and writeToParcel can walk it without a
     * null check.
     */
    protected Map<String,List<Image>> imageByType;
    protected List<String> tags;
    protected List<String> links;

    public static final String TYPES_ORDER[] = {"flower", "fruit", "leaf", "bark", "habit"};

    public static class SpeciesDetailsImg {
        public String img;
        public String full_img;
        public String loc;
        public String author;
        public String date;
        public String id;
        public String att;
    }

    public static class SpeciesDetails {
        public String name;
        public List<String> cn;
        public String family;
        public String genus;
        public Map<String,List<SpeciesDetailsImg>> imgs;
        public List<String> tags;
        public List<String> links;
    }

    public static final Parcelable.Creator<Species> CREATOR = new Parcelable.Creator<Species>() {
        public Species createFromParcel(Parcel in) {
            return new Species(in);
        }

        public Species[] newArray(int size) {
            return new Species[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them: name, genus, family, img, cpt,
     * common names, the type count followed by each key and its list, then tags and links.
     * Changing one side alone misreads every later field.
     */
    public Species(Parcel in){
        this.n = in.readString();
        this.g = in.readString();
        this.f = in.readString();
        this.img = in.readString();
        this.cpt = in.readInt();
        this.cn = in.readArrayList(ClassLoader.getSystemClassLoader());
        this.imageByType = new HashMap<String, List<Image>>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            List<Image> l = new ArrayList<Image>();
            in.readList(l, getClass().getClassLoader());
            this.imageByType.put(key, l);
        }
        this.tags = new ArrayList<String>();
        in.readStringList(this.tags);
        this.links = new ArrayList<String>();
        in.readStringList(this.links);
    }

    public Species(){
        this.imageByType = new HashMap<String, List<Image>>();
        this.tags = new ArrayList<String>();
        this.links = new ArrayList<String>();
    }

    /**
     * Turns each SpeciesDetailsImg into an Image tagged with its map key, with img becoming the
     * thumbnail and full_img the full URL. cpt ends as the total, e.g. 2 flower and 3 leaf images
     * give 5.
     */
    public Species(SpeciesDetails details){
        this.f = details.family;
        this.g = details.genus;
        this.n = details.name;
        this.cn = details.cn;
        this.cpt = 0;
        // If imgs is null, the exception is only printed and no images are kept; a null image list
        // counts as an empty one. tags and links are set before the loop, so they are kept.
        tags = details.tags;
        links = details.links;
        try {
            this.imageByType = new HashMap<String, List<Image>>();
            for (Map.Entry<String, List<SpeciesDetailsImg>> entry : details.imgs.entrySet()) {
                String type = entry.getKey();
                List<SpeciesDetailsImg> detailImgs = entry.getValue() != null ? entry.getValue() : new ArrayList<SpeciesDetailsImg>();

                ArrayList<Image> img_list = new ArrayList<Image>();
                // The list is stored before it is filled, so a type with no images still appears
                // as a key with an empty list.
                imageByType.put(type, img_list);

                for (SpeciesDetailsImg i : detailImgs) {
                    Image img = new Image();
                    img.locality = i.loc;
                    img.author = i.author;
                    img.image_url = i.full_img;
                    img.thumb_url = i.img;
                    img.type = type;
                    img.id = i.id;
                    img.att = i.att;
                    img_list.add(img);
                    cpt++;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A search result carries no images, so the map stays empty and cpt is -1 rather than a count.
     * A missing genus becomes an empty string, which lets getGenus derive it from the name.
     */
    public Species(QResults.QResult result){
        this.imageByType = new HashMap<String, List<Image>>();
        this.n = result.name;
        this.cn = result.cn;
        this.g = (result.gen != null ? result.gen : "");
        this.f = (result.fam != null ? result.fam : "");
        this.cpt = -1;
        this.tags = result.tags;
        this.links = result.links;
    }

    public String toString(){
        return this.n != null ? this.n : "";
    }

    /**
     * Compares names with null treated as empty, and compares a null argument as an empty name, so
     * nulls never throw.
     */
    public int compareTo(Species another) {
        return (another != null ? this.toString().compareTo(another.toString()) : this.toString().compareTo(""));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The map is written as its size, then each key followed by its list, so the reader knows how
     * many pairs to expect.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.n);
        dest.writeString(this.g);
        dest.writeString(this.f);
        dest.writeString(this.img);
        dest.writeInt(this.cpt);
        dest.writeList(this.cn);
        dest.writeInt(this.imageByType.size());
        for (String key : this.imageByType.keySet()) {
            dest.writeString(key);
            dest.writeList(this.imageByType.get(key));
        }
        dest.writeStringList(this.tags);
        dest.writeStringList(this.links);
    }

    /**
     * Concatenates the lists of the types in TYPES_ORDER and skips absent types; e.g. leaf and
     * flower images come out with the flowers first, whatever the map order.
     */
    public List<Image> getImageList() {
        List<Image> images = new ArrayList<Image>();
        for (String k : Species.TYPES_ORDER) {
            List<Image> tmp = imageByType.get(k);
            if (tmp != null)
                images.addAll(imageByType.get(k));
        }
        return images;
    }

    /**
     * Returns a copy, so changing it leaves the stored list untouched. An absent key hands null to
     * the ArrayList copy constructor, which throws NullPointerException.
     */
    public ArrayList<Image> getImageList(String key) {
        return new ArrayList<Image>(this.imageByType.get(key));
    }

    public List<String> getImageKeys() {
        List<String> ret = new ArrayList<String>();
        for (String k : Species.TYPES_ORDER) {
            if (imageByType.get(k) != null)
                ret.add(k);
        }
        return ret;
    }

    public String getName() {
        return this.n;
    }

    public void addCn(String common_name) {
        if (this.cn == null)
            this.cn = new ArrayList<String>();
        this.cn.add(common_name);
    }

    public void setFamily(String _family) {
        this.f = _family;
    }

    public void setGenus(String _genus) {
        this.g = _genus;
    }

    public void setName(String _name) {
        this.n = _name;
    }

    /**
     * The empty list returned for a null cn is not stored, so adding to it does not change the
     * species.
     */
    public List<String> getCns(){
        return (this.cn != null ? this.cn : new ArrayList<String>());
    }

    public String getFamily() {
        return this.f;
    }

    /**
     * Fills the genus from the first space-separated word of the name and keeps it, e.g. "Bellis
     * perennis" gives "Bellis". A null name leaves the genus as it is.
     */
    public String getGenus() {
        if ((this.g == null || this.g.isEmpty()) && this.n != null) {
            String parts[] = this.n.split(" ");
            if (parts.length >= 1) {
                this.g = parts[0];
            }
        }
        return this.g;
    }

    public int getNbImages(){
        return this.cpt;
    }

    public List<String> getTags(){
        return this.tags;
    }

    public List<String> getLinks(){
        return this.links;
    }

    public String getImgUrl(){
        return this.img;
    }

    /**
     * Parcelled as eight strings in declaration order; Image(Parcel) must read them in that same
     * order.
     */
    public static class Image implements Parcelable {
        public String locality;
        public String author;
        public String date;
        public String type;
        public String image_url;
        protected String thumb_url;
        public String id;
        public String att;

        public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
            public Image createFromParcel(Parcel in) {
                return new Image(in);
            }

            public Image[] newArray(int size) {
                return new Image[size];
            }
        };

        public Image(){}

        public Image(String _author, String _image_url){
            this.author = _author;
            this.image_url = _image_url;
        }

        public Image(Parcel in){
            this.locality = in.readString();
            this.author = in.readString();
            this.date = in.readString();
            this.type = in.readString();
            this.image_url = in.readString();
            this.thumb_url = in.readString();
            this.id = in.readString();
            this.att = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.locality);
            dest.writeString(this.author);
            dest.writeString(this.date);
            dest.writeString(this.type);
            dest.writeString(this.image_url);
            dest.writeString(this.thumb_url);
            dest.writeString(this.id);
            dest.writeString(this.att);
        }

        /**
         * Falls back to the full image URL when no thumbnail is set, as happens with the
         * two-argument constructor.
         */
        public String getThumbUrl() {
            return (this.thumb_url == null) ? this.image_url : this.thumb_url;
        }
    }
}
