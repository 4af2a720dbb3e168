// Stand-in for the file chooser library (file.chooser.library), which no registry serves:
// a fragment listing the folders and the files with the given extensions of external storage.
package file.chooser.library;

import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FileChooser extends Fragment {

    public enum Mode {
        FILE_CHOOSER
    }

    public interface OnFileSelectedListener {
        void onFileSelected(String path);
    }

    /** Fills a chooser; it offers single selection only, the one mode the app asks for. */
    public static class Builder {
        private final FileChooser chooser = new FileChooser();

        public Builder(Mode mode, OnFileSelectedListener listener) {
            chooser.listener = listener;
        }

        public Builder setMultiSelect(boolean multiSelect) {
            return this;
        }

        public Builder setExtensions(String[] extensions) {
            chooser.extensions = extensions;
            return this;
        }

        public Builder setColor(int color) {
            chooser.color = color;
            return this;
        }

        public Builder setUpIcon(int upIcon) {
            chooser.upIcon = upIcon;
            return this;
        }

        public Builder setFolderIcon(int folderIcon) {
            chooser.folderIcon = folderIcon;
            return this;
        }

        public Builder setFileIcon(int fileIcon) {
            chooser.fileIcon = fileIcon;
            return this;
        }

        public Fragment build() {
            return chooser;
        }
    }

    private OnFileSelectedListener listener;
    private String[] extensions;
    private int color;
    private int upIcon;
    private int folderIcon;
    private int fileIcon;

    private final File root = Environment.getExternalStorageDirectory();
    private File current = root;
    private final List<File> entries = new ArrayList<>();
    private boolean hasUp;
    private BaseAdapter adapter;

    public FileChooser() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return entries.size();
            }

            @Override
            public Object getItem(int position) {
                return entries.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = convertView instanceof TextView ? (TextView) convertView : newRow(parent);
                File file = entries.get(position);
                boolean up = hasUp && position == 0;
                row.setText(up ? ".." : file.getName());
                row.setCompoundDrawablesWithIntrinsicBounds(up ? upIcon : file.isDirectory() ? folderIcon : fileIcon, 0, 0, 0);
                if (color != 0)
                    row.setTextColor(parent.getContext().getColor(color));
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            File file = entries.get(position);
            if (file.isDirectory()) {
                current = file;
                refresh();
            } else {
                listener.onFileSelected(file.getAbsolutePath());
            }
        });
        refresh();
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private TextView newRow(ViewGroup parent) {
        TextView row = new TextView(parent.getContext());
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                parent.getResources().getDisplayMetrics());
        row.setPadding(pad, pad, pad, pad);
        row.setCompoundDrawablePadding(pad);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return row;
    }

    private boolean matches(String name) {
        if (extensions == null || extensions.length == 0)
            return true;
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (lower.endsWith(extension.toLowerCase(Locale.ROOT)))
                return true;
        }
        return false;
    }

    private void refresh() {
        List<File> folders = new ArrayList<>();
        List<File> files = new ArrayList<>();
        File[] children = current.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory())
                    folders.add(child);
                else if (matches(child.getName()))
                    files.add(child);
            }
        }
        Comparator<File> byName = (a, b) -> a.getName().compareToIgnoreCase(b.getName());
        Collections.sort(folders, byName);
        Collections.sort(files, byName);
        entries.clear();
        hasUp = !current.getAbsolutePath().equals(root.getAbsolutePath()) && current.getParentFile() != null;
        if (hasUp)
            entries.add(current.getParentFile());
        entries.addAll(folders);
        entries.addAll(files);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
