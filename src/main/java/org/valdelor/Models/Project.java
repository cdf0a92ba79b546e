/*
 * Describes one project: its name, server base URL, organ bases keyed by name and geographic
 * circles, and builds the project's request URLs from the base URL, the project id and fixed path
 * segments. The three public constructors set fields directly; the no-argument one uses the static
 * defaults and creates five organ bases. The Parcel constructor must read fields in the same order
 * writeToParcel writes them. setCircles keeps circles sorted by descending radius, and
 * getBiggestMatchedCircle relies on that order. Equality and hashing depend on the name alone.
 */
package org.valdelor.Models;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.valdelor.Config.Config;
import org.valdelor.Managers.ProjectManager;

/**
 * Modelisation of a ValdeLor Project. A project has its own name, description, server base URL, etc.
 */
public class Project implements Parcelable {

    /**
     * The no-argument constructor copies these four values; BASE_URL comes from
     * Config.PROD_WEB_URL.
     */
    private static String NAME = "weurope";
    private static String DESCRIPTION = "";
    private static String BASE_URL = Config.PROD_WEB_URL;
    private static String ID = "weurope";

    // Plant organs
    private static String DB_LEAF = "leaf";
    /**
     * These keys, with DB_LEAF, are used both as map keys and as names of the default bases, and
     * implodeBases also looks each key up as a string resource name; only the habit base is
     * created disabled.
     */
    private static String DB_FLOWER = "flower";
    private static String DB_FRUIT = "fruit";
    private static String DB_BARK = "bark";
    private static String DB_PORT = "habit";

    // API-related stuff
    private static String TAXONS_LIST = "getSpecies";
    /**
     * Path segments joined by the URL builders below; each %24 prefix is a percent-encoded '$'
     * ending in "val=", so the vote value is appended directly after it.
     */
    private static String TAXON_DETAILS = "get_species_details";
    private static String LAST_CONTRIBUTIONS_LIST = "contrib/feed";
    private static String CONTRIBUTION_POST = "post_contribution";
    private static String GET_CONTRIBUTION_VOTE = "vote" ;
    private static String SET_QUALITY_VOTE = "%24q?val=";
    private static String SET_NAME_VOTE = "%24name?val=";
    private static String SET_NAME_VOTE_ATT = "obs";
    private static String SET_ORGAN_VOTE = "%24tag?val=";
    private static String UPLOAD_POST = "mupload";

    /**
     * Only the fields writeToParcel writes are restored. categoriesKeys, partners and categories
     * are left null in the rebuilt object.
     */
    protected Project(Parcel in) {
        name = in.readString();
        description = in.readString();
        baseUrl = in.readString();
        id = in.readString();
        imagesNumber = in.readInt();
        speciesNumber = in.readInt();
        indexKey = in.readString();


        // Each entry is a key string followed by a Base parcelable, as in writeToParcel; the map
        // is rebuilt as a HashMap, so the original key order is not kept.
        int nbbase = in.readInt();
        bases = new HashMap<>();
        for (int i = 0; i < nbbase; i++) {
            String key = in.readString();
            Base b = in.readParcelable(getClass().getClassLoader());
            bases.put(key,b);
        }

        // The count comes first, then each circle's centre and radius, as writeToParcel writes them.
        int nbcircle = in.readInt();
        circles = new ArrayList<>();
        for (int i = 0; i < nbcircle; i++) {
            Location center = in.readParcelable(Location.class.getClassLoader());
            // Java evaluates arguments left to right, so the radius double is read after the
            // centre Location, matching the write order.
            circles.add(new Circle(center.getLatitude(), center.getLongitude(), in.readDouble()));
        }
    }

