/*
 * Builds a single RecyclerView adapter from a list of notebooks by chaining one NotebookAdapter
 * per notebook in a ConcatAdapter. Each sub-adapter keeps a link back to this list, so a note
 * click in one notebook can clear the selection in all the others. The setters pass one value to
 * every sub-adapter.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.notebook.Notebook;

import java.util.ArrayList;
import java.util.List;

public class ExpandableNotebookList {
    ConcatAdapter adapter;
    public ExpandableNotebookList(Context context, List<Notebook> data, View.OnClickListener headerClickListener,
                                  NoteSelectionListener callback) {

        // Isolated view types keep each sub-adapter's own types 1 and 2 apart, so a header type
        // from one notebook is never given to another adapter.
        ConcatAdapter.Config config = new ConcatAdapter
                .Config.Builder()
                .setIsolateViewTypes(true)
                .build();

        List<NotebookAdapter> subAdapters = new ArrayList<>();
        for(int i=0; i < data.size(); i++) {
            final NotebookAdapter nAdapter = new NotebookAdapter(context,data.get(i),headerClickListener,callback) ;
            nAdapter.setParentList(this);
            subAdapters.add(nAdapter);
        }
        this.adapter = new ConcatAdapter(config,subAdapters);
    }

    public void setExpandable(boolean expandable) {
        for (RecyclerView.Adapter subAdapter:
        adapter.getAdapters()) {
            ((NotebookAdapter) subAdapter).setExpandable(expandable);
        }
    }

    /**
     * The same position goes to every notebook. NotebookAdapter passes -1 here to clear all
     * selections before it marks its own row, and the full refresh redraws every row.
     */
    public void setSelectedPosition(int pos) {
        for (RecyclerView.Adapter subAdapter:
                adapter.getAdapters()) {
            ((NotebookAdapter) subAdapter).setSelectedPosition(pos);
        }
        adapter.notifyDataSetChanged();
    }
}
