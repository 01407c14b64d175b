/*
 * Lists Bluetooth devices in rows whose look follows each device's status: idle rows hide the
 * action icon, connecting rows show a spinner, and connected rows show a rename icon. Renaming
 * takes two taps on that icon. The first swaps the title for a fixed prefix plus an editable
 * suffix. The second runs RenameBTDeviceAsynck, which calls the RenameBTDevice listener off the UI
 * thread and restores the row when it finishes. The device field and the isDeviceRenamed flag are
 * single values for the whole adapter, so the tap after any first tap takes the rename branch,
 * whichever row it comes from.
 */
package report.it_tester.com.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import report.it_tester.com.R;
import report.it_tester.com.modeles.Device;
import report.it_tester.com.utils.A0659Log;
import report.it_tester.com.utils.RenameBTDevice;
import report.it_tester.com.views.LoaderImageView;

public class CustomBTDeviceAdapter extends ArrayAdapter<Device> {
    private static final A0659Log Log = new A0659Log(CustomBTDeviceAdapter.class);

    /**
     * Icon of a connected row that is not being edited; each rename attempt restores it when it
     * ends.
     */
    int renameIcon = R.mipmap.ic_rename;
    /**
     * True from the first tap, when edit mode is shown, until the rename task ends; onPostExecute
     * resets it whether the rename succeeded or not.
     */
    boolean isDeviceRenamed = false;
    Context ctx;
    Device device;
    ImageButton imageBtn;
    ImageView imageView;
    private RenameBTDeviceAsynck mRenameBTDeviceAsynck;
    /**
     * Performs the actual rename and is told about failures; only the constructor taking a
     * RenameBTDevice sets it, together with ctx.
     */
    RenameBTDevice renameListener;

    public CustomBTDeviceAdapter(Context context, int textViewResourceId, List<Device> objects) {
        super(context, textViewResourceId, objects);
    }