    /**
     * Default constructor for generic ValdeLor usage, with the default organ bases.
     */
    public Project() {
        // Description is empty and both counts stay 0; the three list fields start empty rather
        // than null, unlike after a Parcel rebuild.
        this.name = NAME;
        this.description = DESCRIPTION;
        this.baseUrl = BASE_URL;
        this.id = ID;
        bases = new HashMap<>();
        bases.put(DB_LEAF, new Base(DB_LEAF, DB_LEAF, true));
        bases.put(DB_FLOWER, new Base(DB_FLOWER, DB_FLOWER, true));
        bases.put(DB_FRUIT, new Base(DB_FRUIT, DB_FRUIT, true));
        bases.put(DB_BARK, new Base(DB_BARK, DB_BARK, true));
        bases.put(DB_PORT, new Base(DB_PORT, DB_PORT, false));
        this.circles = new ArrayList<>();
        this.categoriesKeys = new ArrayList<>();
        partners = new ArrayList<>();
        categories = new ArrayList<>();
    }

    /**
     * Building of a new project instance
     *
     * @param id - the project id, also used as its name
     * @param baseUrl - the base URL of the project
     */
    public Project(String id, String baseUrl) {
        // Description and indexKey stay null and both counts are 0; no bases are added, so
        // getBasesCount returns 0 until setBases is called.
        this.name = id;
        this.baseUrl = baseUrl;
        this.id = id;
        this.bases = new HashMap<String, Base>();
        this.circles = new ArrayList<>();
        categoriesKeys = new ArrayList<>();
        partners = new ArrayList<>();
        categories = new ArrayList<>();

    }

    /**
     * Sets every scalar field; bases and circles start empty and are filled later through setBases
     * and setCircles.
     */
    public Project(String name, String description, String baseUrl, String id, int imagesNumber, int speciesNumber, String indexKey) {
        this.name = name;
        this.description = description;
        this.baseUrl = baseUrl;
        this.id = id;
        this.bases = new HashMap<String, Base>();
        this.circles = new ArrayList<>();
        this.imagesNumber = imagesNumber;
        this.speciesNumber = speciesNumber;
        this.indexKey = indexKey;
        categoriesKeys = new ArrayList<>();
        partners = new ArrayList<>();
        categories = new ArrayList<>();

    }


    //region PROPERTIES
    private String name;
    private String description;
    private String baseUrl;
    private String id;
    private int imagesNumber;
    private int speciesNumber;
    private String indexKey;
    private Map<String, Base> bases;

    private List<Circle> circles;
    private List<String> categoriesKeys;
    private List<ProjectManager.PartnerJSON> partners;
    private List<ProjectManager.CategorieJSON> categories;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getId() {
        return id;
    }

    public int getImagesNumber() {
        return imagesNumber;
    }

    public int getSpeciesNumber() {
        return speciesNumber;
    }

    public String getIndexKey() {
        return indexKey;
    }

    /**
     * Example: baseUrl "B" and id "weurope" give "B/project/weurope"; the identification, taxon
     * list, details, feed and contribution URLs all extend this path.
     */
    public String getProjectUrl(){
        return this.getBaseUrl() + "/project/" + this.getId();
    }

    public String getIdentificationUrl(){
        return this.getProjectUrl() + "/identify";
    }

    // getSpecies
    public String getTaxonsListUrl() {
        return this.getProjectUrl() + "/" + TAXONS_LIST ;
    }

    /**
     * Vote URLs start from the base URL, not the project URL, so obsId "o1" gives "B/vote/o1".
     */
    public String getObservationDetailUrl(String obsId) {
        return this.getBaseUrl() + "/" + GET_CONTRIBUTION_VOTE + "/" + obsId;
    }

    // $q
    public String getPostQualityVoteUrl(String obsId, String imgId, String quality) {
        // Example: obsId "o1", imgId "i2" and quality "3" give "B/vote/o1/i2/%24q?val=3"; quality
        // is appended without encoding.
        return this.getBaseUrl() + "/" + GET_CONTRIBUTION_VOTE + "/" + obsId + "/" + imgId + "/" + this.SET_QUALITY_VOTE + quality;
    }

