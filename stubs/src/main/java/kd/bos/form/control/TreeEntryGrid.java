// Stand-in for the platform class of this name: the grid of a tree entry.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class TreeEntryGrid extends EntryGrid {
    public TreeEntryGrid(String key, IFormView view) {
        super(key, view);
    }

    /** The stand-in shows no tree, so there is nothing to fold. */
    public void setCollapse(boolean collapse) {
    }
}
