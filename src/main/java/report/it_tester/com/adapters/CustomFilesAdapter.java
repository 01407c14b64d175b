/*
 * Lists FileAdapter items by file name with a selectable check icon, and drives a select-all
 * checkbox that sits outside the list. Tapping a row's icon flips that item's checked flag, while
 * the select-all box copies its own state onto every item. Both actions then call
 * notifyDataSetChanged so all rows redraw from the items' flags.
 */
package report.it_tester.com.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import report.it_tester.com.R;
import report.it_tester.com.utils.A0659Log;

public class CustomFilesAdapter extends ArrayAdapter<FileAdapter> {
    private static final A0659Log Log = new A0659Log(CustomFilesAdapter.class);
    /**
     * The same list given to the ArrayAdapter constructor, so a position indexes both getItem and
     * this list.
     */
    ArrayList<FileAdapter> filesList;
    LinearLayout SelectAll;
    Context context;

    public CustomFilesAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public CustomFilesAdapter(@NonNull Context context, int resource, @NonNull ArrayList<FileAdapter> list, LinearLayout selectAll) {
        super(context, resource, list);
        filesList = list;
        this.context = context;
        SelectAll = selectAll;
    }

    private void Refresh(ArrayList<FileAdapter> list) {
        filesList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final FileAdapter item = getItem(position);
        if (view == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            view = vi.inflate(R.layout.item_models_excel_row, null);
        }
        TextView Name = view.findViewById(R.id.NameTXt);
        Name.setText(filesList.get(position).getFile().getName());

        final LinearLayout image = view.findViewById(R.id.images_Layout);
        final ImageView selectedImage = image.findViewById(R.id.selected_image);

        // The icon follows the item's flag on every bind, so recycled rows never keep another
        // item's image.
        if (item.isChecked()) {
            image.setVisibility(View.VISIBLE);
            selectedImage.setImageResource(R.mipmap.ic_checkbox_checked);
        } else {
            image.setVisibility(View.GONE);
            selectedImage.setImageResource(R.mipmap.ic_checkbox_unchecked);
        }
        image.setVisibility(View.VISIBLE);
        SelectAll.setVisibility(View.VISIBLE);
        final CheckBox SelectAllCheckBox = SelectAll.findViewById(R.id.select_all_checkbox);

        // The first unchecked item clears select-all; when all items are checked or the list is
        // empty, the box is left as it is.
        for (FileAdapter file : filesList) {
            if (!file.isChecked()) {
                SelectAllCheckBox.setChecked(false);
                break;
            }
        }

        // Set again on every bind with the same effect: the box's new state is written to all
        // items.
        SelectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (FileAdapter file : filesList) {
                    file.setChecked(SelectAllCheckBox.isChecked());
                }
                notifyDataSetChanged();

            }
        });
        selectedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // item is the element bound in this call, captured as final, so the tap toggles
                // the row it was drawn for.
                item.setChecked(!item.isChecked());
                notifyDataSetChanged();

            }
        });


        return view;
    }


}
