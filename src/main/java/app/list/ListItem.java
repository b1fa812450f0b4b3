/*
 * Holds a list entry's name and path and gives entries a natural order by name.
 */
package app.list;

import android.graphics.drawable.Drawable;

public class ListItem implements Comparable<ListItem>{

    private String name = "";

    private String path = "";

    public ListItem(String name, Drawable icon, long size, String path) {
        this.name = name;
        this.path = path;
    }//constructor

    @Override
    public int compareTo(ListItem p) {
        // Only this item's name is checked: a null here throws IllegalArgumentException, while a
        // null name on the other item makes String.compareTo throw NullPointerException.
        if (this.name != null) {
            return this.name.compareTo(p.getName());
        }//if
        else {
            throw new IllegalArgumentException();
        }//else
    }//compareTo

    public String getPath() {
        return path;
    }//getPath

    public String getName() {
        return name;
    }//getName
}//ListItem
