// Stand-in for the platform class of this name: an entry shown as a strip of cards. One card is
// selected at a time, and the selected card is the entry's current row.
package kd.bos.form.cardentry;

import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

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
}
