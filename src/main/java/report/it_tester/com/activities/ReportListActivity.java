/*
 * Lists the report files in reportsDirectory as tappable rows, and each row opens
 * ViewReportActivity with its A0659File. The list is rebuilt from storage on every onResume, so
 * files added or removed elsewhere show up on return. When started with the VIEW_REPORT extra, the
 * activity forwards the SELECTED_FILE parcelable straight to the viewer and leaves the list
 * underneath. isClicked lets only one row launch the viewer until the screen resumes.
 */
package report.it_tester.com.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import report.it_tester.com.R;
import report.it_tester.com.modeles.A0659File;
import report.it_tester.com.utils.A0659Log;
import report.it_tester.com.utils.ExternalStorage;

public class ReportListActivity extends GeneralActivity {
    private static final A0659Log Log = new A0659Log(ReportListActivity.class);

    ArrayList<A0659File> filesList;
    boolean isClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty so the size check in getFileListView works even when storage permission is
        // missing.
        filesList = new ArrayList<>();

        setMainLayout(R.layout.activity_scrollable_list);
        setActionbarTitle(getString(R.string.view_report_title), null);
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("VIEW_REPORT", false)) {
            A0659File selectedFile = getIntent().getExtras().getParcelable("SELECTED_FILE");
            Intent intent = new Intent(ReportListActivity.this, ViewReportActivity.class);
            intent.putExtra("SELECTED_FILE", selectedFile);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isClicked = false;
        getFileListView();
    }

    private void getFileListView() {
        LinearLayout fileList = findViewById(R.id.file_list_layout);
        // Clears the rows from the previous onResume; without this every resume would append a
        // duplicate list.
        fileList.removeAllViews();
        TextView emptyDirectoryTxt = findViewById(R.id.emptyDirectoryTxt);
        ScrollView scrollView = findViewById(R.id.scrollView);
        // Without permission, filesList keeps its previous contents. That is an empty list on the
        // first pass, which shows the empty-directory text.
        if (isCheckSelfPermission(ReportListActivity.this)) {
            filesList = ExternalStorage.getListFiles(reportsDirectory, this);
        }
        if (filesList.size() != 0) {
            scrollView.setVisibility(View.VISIBLE);
            fileList.setVisibility(View.VISIBLE);
            emptyDirectoryTxt.setVisibility(View.GONE);
            for (int i = 0; i < filesList.size(); i++) {
                HorizontalScrollView layout = (HorizontalScrollView) getLayoutInflater().inflate(R.layout.item_file_row, null);
                TextView fileName = layout.findViewById(R.id.fileNameTxt);
                fileName.setText(filesList.get(i).getName());

                // Context.getDrawable(int) exists only from Lollipop on, so older versions use the
                // Resources variant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    fileName.setBackground(getDrawable(R.drawable.selector));
                } else {
                    fileName.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector));
                }

                // The anonymous listener can only capture a final copy of the loop index.
                final int finalI = i;
                fileName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Blocks a second tap from starting a second viewer. onResume clears the
                        // flag.
                        if (!isClicked) {
                            Log.e("click : " + filesList.get(finalI).getName());
                            Intent intent = new Intent(ReportListActivity.this, ViewReportActivity.class);
                            intent.putExtra("SELECTED_FILE", filesList.get(finalI));
                            startActivity(intent);
                            isClicked = true;
                        }
                    }
                });

                // Each row fills the width, wraps its height and has a layout weight of 1.
                LinearLayout.LayoutParams linearParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                fileList.addView(layout, linearParams);
            }
        } else {
            scrollView.setVisibility(View.GONE);
            fileList.setVisibility(View.GONE);
            emptyDirectoryTxt.setVisibility(View.VISIBLE);
            emptyDirectoryTxt.setText(getResources().getString(R.string.empty_directory));
            Log.e("EMPTY DIRECTORY ");
        }
    }
}
