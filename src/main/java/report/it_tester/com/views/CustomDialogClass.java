/*
 * Builds a dialog whose whole window is one inflated custom layout: a title, an icon, three
 * buttons and a container, Layout, whose content the caller swaps in. That content can be a
 * message, a signature pad, a single- or multiple-choice file list, or any view. The one-argument
 * constructor looks up all these child views, and callers fill them through the setters before the
 * dialog is shown, since onCreate installs mContentView as the window content. Results are read
 * back through getSignatureView, isEmptySignature, getSelectedReportModel and getCheckedItems,
 * each reading state that its matching setter creates.
 */
package report.it_tester.com.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import report.it_tester.com.R;
import report.it_tester.com.adapters.CustomCheckBoxAdapter;
import report.it_tester.com.adapters.CustomRadioButtonAdapter;
import report.it_tester.com.modeles.A0659File;

public class CustomDialogClass extends AlertDialog {

    public Context mContext;
    public Activity c;
    public Dialog d;
    public Button yes, cancel, ok;
    public TextView Title;
    public ImageView Icon;
    final AlertDialog.Builder alert;
    public LinearLayout Layout;
    public View mContentView;
    DrawingView signatureView;
    CustomRadioButtonAdapter customRadioButtonAdapter;
    CustomCheckBoxAdapter customCheckBoxAdapter;

    public CustomDialogClass(Context c) {
        super(c);
        this.mContext = c;
        alert = new AlertDialog.Builder(this.mContext);

        // Inflated with no parent, so the tree exists at once and the setters can fill it before
        // onCreate attaches it as the window content.
        mContentView = getLayoutInflater().inflate(R.layout.activity_custom_dialog_class, null);

        Layout = mContentView.findViewById(R.id.menu);
        Title = mContentView.findViewById(R.id.title);
        Icon = mContentView.findViewById(R.id.iconDialog);
        ok = mContentView.findViewById(R.id.btn_ok);
        yes = mContentView.findViewById(R.id.btn_yes);
        // The ok button starts hidden and appears only once setButtonOk runs; yes and cancel keep
        // the visibility the layout gives them until their own setters run.
        ok.setVisibility(View.GONE);
        cancel = mContentView.findViewById(R.id.btn_cancel);
        // Keeps the keyboard closed when the dialog opens, while clearing these two window flags
        // lets editable views placed in Layout take focus and bring up the keyboard when tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Wraps a view the caller has already built: Layout, Title, Icon and the buttons are not
     * looked up here and stay null, so a dialog made this way gets only onCreate's content install
     * and not the setters that use those fields.
     */
    public CustomDialogClass(Context context, View mContentView) {
        super(context);
        this.mContext = context;
        alert = new AlertDialog.Builder(mContext);

        this.mContentView = mContentView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, as the window rejects feature requests once content is
        // set; dropping the platform title bar leaves the layout's Title as the only heading.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new LinearLayout(mContext));
        setContentView(mContentView);
    }


    /**
     * Replaces whatever Layout holds with a single message TextView; weight 1.0 lets it take
     * Layout's spare space.
     */
    public void setMessage(CharSequence msg) {
        TextView message = (TextView) getLayoutInflater().inflate(R.layout.popup_msg, null);
        message.setText(msg);
        Layout.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,1.0f);
        Layout.addView(message, params);
    }

