// Stand-in for the platform class of this name: an entry shown as a strip of cards. One card is
// selected at a time, and the selected card is the entry's current row. A card selected with focus
// is clicked by the client once the event ends, when the strip is shown (FormView).
package kd.bos.form.cardentry;

import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private int focusedRow = -1;

    public CardEntry(String key, IFormView view) {
        super(key, view);
    }

    @Override
    public void selectRows(int row) {
        super.selectRows(row);
        if (row >= 0) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        }
    }

    @Override
    public void selectRows(int row, boolean isFocus) {
        super.selectRows(row, isFocus);
        focusedRow = isFocus ? row : focusedRow;
    }

    /** Stand-in: the card selected with focus since the last call, or -1. */
    public int takeFocusedRow() {
        int row = focusedRow;
        focusedRow = -1;
        return row;
    }
}
