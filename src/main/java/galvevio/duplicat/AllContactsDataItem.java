package galvevio.duplicat;

// Contacts and duplicates row
// Row is made of 3 texts (title, description and amount)

public class AllContactsDataItem {

    String title;
    String description;
    String amount;

    public AllContactsDataItem(String title, String description) {
        this.title = title;
        this.description = description;
        this.amount = "";
    }

    public AllContactsDataItem(String title, String description, String amount) {
        this.title = title;
        this.description = description;
        this.amount = amount;
    }

}
