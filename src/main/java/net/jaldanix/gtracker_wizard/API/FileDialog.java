/*
 * Browses the file system through a chain of list dialogs. loadFileList fills currentPath and
 * fileList, and showDialog shows them. A click on a folder reloads both fields and opens a fresh
 * dialog. A click on a file goes through fireFileSelectedEvent to the registered listeners. The
 * constructor loads the start folder, so showDialog can be called at once.
 */
package net.jaldanix.gtracker_wizard.API;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists a folder in a dialog: ".." goes up, a folder opens in a new dialog, and a file whose name
 * ends with fileEndsWith ("" takes any) is handed to every FileSelectedListener.
 */
public class FileDialog {

    private static final String PARENT_DIR = "..";

    private final Activity activity;
    private final String fileEndsWith;
    private final ListenerList<FileSelectedListener> fileListenerList = new ListenerList<FileSelectedListener>();
    private File currentPath;
    private String[] fileList;

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    public FileDialog(Activity activity, File path, String fileEndsWith) {
        this.activity = activity;
        // The suffix is lowercased here and each name is lowercased at the filter, so ".PNG" and
        // ".png" match each other.
        this.fileEndsWith = fileEndsWith.toLowerCase();
        loadFileList(path);
    }

    public void addFileListener(FileSelectedListener listener) {
        fileListenerList.add(listener);
    }

    public void showDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(currentPath.getPath())
                .setItems(fileList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The clicked label is looked up in fileList, which at this point still
                        // holds the list this dialog shows.
                        File chosenFile = getChosenFile(fileList[which]);
                        if (chosenFile.isDirectory()) {
                            // The folder must be loaded before showDialog runs, because the new
                            // dialog takes its title and items from currentPath and fileList.
                            loadFileList(chosenFile);
                            dialog.dismiss();
                            showDialog();
                        } else {
                            fireFileSelectedEvent(chosenFile);
                        }
                    }
                })
                .show();
    }

    private void fireFileSelectedEvent(final File file) {
        fileListenerList.fireEvent(new ListenerList.FireHandler<FileSelectedListener>() {
            public void fireEvent(FileSelectedListener listener) {
                listener.fileSelected(file);
            }
        });
    }

    private void loadFileList(File path) {
        currentPath = path;
        List<String> names = new ArrayList<String>();
        // A root folder has no parent, so it gets no ".." entry, and getChosenFile never has to
        // return a null parent.
        if (path.getParentFile() != null)
            names.add(PARENT_DIR);
        // File.list() returns null when the path is not a readable folder; the dialog then lists
        // at most "..".
        String[] children = path.list();
        if (children != null) {
            // This uses the natural String order, so names starting with an upper-case letter come
            // before lower-case ones.
            Arrays.sort(children);
            for (String name : children) {
                File file = new File(path, name);
                // Folders are listed whatever their names end with, so the user can walk through
                // them.
                if (file.isDirectory() || name.toLowerCase().endsWith(fileEndsWith))
                    names.add(name);
            }
        }
        fileList = names.toArray(new String[0]);
    }

    private File getChosenFile(String fileChosen) {
        if (fileChosen.equals(PARENT_DIR))
            return currentPath.getParentFile();
        return new File(currentPath, fileChosen);
    }
}
