/*
 * Shows a list of A0659File items as radio-button rows and keeps track of the chosen one. getView
 * inflates a row only when no recycled view is given, and attaches the listeners then. On every
 * call it re-sets each view's tag, text and checked state, so a reused row shows its new file. The
 * listeners write the file's checked flag, set selectedFile and call unCheckItems, then
 * notifyDataSetChanged, so all visible rows re-read their flags.
 */
package report.it_tester.com.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import report.it_tester.com.R;
import report.it_tester.com.modeles.A0659File;
import report.it_tester.com.utils.A0659Log;

/**
 * Shows one radio button per A0659File and keeps one choice: checking a row clears the flag on
 * every file with another name and records it in selectedFile.
 */
public class CustomRadioButtonAdapter extends ArrayAdapter<A0659File> {

    private static final A0659Log Log = new A0659Log(CustomRadioButtonAdapter.class);
    private LayoutInflater inflater;
    private ArrayList<A0659File> fileList = null;
    private Context mContext;

    A0659File selectedFile;
    int selectedPosition = 0;

    public CustomRadioButtonAdapter(Context context, int resource) {
        super(context, resource);
    }

    public CustomRadioButtonAdapter(Context context, ArrayList<A0659File> objects) {
        super(context, R.layout.popup_msg_radiobutton, objects);
        inflater = LayoutInflater.from(context);
        this.mContext = context;
        // The list must hold at least one file, because get(0) throws on an empty list; until the
        // user picks a row, getSelectedFile returns this first item.
        selectedFile = objects.get(0);
        // unCheckItems walks this list, and it holds the same file objects getItem returns, so
        // clearing flags here shows on the next redraw.
        fileList = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        RadioButton radioButton = null;
        TextView textView = null;
        FileViewHolder fileViewHolder;

        final A0659File reportFile = getItem(position);

        // Listeners are attached only to newly inflated rows. They read the file from the view tag
        // instead of capturing reportFile, because a recycled row later shows a different
        // position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.popup_msg_radiobutton, null);

            radioButton = convertView.findViewById(R.id.radioButton);
            textView = convertView.findViewById(R.id.radioButonTxt);

            fileViewHolder = new FileViewHolder(radioButton, textView);

            convertView.setTag(fileViewHolder);
            // This is a final copy so the anonymous listeners below can use the button.
            final RadioButton rowRadioButton = radioButton;
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The tag is always set before the row is returned, so it holds the file this
                    // row currently shows.
                    A0659File tappedFile = (A0659File) compoundButton.getTag();
                    if (isChecked) {
                        tappedFile.setChecked(true);
                        rowRadioButton.setChecked(true);
                        selectedFile = tappedFile;
                        unCheckItems(fileList, tappedFile);
                    }
                    // This redraw runs on both check and uncheck events, so each row's button goes
                    // back to its file's flag.
                    notifyDataSetChanged();
                }
            });
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    A0659File tappedFile = (A0659File) v.getTag();
                    // Tapping the label of a file that is already checked changes no flags, but
                    // the list is still redrawn.
                    if (!tappedFile.isChecked()) {
                        rowRadioButton.setChecked(true);
                        tappedFile.setChecked(true);
                        selectedFile = tappedFile;
                        unCheckItems(fileList, tappedFile);
                    }
                    notifyDataSetChanged();
                }
            });
        } else {
            fileViewHolder = (FileViewHolder) convertView.getTag();
            radioButton = fileViewHolder.getRadioButton();
            textView = fileViewHolder.getTextView();
        }
        // The tags are set before setChecked below, so any checked-change listener call it fires
        // reads the current file and not the row's previous one.
        radioButton.setTag(reportFile);
        textView.setTag(reportFile);
        textView.setText(reportFile.getName());
        radioButton.setChecked(reportFile.isChecked());

        Log.e("file : " + selectedFile.toString());
        return convertView;

    }

    /**
     * Caches the row's views in the row tag, so recycled rows skip findViewById. getView only uses
     * the radio button and the text view.
     */
    private class FileViewHolder {
        private RadioButton radioButton;
        private TextView textView;
        private RadioGroup radioGroup;

        public FileViewHolder() {
        }

        public FileViewHolder(RadioButton radioButton, TextView textView) {
            this.radioButton = radioButton;
            this.textView = textView;
        }

        public RadioGroup getRadioGroup() {
            return radioGroup;
        }

        public void setRadioGroup(RadioGroup radioGroup) {
            this.radioGroup = radioGroup;
        }

        public RadioButton getRadioButton() {
            return radioButton;
        }

        public void setRadioButton(RadioButton radioButton) {
            this.radioButton = radioButton;
        }

        public TextView getTextView() {
            return textView;
        }

        public void setTextView(TextView textView) {
            this.textView = textView;
        }

        public void setRadioGroup(RadioGroup radioGroup, RadioButton radioButton) {
            this.radioGroup = radioGroup;
            this.radioButton = radioButton;
        }
    }

    public A0659File getSelectedFile() {
        return selectedFile;
    }


    // Unchecks every file whose name differs from the selected one
    public void unCheckItems(ArrayList<A0659File> files, A0659File selectedFile) {
        // The match is by the wrapped file's name, not by object, so same-named files all keep
        // their flag. For example, with a.txt, b.txt and a.txt where the first is picked, only
        // b.txt is cleared. The picked file's own flag is not set here.
        for (A0659File listFile : files) {
            if (!listFile.getFile().getName().equals(selectedFile.getFile().getName())) {
                listFile.setChecked(false);
            }
        }
    }

}