    // $name
    public String getPostNameVoteUrl(String obsId, String name) throws UnsupportedEncodingException  {
        // URLEncoder uses form encoding, so "Quercus robur" becomes "Quercus+robur" and the URL
        // ends in "/obs/%24name?val=Quercus+robur".
        String encodedName = URLEncoder.encode(name, "utf-8");
        return this.getBaseUrl() + "/" + GET_CONTRIBUTION_VOTE + "/" +  obsId + "/" + this.SET_NAME_VOTE_ATT+ "/" + this.SET_NAME_VOTE + encodedName;
    }

    // $tag
    public String getPostOrganVoteUrl(String obsId, String imgId, String organName) {
        // organName is appended without encoding, unlike the name in getPostNameVoteUrl.
        return this.getBaseUrl() + "/" + GET_CONTRIBUTION_VOTE + "/" + obsId + "/" + imgId + "/" + this.SET_ORGAN_VOTE + organName;
    }

    // get_species_details
    public String getTaxonDetailsUrl(String lang, String taxon) {
        // Uri.encode percent-encodes the taxon, turning a space into %20 rather than '+'; lang is
        // appended unchanged after it.
        return this.getProjectUrl() + "/" + TAXON_DETAILS + "/" + Uri.encode(taxon, "UTF-8") + "/" + lang;
    }

    // contrib/feed
    public String getLastContributionsListUrl(String lang, String start) {
        // Both parts are appended unchanged: lang "fr" and start "20" give
        // ".../contrib/feed/fr/20".
        return this.getProjectUrl() + "/" + LAST_CONTRIBUTIONS_LIST + "/" + lang + "/" + start;
    }

    // post_contribution
    public String getContributionPostUrl() {
        return this.getProjectUrl() + "/" + CONTRIBUTION_POST;
    }

    // mupload (multipart uploading)
    public String getUploadPostUrl() {
        // Built from the base URL, so it does not depend on the project id.
        return this.getBaseUrl() + "/" + UPLOAD_POST;
    }

    // matched bases
    public Map<String, Base> getBases() { return bases;}

    public void setBases(Map<String, Base> newBases) { this.bases = newBases;}

    // matched circles
    public List<Circle> getCircles() {
        return circles;
    }

    public void setCircles(List<Circle> circles) {
        // Copies the given list, then sorts the copy by descending radius, so the loops below meet
        // larger circles first.
        this.circles = new ArrayList<>(circles);
        Collections.sort(this.circles, Collections.reverseOrder(new Comparator<Circle>() {

            @Override
            public int compare(Circle c1, Circle c2) {
                return c1.getRadius().compareTo(c2.getRadius());
            }
        }));
    }

    public List<String> getCategoriesKeys() {
        return categoriesKeys;
    }

    public void setCategoriesKeys(List<String> categoriesKeys) {
        this.categoriesKeys = categoriesKeys;
    }

    public List<ProjectManager.PartnerJSON> getPartners() {
        return partners;
    }

    public void setPartners(List<ProjectManager.PartnerJSON> partners) {
        this.partners = partners;
    }

    public List<ProjectManager.CategorieJSON> getCategories() {
        return categories;
    }

    public void setCategories(List<ProjectManager.CategorieJSON> categories) {
        this.categories = categories;
    }

