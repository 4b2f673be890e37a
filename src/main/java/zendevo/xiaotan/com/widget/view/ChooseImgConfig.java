package zendevo.xiaotan.com.widget.view;

import java.io.Serializable;

/**
 * Settings handed to the image picker and on to the crop screen.
 */
public class ChooseImgConfig implements Serializable {
    // true: the picker opens the gallery at once
    public boolean selectFromAlbum;
}
