/*
 * A mutable text buffer whose appends return the same object for chaining, and getImage makes a
 * copy.
 */
package unnamed;

/**
 * A text buffer.
 */
public final class ItemSource {

    final StringBuffer text;

    public ItemSource(int capacity) {
        this.text = new StringBuffer(capacity);
    }

    public ItemSource(String text) {
        this.text = new StringBuffer(text);
    }

    public final ItemSource append(String more) {
        this.text.append(more);
        return this;
    }

    /**
     * The other buffer's text is copied first, so a buffer can be appended to itself.
     */
    public final ItemSource append(ItemSource more) {
        this.text.append(more.text.toString());
        return this;
    }

    /** A copy of the text as it is now. */
    public final ItemSource getImage() {
        return new ItemSource(this.text.toString());
    }

    public String toString() {
        return this.text.toString();
    }
}