    /**
     * Returns false when the circle list is empty.
     */
    public boolean isLocationMatched(Location loc) {
        for (Circle c : circles) {
            if (c.isInCircle(loc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first circle containing loc; when the list was set through setCircles, that is
     * the largest matching one. Returns null when none matches.
     */
    public Circle getBiggestMatchedCircle(Location loc) {
        for (Circle c : circles) {
            if (c.isInCircle(loc)) {
                return c;
            }
        }
        return null;
    }

    public int getBasesCount(){
        return bases.size();
    }

    public boolean hasOneUnnamedBase(){
        // True only when there is exactly one base and its name is null or empty; with zero or
        // several bases the result is false.
        if(getBasesCount()==1){
            for (Map.Entry<String, Base> entry : this.bases.entrySet()) {
                if(entry.getValue().getName() == null || entry.getValue().getName().equals("")){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Joins the localized labels of enabled bases with gl. Each map key must also be the name of a
     * string resource in the org.valdelor package. The order follows HashMap iteration, so it is
     * not fixed. Example: enabled leaf and flower with gl ", " give their two labels joined by ",
     * ".
     */
    public String implodeBases(Context ctx,String gl){
        StringBuilder sb = new StringBuilder();
        int size = bases.size();
        if(size > 0){
            int nb  = 0;
            for (Map.Entry<String, Base> entry : this.bases.entrySet()) {
                if (entry.getValue().getIsEnabled()){
                    // The separator goes before every label except the first, so disabled bases
                    // add no extra separators.
                    if(nb!=0){
                        sb.append(gl);
                    }
                    // getIdentifier returns 0 for a key with no matching string resource, and
                    // getText then throws Resources.NotFoundException.
                    String organ = (String) ctx.getResources().getText(
                            ctx.getResources().getIdentifier(entry.getKey(), "string", "org.valdelor"));
                    sb.append(organ);
                    nb++;
                }
            }
        }
        return sb.toString();
    }

    public String getTagIconUrl(String tagname){
        return this.getBaseUrl() + "/tags/" + tagname + ".png";
    }

    @Override
    public String toString() {
        // Each partner or category name is followed by ", ", so partners A and B print as
        // "partners: [A, B, ]".
        String s = "Project [name=" + this.getName()+ "]";
        if(categoriesKeys!=null && !categoriesKeys.isEmpty())
            s += ", cat: "+ categoriesKeys.toString() ;
        else
            s += ", cat list is empty !?";

        if(partners!=null && !partners.isEmpty())
        {
            s+= ", partners: [";
            for (ProjectManager.PartnerJSON p: partners)
            {
                s+= p.name + ", ";
            }
            s += "]";
        }
        else
            s += ", partners list is empty !?";

        if(categories!=null && !categories.isEmpty())
        {
            s+=", categories: [";
            for (ProjectManager.CategorieJSON c: categories)
            {
                s+= c.name + ", ";
            }
            s += "]";
        }
        else
            s += ", categories list is empty !?";

        return s;
    }

    //endregion

    /**
     * Override base class methods
     */
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof Project))
            return false;
        Project object = (Project)o;
        // Only names are compared, so two projects with the same name but different URLs or bases
        // are equal.
        return this.name.equals(object.getName());
    }

    @Override
    public int hashCode() {
        // Equal projects have equal names, so they get equal hash codes.
        return Objects.hashCode(this.name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(baseUrl);
        dest.writeString(id);
        dest.writeInt(imagesNumber);
        dest.writeInt(speciesNumber);
        dest.writeString(indexKey);

        // Bases are written as a count and then key/Base pairs; circles as a count and then centre
        // Location and radius. The Parcel constructor reads them back in exactly this order, so
        // both must change together.
        dest.writeInt(bases.size());
        for (String k : bases.keySet()){
            Base b = bases.get(k);
            dest.writeString(k);
            dest.writeParcelable(b,flags);
        }

        dest.writeInt(circles.size());
        for (Circle c : circles) {
            dest.writeParcelable(c.getCenter(), flags);
            dest.writeDouble(c.getRadius());
        }
    }
    /**
     * Parcel uses this to rebuild a project through the Parcel constructor.
     */
    public static final Creator<Project> CREATOR = new Creator<Project>() {
        @Override
        public Project createFromParcel(Parcel in) {
            return new Project(in);
        }

        @Override
        public Project[] newArray(int size) {
            return new Project[size];
        }
    };
}
