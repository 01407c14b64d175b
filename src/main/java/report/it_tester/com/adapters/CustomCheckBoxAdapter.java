/*
 * Shows files as rows with a checkbox and keeps checkedFiles in step with each file's own checked
 * flag. The constructor seeds the list from the files already checked. After that, every checkbox
 * change, whether from the box itself or from a tap on the row, goes through one listener that
 * adds or removes the file and copies the state onto it. Callers read the current selection
 * through getCheckedFile.
 */
package report.it_tester.com.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import report.it_tester.com.R;
import report.it_tester.com.modeles.A0659File;
import report.it_tester.com.utils.A0659Log;

public class CustomCheckBoxAdapter extends ArrayAdapter<A0659File> {

    private static final A0659Log Log = new A0659Log(CustomCheckBoxAdapter.class);
    private ArrayList<A0659File> checkedFiles;
    private LayoutInflater inflater;

    public CustomCheckBoxAdapter(Context ctx, List<A0659File> files) {
        super(ctx, R.layout.popup_msg_checkbox, files);
        inflater = LayoutInflater.from(ctx);

        checkedFiles = new ArrayList<>();

        for (A0659File file : files) {
            if (file.isChecked()) {
                checkedFiles.add(file);
            }
        }
    }

    public CustomCheckBoxAdapter(Context context, int i) {
        super(context, i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final View finalConvertView;
        TextView txtFileName;
        CheckBox checkBox;

        final A0659File file = getItem(i);

        // Listeners are attached once per new view; recycled views reach the same listeners
        // through the FileViewHolder tag.
        if (view == null) {
            view = inflater.inflate(R.layout.popup_msg_checkbox, null);

            // Find the child views.
            txtFileName = view.findViewById(R.id.txtFileName);
            checkBox = view.findViewById(R.id.checkbox);


            final CheckBox finalCheckBox = checkBox;
            view.setTag(new FileViewHolder(txtFileName, checkBox));
            finalConvertView = view;
            // Hook up click listeners.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Toggling the checkbox rather than the file routes the row tap through the
                    // same change listener.
                    FileViewHolder viewHolder = (FileViewHolder) finalConvertView.getTag();
                    if (viewHolder.getCheckBox().isChecked()) {
                        viewHolder.getCheckBox().setChecked(false);
                    } else {
                        viewHolder.getCheckBox().setChecked(true);
                    }
                }
            });

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    // The file comes from the checkbox tag, which getView updates on every bind,
                    // so a recycled row changes the file it currently shows, not the one it was
                    // created for.
                    A0659File file = (A0659File) finalCheckBox.getTag();

                    // Guards on the file's own flag make no-op changes, such as the setChecked in
                    // getView, leave the list alone.
                    if (isChecked && !file.isChecked()) {
                        addFileToListIfNotExist(file);

                    } else if (!isChecked && file.isChecked()) {
                        checkedFiles.remove(file);

                    }
                    file.setChecked(isChecked);

                }
            });

        } else {
            FileViewHolder viewHolder = (FileViewHolder) view.getTag();
            checkBox = viewHolder.getCheckBox();
            txtFileName = viewHolder.getTextView();

        }


        // The tag must be set before setChecked, because setChecked fires the change listener when
        // the state flips; that listener would otherwise read the previously bound file and copy
        // this state onto it.
        checkBox.setTag(file);
        checkBox.setChecked(file.isChecked());
        txtFileName.setText(file.getName());


        return view;
    }

    /**
     * Returns the live list rather than a copy, so later checkbox changes show up in it.
     */
    public ArrayList<A0659File> getCheckedFile() {
        return checkedFiles;
    }

    private void addFileToListIfNotExist(A0659File file) {
        // contains uses equals, so a file already present is not added twice.
        if (!checkedFiles.contains(file)) {
            checkedFiles.add(file);
        }
    }

    private class FileViewHolder {
        private CheckBox checkBox;
        private TextView textView;

        public FileViewHolder() {
        }

        public FileViewHolder(TextView textView, CheckBox checkBox) {
            this.checkBox = checkBox;
            this.textView = textView;
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public void setCheckBox(CheckBox checkBox) {
            this.checkBox = checkBox;
        }

        public TextView getTextView() {
            return textView;
        }

        public void setTextView(TextView textView) {
            this.textView = textView;
        }
    }


}
