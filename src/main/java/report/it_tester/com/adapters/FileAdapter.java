package report.it_tester.com.adapters;

import report.it_tester.com.modeles.ReportFile;

/**
 * Holds a ReportFile with checked and selected flags. The two-argument constructor leaves the
 * checked flag false, Java's default.
 */
public class FileAdapter {
    private ReportFile File;
    private boolean IsChecked;
    private boolean isSelected;

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public ReportFile getFile() {
        return File;
    }

    public void setFile(ReportFile file) {
        File = file;
    }

    public boolean isChecked() {
        return IsChecked;
    }

    public void setChecked(boolean checked) {
        IsChecked = checked;
    }

    public FileAdapter(boolean isChecked, boolean isSelected, ReportFile file) {
        IsChecked = isChecked;
        this.isSelected = isSelected;
        File = file;
    }

    public FileAdapter(boolean isSelected, ReportFile file) {
        this.isSelected = isSelected;
        File = file;
    }


}
