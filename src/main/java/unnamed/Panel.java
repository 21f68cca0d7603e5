/*
 * A Widget sized by the given width and height, adding no behaviour.
 */
package unnamed;

final class Panel extends Widget {

  Panel(Container container, int width, int height) {
    super(width, height);
  }

}
