package galvevio.duplicat;

// Main row
// Row is made of: Img and 2 texts (title and description)

public class MainDataItem {

    int resIdThumbnail;
    String title;
    String description;

    public MainDataItem(String title, String description) {
        this.title = title;
        this.description = description;
        // 0 marks "no icon"; MainAdapter skips setting the image for it.
        this.resIdThumbnail = 0;
    }

    public MainDataItem(int resIdThumbnail, String title, String description) {
        this.resIdThumbnail = resIdThumbnail;
        this.title = title;
        this.description = description;
    }

}
