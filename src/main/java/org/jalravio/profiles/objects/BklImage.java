package org.jalravio.profiles.objects;

/**
 * An album image. A null idx marks an album header row (newEmpty). The flags are boxed, so the
 * copies made by the factories send only the keys they set.
 */
public class BklImage {
    public String idx;
    public Integer album;
    public Integer level;
    public Integer deleted;
    public Integer vdisp;
    public Integer members;
    public Integer background;
    public Integer noxxx;
    public Integer thumb;
    public BklIcon icon;
    /**
     * Base64 JPEG of a new upload.
     */
    public String base64;

    private transient boolean mSelected = false;

    public boolean isSelected() {
        return mSelected;
    }

    public void toggleSelected() {
        mSelected = !mSelected;
    }

    public static BklImage newUpload(int album, String base64) {
        BklImage image = new BklImage();
        image.album = album;
        image.base64 = base64;
        return image;
    }

    public static BklImage newSave(BklImage i) {
        BklImage image = new BklImage();
        image.idx = i.idx;
        image.album = i.album;
        image.deleted = i.deleted;
        image.members = i.members;
        image.background = i.background;
        image.noxxx = i.noxxx;
        image.thumb = i.thumb;
        return image;
    }

    public static BklImage newPick(BklImage i) {
        BklImage image = new BklImage();
        image.idx = i.idx;
        image.level = i.level;
        image.icon = i.icon;
        return image;
    }

    public static BklImage newEmpty(int album) {
        BklImage image = new BklImage();
        image.album = album;
        return image;
    }

    public static BklImage newLevel(BklImage i, int level) {
        BklImage image = new BklImage();
        image.idx = i.idx;
        image.level = level;
        return image;
    }
}
