/*
 * Shows a list dialog for walking through folders and picking a file, or a folder when
 * directoryMode is true. The constructor lists the starting folder into dirs, falling back to the
 * external storage root when that folder does not exist. createDialog turns dirs into the dialog's
 * items. Tapping a folder relists it and opens a fresh dialog through show, so currDir and dirs
 * are shared state that is always refreshed before the next dialog is built. Tapping a file, or
 * the select button in directory mode, notifies the listeners kept in the ItemList fields.
 */
package net.ixralix.mobkiosk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FileChooserDialog {
    private final String TAG = FileChooserDialog.class.getName();
    /**
     * Listeners are called through ItemList.forEach with a visitor, once for each selection.
     */
    private ItemList<FileSelectedListener> fileListeners = new ItemList<>();
    private ItemList<DirectorySelectedListener> directoryListeners = new ItemList<>();

    private final Activity activity;
    /**
     * Kept lower-cased; null lets every readable entry through.
     */
    private String filter;
    /**
     * Defaults to false, which lists files and folders and adds no select button.
     */
    private boolean directoryMode;
    /**
     * The folder on screen, and the base that resolve and the dialog title use.
     */
    private File currDir;
    /**
     * Entry names of currDir, with ".." first when a parent exists; each index matches the dialog
     * item position passed to onClick.
     */
    private String[] dirs;

    public interface FileSelectedListener {
        void onFileSelected(File file);
    }

    public interface DirectorySelectedListener {
        void onDirectorySelected(File directory);
    }

    public FileChooserDialog(Activity activity, File initialDirectory, String filter) {
        this.activity = activity;
        setFilter(filter);
        // A missing start folder would list nothing, so the external storage root is used instead.
        if (!initialDirectory.exists()) {
            initialDirectory = Environment.getExternalStorageDirectory();
        }
        listDirectory(initialDirectory);
    }

    /**
     * Maps a tapped entry to a File: ".." goes up to the parent, any other name is a child of
     * currDir, e.g. currDir /sdcard plus "Download" gives /sdcard/Download.
     */
    private File resolve(String dir) {
        if (dir.equals("..")) {
            return currDir.getParentFile();
        } else {
            return new File(currDir, dir);
        }
    }

    private void notifyDirectorySelected(final File dir) {
        directoryListeners.forEach(new ItemList.ItemVisitor<DirectorySelectedListener>() {
            @Override
            public void visit(DirectorySelectedListener listener) {
                listener.onDirectorySelected(dir);
            }
        });
    }

    private void notifyFileSelected(final File file) {
        fileListeners.forEach(new ItemList.ItemVisitor<FileSelectedListener>() {
            @Override
            public void visit(FileSelectedListener listener) {
                listener.onFileSelected(file);
            }
        });
    }

    private void setFilter(String filter) {
        // Lower-casing here and on each name makes matching ignore case, so ".CSV" matches
        // "report.csv".
        this.filter = filter != null ? filter.toLowerCase() : filter;
    }

    private void listDirectory(File dir) {
        // Set before listing, so the title and resolve use this folder even when it no longer
        // exists and dirs ends up empty.
        currDir = dir;
        List<String> dirList = new ArrayList<>();
        if (dir.exists()) {
            // A root folder has no parent, so it gets no ".." entry.
            if (dir.getParentFile() != null) {
                dirList.add("..");
            }
            String[] list = dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    File sel = new File(dir, name);
                    if (!sel.canRead()) return false;

                    if (directoryMode) {
                        return sel.isDirectory();
                    } else {
                        // In file mode a name passes if it ends with the filter or is a folder, so
                        // folders stay reachable; with filter ".csv", "a.CSV" and any folder pass
                        // while "b.txt" is hidden.
                        boolean endsWith = (filter != null ? name.toLowerCase().endsWith(filter) : true);

                        return endsWith || sel.isDirectory();
                    }
                }
            });
            // File.list returns null on an I/O error, which leaves only the ".." entry.
            if (list != null)
                for (String item : list) {
                    dirList.add(item);
                }
        }
        dirs = dirList.toArray(new String[0]);
    }

    public Dialog createDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(currDir.getPath());
        if (directoryMode) {
            dialogBuilder.setPositiveButton("Select directory", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG,currDir.getPath());
                    notifyDirectorySelected(currDir);
                }
            });
        }
        dialogBuilder.setItems(dirs, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped position, used as an index into dirs.
                String dirSel = dirs[which];
                File sel = resolve(dirSel);
                // A folder tap closes this dialog, relists the new folder and builds a new dialog
                // for it; a file tap only notifies the file listeners.
                if (sel.isDirectory()) {
                    listDirectory(sel);
                    dialog.cancel();
                    dialog.dismiss();
                    show();
                } else {
                    notifyFileSelected(sel);
                }
            }
        });
        // AlertDialog.Builder.show builds the dialog, displays it and returns it.
        return dialogBuilder.show();
    }

    public void addFileListener(FileSelectedListener listener) {
        fileListeners.add(listener);
    }

    public void show() {
        Dialog dialog = createDialog();
        dialog.show();
    }
}
