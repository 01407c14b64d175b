/*
 * Lists User rows with a name, an email and two action icons. Two flags on each user drive a row:
 * isSelected against User.USER_IS_SELECTED sets the checkbox icon, and the chosen-user flag, set
 * by tapping the row, reveals the icon bar. Tapping the select icon marks that user and clears
 * every other user. It then either stores the user in GenerateReportActivity.newSelectedUser and
 * finishes the activity, or passes it to GeneralActivity.setTmpUser, depending on onlySelectUser.
 * Each flag change calls notifyDataSetChanged, so rows rebind.
 */
package report.it_tester.com.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import report.it_tester.com.R;
import report.it_tester.com.activities.EditUserActivity;
import report.it_tester.com.activities.GeneralActivity;
import report.it_tester.com.activities.GenerateReportActivity;
import report.it_tester.com.modeles.User;
import report.it_tester.com.utils.A0659Log;

public class CustomUserAdapter extends ArrayAdapter<User> {
    private static final A0659Log Log = new A0659Log(CustomUserAdapter.class);

    ArrayList<User> usersList;
    ArrayList<String> userMails;
    Context context;
    /**
     * When true, the edit icon is hidden, and selecting a user closes the hosting activity.
     */
    boolean onlySelectUser;

    public CustomUserAdapter(Context context, int resource) {
        super(context, resource);
    }

    public CustomUserAdapter(Context context, int resource, ArrayList<User> users, ArrayList<String> emails, boolean selectUser) {
        super(context, resource, users);
        usersList = users;
        userMails = emails;
        this.context = context;
        onlySelectUser = selectUser;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_user_row, null);
        }

        final User user = getItem(position);
        // A null item is returned as inflated or recycled, with nothing bound.
        if (user != null) {
            TextView textViewName = convertView.findViewById(R.id.userNameTxt);
            TextView textViewEmail = convertView.findViewById(R.id.userEmailTxt);
            ImageView editImg = convertView.findViewById(R.id.editImg);
            ImageView selectImg = convertView.findViewById(R.id.selectImg);
            LinearLayout imagesLayout = convertView.findViewById(R.id.imagesLayout);
            // The bar starts hidden and the checks below decide. A selected user shows it, a
            // chosen but unselected user shows it, and a user with neither flag hides it.
            imagesLayout.setVisibility(View.GONE);

            textViewName.setText(user.getFirstName() + " " + user.getName());
            textViewEmail.setText(user.getDestinationEmail());
            if (user.isSelected() == User.USER_IS_SELECTED) {
                imagesLayout.setVisibility(View.VISIBLE);
                selectImg.setImageResource(R.mipmap.ic_checkbox_checked);
            } else {
                imagesLayout.setVisibility(View.GONE);
                selectImg.setImageResource(R.mipmap.ic_checkbox_unchecked);
            }
            // The edit icon is never made visible again here. This stays consistent only because
            // the flag is fixed per adapter, so every row is hidden alike.
            if (onlySelectUser)
                editImg.setVisibility(View.GONE);
            if (user.isChoosedUser()) {
                imagesLayout.setVisibility(View.VISIBLE);
            } else if (!user.isChoosedUser() && user.isSelected() != User.USER_IS_SELECTED) {
                imagesLayout.setVisibility(View.GONE);
            }

            selectImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    user.setSelected(User.USER_IS_SELECTED);
                    Toast.makeText(context, user.getFirstName() + " " + context.getResources().getString(R.string.user_is_selected), Toast.LENGTH_LONG).show();
                    // This runs after the new user is marked, so only that user stays selected.
                    deselectUsers(user);
                    notifyDataSetChanged();
                    if (onlySelectUser) {
                        // In this mode the context must be an Activity, or the cast throws
                        // ClassCastException.
                        GenerateReportActivity.newSelectedUser = user;
                        ((Activity) context).finish();
                    } else {
                        GeneralActivity.setTmpUser(user);
                    }
                }
            });

            editImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentEditUser = new Intent(context, EditUserActivity.class);
                    // The user goes as an intent extra under the key SELECTED_USER.
                    intentEditUser.putExtra("SELECTED_USER", user);
                    context.startActivity(intentEditUser);
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeUserSelected(user);
                }
            });
        }


        return convertView;
    }

    /**
     * Compares by reference, so only the exact instance from the list stays selected, even if
     * other users hold equal data.
     */
    private void deselectUsers(User selectedUser) {
        for (User user : usersList) {
            if (selectedUser != user)
                user.setSelected(User.USER_IS_NOT_SELECTED);
        }

    }

    /**
     * Afterwards exactly one user in the list is chosen, or none if the given user is not the same
     * instance as any list entry.
     */
    private void changeUserSelected(User selectedUser) {
        for (User user : usersList) {
            if (selectedUser == user) {
                user.setChoosedUser(true);
            } else {
                user.setChoosedUser(false);
            }
        }
        notifyDataSetChanged();
    }
}
