package unnamed;

/**
 * Base of the board's panels: a width and a height.
 */
class Widget {

    /**
     * Both final: a panel's size is fixed when it is made.
     */
    final int width;
    final int height;

    Widget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
