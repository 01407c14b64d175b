/*
 * User profile holding names, company, address, destination e-mail and signature bytes, plus a
 * selection state stored as an int, passed between components as a Parcelable. The Parcel order is
 * first name, name, company, address, e-mail, signature, selection; the Parcel constructor must
 * read it back in exactly that order. isChoosedUser is not written, so a copy rebuilt from a
 * Parcel always has it false. checkIfEqual decides whether two users are the same by first name,
 * name and e-mail only.
 */
package report.it_tester.com.modeles;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {

    private String firstName = "";
    private String name = "";
    private String companyName = "";
    private String adresse = "";

    private String destinationEmail = "";
    private byte[] signature = null;
    /**
     * Holds USER_IS_SELECTED (1) or USER_IS_NOT_SELECTED (0), but setSelected accepts any int.
     */
    private int isSelected= USER_IS_NOT_SELECTED;
    /**
     * transient keeps it out of Java serialization, and writeToParcel skips it as well.
     */
    private transient boolean isChoosedUser = false;

    public static int USER_IS_SELECTED = 1;
    public static int USER_IS_NOT_SELECTED = 0;

    public User() {
    }

    /**
     * companyName and adresse keep their "" defaults with this constructor.
     */
    public User(String firstName, String name, String destinationEmail,
                byte[] signature) {
        this.firstName = firstName;
        this.name = name;
        this.destinationEmail = destinationEmail;
        this.signature = signature;
        this.isSelected = USER_IS_NOT_SELECTED;
    }

    public User(Parcel in) {
        firstName = in.readString();
        name = in.readString();
        companyName = in.readString();
        adresse = in.readString();
        destinationEmail = in.readString();
        // The signature travels as a Serializable byte array, so a null signature is read back as
        // null.
        signature = (byte[]) in.readSerializable();
        isSelected = in.readInt();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
        dest.writeString(name);
        dest.writeString(companyName);
        dest.writeString(adresse);
        dest.writeString(destinationEmail);
        dest.writeSerializable(signature);
        dest.writeInt(isSelected);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getAdresse() {
        return adresse;
    }

    public void setAdresse(String adresse) {
        this.adresse = adresse;
    }

    public String getDestinationEmail() {
        return destinationEmail;
    }

    public void setDestinationEmail(String destinationEmail) {
        this.destinationEmail = destinationEmail;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    /**
     * This returns the int code, not a boolean; compare it with USER_IS_SELECTED.
     */
    public int isSelected() {
        return isSelected;
    }

    public void setSelected(int selected) {
        isSelected = selected;
    }

    /**
     * The signature is printed with the array's default toString, not its bytes.
     */
    @Override
    public String toString() {
        return "User{" +
                "firstName='" + firstName + '\'' +
                ", name='" + name + '\'' +
                ", companyName='" + companyName + '\'' +
                ", adresse='" + adresse + '\'' +
                ", destinationEmail='" + destinationEmail + '\'' +
                ", signature='" + signature + '\'' +
                ", isSelected='" + isSelected + '\'' +
                '}';
    }

    /**
     * The first name, name and e-mail are compared as texts. "&" evaluates all three checks; a
     * null field of user1 throws.
     */
    public static boolean checkIfEqual(User user1, User user2) {
        boolean nameCondition = user1.getFirstName().equals(user2.getFirstName()) & user1.getName().equals(user2.getName());
        boolean emailCondition = user1.getDestinationEmail().equals(user2.getDestinationEmail());
        return emailCondition & nameCondition;
    }

    public boolean isChoosedUser() {
        return isChoosedUser;
    }

    public void setChoosedUser(boolean choosedUser) {
        isChoosedUser = choosedUser;
    }
}
