/*
 * Orders list items by name or by path, ascending or descending, using the chosen field's String
 * order; the flags set at construction are read on each compare.
 */
package app.list;

import java.util.Comparator;

public class ItemComparator implements Comparator<ListItem> {

    public boolean byName = true;
    public boolean ascending = true;

    public ItemComparator(boolean byName, boolean ascending) {

        this.byName = byName;
        this.ascending = ascending;
    }//ItemComparator

    @Override
    public int compare(ListItem l, ListItem r) {

        if (byName) {

            if (ascending) {

                return l.getName().compareTo(r.getName());
            }//if
            else {

                // Swapping operands reverses the order: "a" versus "b" is negative ascending but
                // positive here, so "b" sorts first.
                return r.getName().compareTo(l.getName());

            }//else
        }//if
        else {

            if (ascending) {

                return l.getPath().compareTo(r.getPath());
            }//if
            else {

                return r.getPath().compareTo(l.getPath());
            }//else
        }//else
    }//compare
}//ItemComparator