    public CustomBTDeviceAdapter(Context context, int tvresid, RenameBTDevice renameListener) {
        super(context, tvresid);
        this.renameListener = renameListener;
        ctx = context;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Recycled rows may still be in edit mode or carry another row's click listener, so each
        // bind hides the prefix layout, shows the title, and clears the listener for idle and
        // connecting rows.
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.itemlistrow, null);
        }
        // Assigned on every bind, so by the time a click or rename task runs it may hold a
        // different row's device; those paths reread it from the tag or capture it.
        device = getItem(position);
        if (device != null) {
            final TextView txtTitle = v.findViewById(R.id.txtTitle);
            final TextView txtPrefixName = v.findViewById(R.id.txtPrefixName);
            LoaderImageView loadingImage = v.findViewById(R.id.loadingImage);
            final EditText edtName = v.findViewById(R.id.edtNameSuffix);
            final ImageView image = v.findViewById(R.id.image);
            final LinearLayout prefixLayout = v.findViewById(R.id.prefixLayout);
            loadingImage.setFocusable(false);
            loadingImage.setFocusableInTouchMode(false);
            image.setFocusable(false);
            image.setFocusableInTouchMode(false);
            prefixLayout.setVisibility(View.GONE);
            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(device.getName());

            // Status 0 is handled as idle, 2 as connected and 1 as connecting, as the log lines
            // show; any other value leaves the indicator and icon as the recycled view had them.
            if (device.getStatus() == 0) {
                Log.e(" Device " + device.getName() + " is idle");
                loadingImage.hideAllDrawable();
                image.setVisibility(View.GONE);
                image.setOnClickListener(null);
            } else if (device.getStatus() == 2) {
                Log.e(" Device " + device.getName() + " is connected");
                loadingImage.setImageDrawable();
                image.setVisibility(View.VISIBLE);
                // The position tag lets the click handler find this row's device after the shared
                // field has moved on.
                image.setTag(position);
                image.setImageResource(renameIcon);

                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row's position is stored in the tag; the shared field may hold another row's device
                        device = getItem((Integer) view.getTag());
                        String mPrefix = device.getName();
                        String mSuffix;

                        // Splits the name into a fixed prefix and an editable suffix. The
                        // hyphenated forms are tested before the bare ones because every
                        // hyphenated name also starts with the bare form; otherwise the hyphen
                        // would land in the suffix, so "...-Lab" would give suffix "-Lab" instead
                        // of "Lab". The bare forms get a hyphen appended to the prefix, and names
                        // matching none of the four become the whole prefix with an empty suffix.
                        if (device.getName().startsWith("MX535-")) {
                            mPrefix = device.getName().substring(0, 6);
                            mSuffix = device.getName().substring(6, device.getName().length()).trim();
                        } else if (device.getName().startsWith("MX535")) {
                            mPrefix = device.getName().substring(0, 5) + "-";
                            mSuffix = device.getName().substring(5, device.getName().length()).trim();

                        } else if (device.getName().startsWith("C.A6133-")) {
                            mPrefix = device.getName().substring(0, 8);
                            mSuffix = device.getName().substring(8, device.getName().length()).trim();
                        } else if (device.getName().startsWith("C.A6133")) {
                            mPrefix = device.getName().substring(0, 7) + "-";
                            mSuffix = device.getName().substring(7, device.getName().length()).trim();

                        } else {
                            mSuffix = "";
                        }

                        // Caps the whole new name at 30 characters: with a 6-character prefix the
                        // suffix may hold 24, and with an 8-character one 22.
                        final int suffixLength = 30 - mPrefix.length();
                        edtName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(suffixLength)});
                        // First tap: edit mode opens with the cursor at the end of the suffix and
                        // the keyboard shown, and the icon switches to ic_connected until the task
                        // restores renameIcon.
                        if (!isDeviceRenamed) {

                            prefixLayout.setVisibility(View.VISIBLE);
                            txtTitle.setVisibility(View.GONE);
                            image.setImageResource(R.mipmap.ic_connected);
                            txtPrefixName.setText(mPrefix);
                            edtName.setText(mSuffix);
                            edtName.setSelection(mSuffix.length());
                            isDeviceRenamed = true;
                            edtName.requestFocus();

                            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(edtName, InputMethodManager.SHOW_IMPLICIT);

                        } else {
                            // Second tap: the title shows the typed suffix at once, and the full
                            // name (prefix plus trimmed suffix) goes to the background task;
                            // onPostExecute overwrites the title with the full name on success.
                            txtTitle.setText(edtName.getText().toString().trim());
                            String newName = mPrefix + edtName.getText().toString().trim();
                            new RenameBTDeviceAsynck(newName, device.getName(), image, txtTitle, prefixLayout).execute(null, null, null);

                        }
                    }
                });
            } else if (device.getStatus() == 1) {
                Log.e(" Device " + device.getName() + " is connecting");
                loadingImage.setSpinnerDrawable();
                image.setVisibility(View.GONE);
                image.setOnClickListener(null);
            }
        }

        return v;
    }

    private class RenameBTDeviceAsynck extends AsyncTask<Void, Void, Boolean> {
        // The device of the tapped row; getView may bind another row to the shared field meanwhile.
        final Device renamedDevice = device;
        String newName;
        String oldName;
        ImageView renameImage;
        TextView deviceName;
        LinearLayout deviceNameLayout;
        private ProgressDialog dialog;

        private RenameBTDeviceAsynck(String newName, String oldName, ImageView renameImage, TextView deviceName, LinearLayout deviceNameLayout) {
            this.newName = newName;
            this.oldName = oldName;
            this.renameImage = renameImage;
            this.deviceName = deviceName;
            this.deviceNameLayout = deviceNameLayout;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The non-cancelable dialog stays over the list while the listener works, and
            // onPostExecute always dismisses it.
            dialog = new ProgressDialog(ctx);
            dialog.setMessage(ctx.getResources().getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {

            try {
                // Runs on a worker thread and touches no views; any exception from the listener
                // counts as failure.
                renameListener.renameDevice(newName);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }


            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Log.e("new name : " + newName + " length : " + newName.length());
            // The row returns to its normal look and the edit flag is cleared before the result is
            // checked, so both outcomes leave the adapter ready for a new rename.
            renameImage.setImageResource(renameIcon);
            deviceNameLayout.setVisibility(View.GONE);
            deviceName.setVisibility(View.VISIBLE);
            isDeviceRenamed = false;
            dialog.dismiss();

            if (result) {
                deviceName.setText(newName);
                Toast.makeText(ctx, ctx.getResources().getString(R.string.rename_succes), Toast.LENGTH_LONG).show();
                // Updating the model keeps the new name when notifyDataSetChanged or scrolling
                // rebinds the row.
                renamedDevice.setName(newName);
                notifyDataSetChanged();

            } else {
                // cancel(true) after the task body has finished only marks the task cancelled;
                // failedRenameDevice then lets the listener handle the failure.
                cancel(true);
                renameListener.failedRenameDevice();

            }
        }
    }


}
