// Stand-in for the platform class of this name: an entry shown as a strip of cards.
package kd.bos.form.cardentry;

import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    public CardEntry(String key, IFormView view) {
        super(key, view);
    }
}
