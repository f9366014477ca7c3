/*
 * Array adapter that draws each MainDataItem as a row with an icon, a title and a description,
 * reusing recycled rows through a DataHolder kept in each row's tag.
 */
package galvevio.duplicat;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MainAdapter extends ArrayAdapter<MainDataItem>{

    Context context;
    int layoutResourceId;
    List<MainDataItem> data = null;

    public MainAdapter(Context context, int layoutResourceId, List<MainDataItem> data) {
        super(context,layoutResourceId,data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @NonNull
    @Override
    public View getView(int position, View row, ViewGroup parent) {
        DataHolder dataHolder = null;

        // A new row is inflated and its child views looked up once; a recycled row already carries
        // its DataHolder in the tag, so the lookups are not repeated.
        if (row == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId,null);

            dataHolder = new DataHolder();

            dataHolder.ivIcon = row.findViewById(R.id.ivIcon);
            dataHolder.tvTitle = row.findViewById(R.id.titleTextView);
            dataHolder.tvDescription = row.findViewById(R.id.descriptionTextView);

            row.setTag(dataHolder);
        }
        else {
            dataHolder = (DataHolder) row.getTag();
        }

        MainDataItem mainDataItem = data.get(position);
        dataHolder.tvTitle.setText(mainDataItem.title);
        dataHolder.tvDescription.setText(mainDataItem.description);

        // A zero id, as set by the two-argument MainDataItem constructor, leaves the image view as
        // it already is.
        if (mainDataItem.resIdThumbnail != 0) {
            dataHolder.ivIcon.setImageResource(mainDataItem.resIdThumbnail);
        }

        return row;
    }

    /**
     * Holds a row's child views so getView can fill them without searching the layout each time.
     */
    static class DataHolder {
        ImageView ivIcon;
        TextView tvTitle;
        TextView tvDescription;
    }
}
