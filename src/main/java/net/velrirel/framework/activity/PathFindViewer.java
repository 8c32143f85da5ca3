/*
 * Lets the user browse external storage folder by folder and pick one file, which is returned as a
 * file Uri in the result intent. Once read-storage permission is granted, PathFinder lists a
 * folder into recordAdapter: folders are inserted at the front in listing order, and files are
 * appended if they pass the optional extension filter. Each row is tagged with an Attachment that
 * holds its path, parent, depth and row type. Tapping a folder lists it, tapping the parent row
 * goes up one level, and tapping a file finishes with the result.
 */
package net.velrirel.framework.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.file.CellTemplate;
import app.file.ItemAdapter;
import app.util.DateUtil;
import app.util.StringUtils;
import app.mail.activesync.attachment.Attachment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.PermissionUtils;
import net.velrirel.framework.items.FileItem;
import net.velrirel.framework.items.FolderItem;
import net.velrirel.framework.items.TextItem;
import net.velrirel.framework.media.DocumentUrlBuilder;
import net.velrirel.story.recorder.R;
import net.velrirel.framework.withnote.StringResources;
import net.velrirel.framework.withnote.WithNoteResourceIds;

public class PathFindViewer extends AppCompatActivity {

    private TextItem   selectItem;
    private View       selectView;

    private String pathCurrent;

    /**
     * Upper-cased "Extention" extra; when it is unset, every file is listed.
     */
    private String    extention;

    private ItemAdapter recordAdapter;
    private List<CellTemplate> arItem;

    /**
     * Next insertion index for folders, so that folders stay above files in their listing order.
     * It is reset to 0 before each new listing.
     */
    private int directoryCount = 0;

    final private int MENU_REFRESH_ITEM = Menu.FIRST;

    /**
     * Without permission the request is sent and the method returns; the listing then starts from
     * onRequestPermissionsResult with request code 2.
     */
    private void CheckStorageAccess() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 2 is handled in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    2);
            return;
        }

        CurrentPathFinder(Environment.getExternalStorageDirectory().toString(), 0);
    }

    /**
     * The listing is posted to run after 100 ms on the UI thread's handler, so it runs on the UI
     * thread after the current event.
     */
    private void CurrentPathFinder(final String path, final int level) {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                PathFinder(path, level);
            }
        }, 100);
    }

    /**
     * Sizes below 1 MiB are shown in KB and larger ones in MB, e.g. 1536 gives "1.5 KB" and
     * 3145728 gives "3.0 MB".
     */
    private String FormatSize(long size) {
        Float fSize;

        fSize = new Float(size);

        if (size < (1024 * 1024))
            return String.format("%.1f KB", fSize / 1024);

        return String.format("%.1f MB", fSize / (1024 * 1024));
    }

    /**
     * level is the depth below the starting folder. A parent row (bParent) describes the current
     * folder itself with type 1. Folders bypass the extension filter.
     */
    private void GetDocumentRecord(File file, int level, boolean bParent) {
        Attachment item;

        item = new Attachment();
        // Attachment fields are reused here: inline marks a folder, contentId holds the shown
        // name, and method holds the depth.
        item.inline = file.isDirectory();
        item.contentId = bParent ? getString(StringResources.PARENT_FOLDER_TITLE) : file.getName();
        item.size = file.length();
        item.date = new Date(file.lastModified());
        item.fileName = file.getPath();

        file.isHidden();

        item.m_key.parentId = file.getParent();
        item.m_key.serverId = file.getAbsolutePath();
        item.m_key.type = bParent ? 1 : 0;
        item.method = level;

        if (item.inline) {
            // Folders skip the extension filter and go in before any files.
            recordAdapter.insert(createFolderItem(item), directoryCount++);
        }
        else
        if (StringUtils.isEmpty(extention) || StringUtils.isEqualOrBothEmpty(DocumentUrlBuilder.getFileExtention(file.getName()), extention)) {
            recordAdapter.add(createFileItem(item));
        }
    }

    /**
     * Adds rows without clearing the adapter, so the caller must clear it first.
     */
    private void PathFinder(String targetPath, int level) {

        pathCurrent = targetPath;
        getSupportActionBar().setTitle(pathCurrent);
        File f = new File(targetPath);

        // Below the root, a parent row comes first. Children get level + 1.
        if (level > 0) {
            GetDocumentRecord(f, level, true);
        }

        File[] file = f.listFiles();

        // listFiles() returns null for folders that cannot be read
        if (file != null) {
            for (File selectFile : file) {
                GetDocumentRecord(selectFile, level + 1, false);
            }
        }

        recordAdapter.notifyDataSetChanged();
    }

    private TextItem createFileItem(Attachment attach) {
        String dateString = DateUtil.formatDate(attach.date, "yy/MM/dd HH:mm");
        String fileSize = FormatSize(attach.size);

        FileItem item = new FileItem(attach.contentId, dateString, fileSize, R.drawable.default_file);
        item.setTag(attach);
        return item;
    }

    private TextItem createFolderItem(Attachment attach) {
        // Normal folders (type 0) get the folder icon, and the parent row gets the parent icon.
        FolderItem item = new FolderItem(attach.contentId, (attach.m_key.type == 0) ? R.drawable.default_folder : R.drawable.parent_folder);
        item.setTag(attach);
        return item;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
            if (!CommonVariables.IsApplicationLoaded) {
                finish();
                return;
            }

        setContentView(R.layout.with_workgroup_listviewer);

        arItem = new ArrayList<CellTemplate>();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String stringExtra = getIntent().getStringExtra("Extention");

        // The filter is upper-cased once here, before any folder is listed.
        if (!StringUtils.isEmpty(stringExtra))
            extention = stringExtra.toUpperCase();

        recordAdapter = new ItemAdapter(this, arItem);
        ListView listView = (ListView) findViewById(WithNoteResourceIds.list);
        listView.setAdapter(recordAdapter);
        listView.setCacheColorHint(0);
        listView.setOnItemClickListener(mOnClickListener);

        CheckStorageAccess();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * For folders the rows are cleared and directoryCount is reset before relisting. A folder row
     * lists itself at its own depth, and the parent row lists the parent at depth minus one. From
     * the root at 0, tapping "A" lists A at 1 with a parent row; tapping that row lists the root
     * at 0, which has no parent row.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        selectItem = (TextItem)l.getAdapter().getItem(position);
        selectView = v;

        Attachment entry = (Attachment)selectItem.getTag();
        if (entry.inline) {
            directoryCount = 0;
            recordAdapter.clear();
            recordAdapter.notifyDataSetChanged();

            if (entry.m_key.type == 0)
                CurrentPathFinder(entry.m_key.serverId, entry.method);
            else
                CurrentPathFinder(entry.m_key.parentId, entry.method - 1);
        }
        else {
            // Choosing a file ends the activity with its file Uri as the result data.
            File file = new File(entry.m_key.serverId);
            Intent intent = new Intent();
            intent.setData(Uri.fromFile(file));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            onListItemClick((ListView)adapterView, view, position, id);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    CurrentPathFinder(Environment.getExternalStorageDirectory().toString(), 0);

                } else {
                    PermissionUtils.shouldShowRequestPermissionRationale(this);
                }
                return;
            }

        }
    }

}
