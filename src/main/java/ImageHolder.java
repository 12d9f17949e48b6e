/*
 * Wraps one mutable Image reference, left null by the no-argument constructor.
 */
import javax.microedition.lcdui.Image;

public final class ImageHolder {
    Image image;

    ImageHolder(Image image) {
        this.image = image;
    }

    public ImageHolder() {
    }
}
