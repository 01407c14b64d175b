/*
 * Describes one listed file: a display name, a checked flag used for selection and an optional
 * java.io.File, and it can be passed between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor must stay in the same order: name, then the file as a Serializable, then
 * checked as a byte. The static helpers work on names alone. They strip or return an extension, or
 * pull fields out of a name made of dash-separated parts like the sample in their comments.
 */
package report.it_tester.com.modeles;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class A0659File implements Parcelable {

    private String name = "";
    private boolean checked = false;
    private File file;

    public A0659File() {
    }

    public A0659File(String name, boolean checked) {
        this.name = name;
        this.checked = checked;
    }

    public A0659File(String name, boolean checked, File file) {
        this.name = name;
        this.checked = checked;
        this.file = file;
    }

    /**
     * The name is taken from file.getName(), so a null file throws here, and the entry starts
     * unchecked.
     */
    public A0659File(File file) {
        this.name = file.getName();
        this.checked = false;

        this.file = file;
    }
    public A0659File(String name) {
        this.checked = false;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggleChecked() {
        this.checked = !this.checked;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * A dot must exist past position 0, but the cut is made at the last dot: "report.v1.pdf" gives
     * "report.v1", while ".hidden" and "noext" come back unchanged.
     */
    public static String getFileNameWithoutExtension(String input) {
        int pos = input.indexOf(".");
        if (pos > 0) {
            input = input.substring(0, input.lastIndexOf("."));
        }
        return input;
    }

    /**
     * Only the part after the last dot is returned: "a.tar.gz" gives "gz", and ".bashrc" or
     * "noext" give "" because index is 0 or -1.
     */
    public static String getFileExtension(String filename) {
        int index = filename.lastIndexOf('.');
        return index > 0 ? filename.substring(index + 1) : "";
    }

    @Override
    public String toString() {
        return "A0659File{" +
                "name='" + name + '\'' +
                ", checked=" + checked +
                ", file=" + (file == null ? null : file.getName()) +
                '}';
    }

    /**
     * This takes the sixth dash field, so the sample's "MX535VVP" is reduced to its "MX535"
     * prefix. A name with fewer than six fields throws ArrayIndexOutOfBoundsException.
     */
    public static String getProductReferenceFromFileName(String filename) {
        // EXEMPLE:20190605-U81536-P2205-AddTvQS-ATV002391-MX535VVP-1-Tablette.pdf
        String ref = filename.split("-")[5];
        if (ref.startsWith("MX535"))
            ref = "MX535";
        if (ref.startsWith("C.A6133"))
            ref = "C.A6133";

        return ref;
    }

    /**
     * This takes the fourth dash field, "AddTvQS" in the sample, and throws if there are fewer
     * than four fields.
     */
    public static String getLabel(String filename) {
        // EXEMPLE:20190605-U81536-P2205-AddTvQS-ATV002391-MX535VVP-1-Tablette.pdf
        return filename.split("-")[3];
    }

    /**
     * Fields are read in the order writeToParcel wrote them; reordering either side would mismatch
     * types.
     */
    public A0659File(Parcel in) {
        name = in.readString();
        file = (File) in.readSerializable();
        checked = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeSerializable(file);
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this CREATOR so that Android can rebuild single instances and arrays
     * from a Parcel.
     */
    public static final Creator<A0659File> CREATOR = new Creator<A0659File>() {
        @Override
        public A0659File createFromParcel(Parcel in) {
            return new A0659File(in);
        }

        @Override
        public A0659File[] newArray(int size) {
            return new A0659File[size];
        }
    };
}
