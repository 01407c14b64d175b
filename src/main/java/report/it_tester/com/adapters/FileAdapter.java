/*
 * Plain data holder pairing a file with two independent flags. Each setter writes only its own
 * field, and no method changes one flag when the other is set.
 */
package report.it_tester.com.adapters;

import report.it_tester.com.modeles.A0659File;

/**
 * Holds a A0659File with checked and selected flags. The two-argument constructor leaves the
 * checked flag false, Java's default.
 */
public class FileAdapter {
    private A0659File File;
    private boolean IsChecked;
    private boolean isSelected;

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public A0659File getFile() {
        return File;
    }

    public void setFile(A0659File file) {
        File = file;
    }

    public boolean isChecked() {
        return IsChecked;
    }

    public void setChecked(boolean checked) {
        IsChecked = checked;
    }

    public FileAdapter(boolean isChecked, boolean isSelected, A0659File file) {
        IsChecked = isChecked;
        this.isSelected = isSelected;
        File = file;
    }

    /**
     * Use the three-argument constructor when the file should start out checked.
     */
    public FileAdapter(boolean isSelected, A0659File file) {
        this.isSelected = isSelected;
        File = file;
    }


}
