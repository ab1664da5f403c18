/*
 * Holds the display name of one slide selector entry.
 */
package uikit.component.view.slideselector;

public class Item {
    public String name;

    public Item(String name) {
        this.name = name;
    }
}
