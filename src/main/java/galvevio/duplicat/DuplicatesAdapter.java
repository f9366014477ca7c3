/*
 * Shows AllContactsDataItem entries as ListView rows with three text fields: title, description
 * and amount. getView reuses the recycled row when one is passed in. It stores that row's three
 * TextViews in a DataHolder tag, so findViewById runs only when a row is inflated.
 */
package galvevio.duplicat;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class DuplicatesAdapter extends ArrayAdapter<AllContactsDataItem> {

    Context context;
    int layoutResourceId;
    /**
     * Holds the same list object that is passed to the superclass, so getView reads the items the
     * adapter counts.
     */
    List<AllContactsDataItem> data = null;

    public DuplicatesAdapter(Context context, int layoutResourceId, List<AllContactsDataItem> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        DataHolder holder = null;

        if (row == null) {
            // The context must be an Activity, or this cast throws.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, null);

            holder = new DataHolder();
            holder.tvTitle = row.findViewById(R.id.tvDuplicatesListviewTitle);
            holder.tvDescription = row.findViewById(R.id.tvDuplicatesListviewDescription);
            holder.tvAmount = row.findViewById(R.id.tvDuplicatesListviewAmount);

            row.setTag(holder);
        } else {
            // A recycled row always carries the DataHolder set when it was inflated.
            holder = (DataHolder) row.getTag();
        }

        AllContactsDataItem item = data.get(position);
        holder.tvTitle.setText(item.title);
        holder.tvDescription.setText(item.description);
        holder.tvAmount.setText(item.amount);

        return row;
    }

    /**
     * Caches one row's views; it is static, so it holds no reference to the adapter.
     */
    static class DataHolder {
        TextView tvTitle;
        TextView tvDescription;
        TextView tvAmount;
    }
}
