// Stand-in for the platform class of this name: the grid of an entry. A row click makes the row
// current and raises entryRowClick; selectRows sets the selection, and the current row on request.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public String getEntryKey() {
        return getKey();
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows = row < 0 ? new int[0] : new int[]{row};
    }

    public void selectRows(int row, boolean isFocus) {
        selectRows(row);
        if (isFocus && row >= 0) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        }
    }

    /** Stand-in: the user selects these rows; the first becomes the current row. */
    public void selectRows(int[] rows) {
        selectRows = rows.clone();
        if (rows.length > 0) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }

    public void entryRowClick(int row) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        selectRows(row);
        RowClickEvent event = new RowClickEvent(this, row);
        for (RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(event);
        }
    }
}
