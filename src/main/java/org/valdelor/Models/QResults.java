/*
 * Holds the answer to a query: the matched taxa, status and error strings, a session value and
 * per-referential errors. buildFromJSON fills it with Gson, which maps public fields to JSON keys
 * by name, so renaming a field changes what gets parsed. The outer class and its three nested
 * types are Parcelable, and each Parcel constructor reads fields in the order its writeToParcel
 * writes them. QResult's images use the nested Image type, not the package's Image model.
 */
package org.valdelor.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.List;

/**
 * Results obtained via query
 */
public class QResults implements Parcelable{

    public List<QResult> results;
    public String status;
    public String error;
    public String session;
    public List<ErrorResult> error_results;

    /**
     * createTypedArrayList reads back what writeTypedList wrote, and yields null where a null list
     * was written.
     */
    protected QResults(Parcel in) {
        results = in.createTypedArrayList(QResult.CREATOR);
        status = in.readString();
        error = in.readString();
        session = in.readString();
        error_results = in.createTypedArrayList(ErrorResult.CREATOR);
    }

    /**
     * Gson can build instances through this no-argument constructor; every field stays null until
     * parsing fills it.
     */
    public QResults() {
    }


    /**
     * Gson returns null for a null or empty string and throws JsonSyntaxException on malformed
     * JSON; unknown keys are ignored and missing keys leave fields null.
     */
    public static QResults buildFromJSON(String json) {
        Gson gson = new Gson();
        QResults qResults = gson.fromJson(json, QResults.class);
        return qResults;
    }

    public int size()
    {
        // A response without a results list counts as 0 instead of failing.
        if( this.results == null)
            return 0;
        return this.results.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(results);
        dest.writeString(status);
        dest.writeString(error);
        dest.writeString(session);
        dest.writeTypedList(error_results);
    }

    public static final Creator<QResults> CREATOR = new Creator<QResults>() {
        @Override
        public QResults createFromParcel(Parcel in) {
            return new QResults(in);
        }

        @Override
        public QResults[] newArray(int size) {
            return new QResults[size];
        }
    };

    public static class QResult implements Parcelable {

        public String name;
        public String fam;
        public String gen;
        public String sp;
        public List<String> cn;
        /**
         * This Image resolves to QResults.Image, because the nested class shadows the package's
         * Image.
         */
        public List<Image> images;
        public List<String> tags;
        public List<String> links;
        /**
         * Boxed so that a missing score stays null; writeValue and readValue carry that null
         * through the Parcel.
         */
        public Float score;

        protected QResult(Parcel in) {
            name = in.readString();
            fam = in.readString();
            gen = in.readString();
            sp = in.readString();
            cn = in.createStringArrayList();
            images = in.createTypedArrayList(Image.CREATOR);
            tags = in.createStringArrayList();
            links = in.createStringArrayList();
            score = (Float) in.readValue(Float.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(fam);
            dest.writeString(gen);
            dest.writeString(sp);
            dest.writeStringList(cn);
            dest.writeTypedList(images);
            dest.writeStringList(tags);
            dest.writeStringList(links);
            dest.writeValue(score);
        }

        public static final Creator<QResult> CREATOR = new Creator<QResult>() {
            @Override
            public QResult createFromParcel(Parcel in) {return new QResult(in);}

            @Override
            public QResult[] newArray(int size) {
                return new QResult[size];
            }
        };

    }

    public static class Image implements Parcelable{
        public String id;
        public String author;
        public String tag;
        public String url;
        public String m_url;
        public String s_url;

        /**
         * Reads url, m_url and s_url before tag, the order writeToParcel uses, which differs from
         * the field declaration order.
         */
        protected Image(Parcel in) {
            this.id = in.readString();
            this.author = in.readString();
            this.url = in.readString();
            this.m_url = in.readString();
            this.s_url = in.readString();
            this.tag = in.readString();
        }
        public String get_m_url(){
            // Falls back to url when m_url is null or empty; get_s_url does the same for s_url.
            return this.m_url == null || this.m_url.isEmpty() ? this.url : this.m_url;
        }

        public String get_s_url(){
            return this.s_url == null || this.s_url.isEmpty() ? this.url : this.s_url;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(author);
            dest.writeString(url);
            dest.writeString(m_url);
            dest.writeString(s_url);
            dest.writeString(tag);
        }
        public static final Creator<Image> CREATOR = new Creator<Image>() {
            @Override
            public Image createFromParcel(Parcel in) {
                return new Image(in);
            }

            @Override
            public Image[] newArray(int size) {
                return new Image[size];
            }
        };
    }

    public static class ErrorResult implements Parcelable {
        public String status;
        public String referential_api_id;
        public String referential;
        public String prefered_species;
        public String message;

        /**
         * Reads five strings in the same order writeToParcel writes them.
         */
        protected ErrorResult(Parcel in) {
            status = in.readString();
            referential_api_id = in.readString();
            referential = in.readString();
            prefered_species = in.readString();
            message = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(status);
            dest.writeString(referential_api_id);
            dest.writeString(referential);
            dest.writeString(prefered_species);
            dest.writeString(message);
        }

        public static final Creator<ErrorResult> CREATOR = new Creator<ErrorResult>() {
            @Override
            public ErrorResult createFromParcel(Parcel in) {
                return new ErrorResult(in);
            }

            @Override
            public ErrorResult[] newArray(int size) {
                return new ErrorResult[size];
            }
        };
    }
}