    /**
     * Unlike the other content setters, this appends to Layout without clearing it, so the message
     * and the pad go after any view already there. The pad sits in a bordered wrapper sized from
     * dimension resources, centered, 15 px below the message, and the new DrawingView is kept in
     * signatureView for later reads.
     */
    public void setSignatureView(Context context, CharSequence msg) {
        TextView message = (TextView) getLayoutInflater().inflate(R.layout.popup_msg, null);
        message.setText(msg);

        LinearLayout viewParent = new LinearLayout(context);
        signatureView = (DrawingView) getLayoutInflater().inflate(R.layout.signature_view, null);
        viewParent.addView(signatureView);
        int width = (int) context.getResources().getDimension(R.dimen.layout_signature_width);
        int height = (int) context.getResources().getDimension(R.dimen.layout_signature_height);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(width, height);
        params2.gravity = Gravity.CENTER_HORIZONTAL;
        params2.setMargins(0, 15, 0, 0);
        // Context.getDrawable needs API 21, so older releases use the deprecated resource lookup
        // and setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewParent.setBackground(context.getDrawable(R.drawable.rect_view));
        } else {
            viewParent.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rect_view));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,1.0f);

        Layout.addView(message,params);

        Layout.addView(viewParent, params2);
    }

    /**
     * Returns null until setSignatureView has run.
     */
    public DrawingView getSignatureView() {
        if (signatureView != null)
            return signatureView;
        else
            return null;
    }

    /**
     * Requires setSignatureView to have run first; the result is true until a stroke moves past
     * DrawingView's touch tolerance, and true again after the pad is resized.
     */
    public boolean isEmptySignature() {
        return signatureView.isEmtyView();
    }

    /**
     * Clears Layout and shows msg above a single-choice list of items, backed by a radio-button
     * adapter that getSelectedReportModel later reads.
     */
    public void setSingleChoice(ArrayList<A0659File> items, CharSequence msg, Context context) {
        TextView message = (TextView) getLayoutInflater().inflate(R.layout.popup_msg, null);
        message.setText(msg);

        ListView listView = (ListView) getLayoutInflater().inflate(R.layout.list, null);
        customRadioButtonAdapter = new CustomRadioButtonAdapter(context, items);
        listView.setAdapter(customRadioButtonAdapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        Layout.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,1.0f);
        Layout.addView(message, params);
        // Fewer than three items let the list fill the space, while three or more cap it at 350 px
        // so it scrolls: 2 items fill, 8 items get a 350 px scrolling list.
        if (items.size() < 3)
            Layout.addView(listView, new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        else
            Layout.addView(listView, new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 350));

    }

    /**
     * Valid only after setSingleChoice has created the adapter this reads; which file counts as
     * selected is decided by the adapter.
     */
    public A0659File getSelectedReportModel() {
        return this.customRadioButtonAdapter.getSelectedFile();
    }

    /**
     * Same layout as setSingleChoice, but the list uses a check-box adapter and no choice mode,
     * and getCheckedItems reads the checked files from that adapter.
     */
    public void setMultipleChoice(ArrayList<A0659File> items, CharSequence msg, Context context) {
        TextView message = (TextView) getLayoutInflater().inflate(R.layout.popup_msg, null);
        message.setText(msg);

        ListView listView = (ListView) getLayoutInflater().inflate(R.layout.list, null);
        customCheckBoxAdapter = new CustomCheckBoxAdapter(context, items);
        listView.setAdapter(customCheckBoxAdapter);
        Layout.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,1.0f);
        Layout.addView(message, params);
        if (items.size() < 3)
            Layout.addView(listView, new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        else
            Layout.addView(listView, new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 350));

    }

    /**
     * Valid only after setMultipleChoice has created the check-box adapter.
     */
    public ArrayList<A0659File> getCheckedItems() {
        return this.customCheckBoxAdapter.getCheckedFile();
    }

    /**
     * Full width and wrap-content height, replacing any earlier content.
     */
    public void setView(View v) {
        Layout.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT,1.0f);
        Layout.addView(v, params);
    }
    /**
     * Same as setView(View), but with a fixed 300 px height while the 1.0 weight still applies.
     */
    public void setViews(View v) {
        Layout.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 300,1.0f);
        Layout.addView(v, params);
    }


    /**
     * Inflates the layout resource id with no parent and shows it as Layout's only child.
     */
    public void setView(int id) {
        Layout.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT,1.0f);
        Layout.addView(getLayoutInflater().inflate(id, null), params);
    }



    public void hideTitle() {
        Title.setVisibility(View.GONE);
    }

    /**
     * Writes to the layout's Title view, not the platform title bar removed in onCreate, and
     * recolors it with the background color resource on each call.
     */
    @Override
    public void setTitle(int id) {
        Title.setTextColor(mContext.getResources().getColor(R.color.background));
        Title.setText(mContext.getResources().getString(id));}

    @Override
    public void setTitle(CharSequence title) {
        Title.setTextColor(mContext.getResources().getColor(R.color.background));
        Title.setText(title);
    }

    @Override
    public void setIcon(int id) {
        Icon.setImageResource(id);
    }

    /**
     * Each button setter makes its button visible, sets its label and replaces its click listener;
     * none of them dismisses the dialog, so dismissing is left to the listener.
     */
    public void setButtonOk(String nom, View.OnClickListener listener) {
        ok.setVisibility(View.VISIBLE);
        ok.setText(nom);
        ok.setOnClickListener(listener);
    }

    public void setButtonYes(String nom, View.OnClickListener listener) {
        yes.setVisibility(View.VISIBLE);
        yes.setText(nom);
        yes.setOnClickListener(listener);
    }

    public void setButtonCancel(String nom, View.OnClickListener listener) {
        cancel.setVisibility(View.VISIBLE);
        cancel.setText(nom);
        cancel.setOnClickListener(listener);
    }

}
