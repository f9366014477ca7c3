/*
 * Adapter that draws each AllContactsDataItem into the given row layout, setting title,
 * description and amount text views and reusing recycled rows through a holder stored in the row's
 * tag.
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

public class AllContactsAdapter extends ArrayAdapter<AllContactsDataItem> {

    /**
     * Must be an Activity: getView casts it to get the layout inflater, and any other Context
     * throws ClassCastException.
     */
    Context context;
    int layoutResourceId;
    List<AllContactsDataItem> data = null;

    public AllContactsAdapter(Context context, int layoutResourceId, List<AllContactsDataItem> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // ViewHolder pattern: reuse looked-up views of recycled rows
        DataHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // Inflated without a parent, so the row root's layout parameters are not taken from
            // the list view.
            convertView = inflater.inflate(layoutResourceId, null);

            holder = new DataHolder();
            holder.tvTitle = convertView.findViewById(R.id.tvTitleAllContacts);
            holder.tvDescription = convertView.findViewById(R.id.tvDescriptionAllContacts);
            holder.tvAmount = convertView.findViewById(R.id.tvAmountAllContacts);

            convertView.setTag(holder);
        } else {
            // A recycled row from this adapter carries the holder set when it was inflated, so the
            // findViewById lookups are not repeated.
            holder = (DataHolder) convertView.getTag();
        }


        // position indexes the same list that was given to the constructor.
        AllContactsDataItem dItem = data.get(position);
        holder.tvTitle.setText(dItem.title);
        holder.tvDescription.setText(dItem.description);
        holder.tvAmount.setText(dItem.amount);

        return convertView;
    }

    static class DataHolder {
        TextView tvTitle;
        TextView tvDescription;
        TextView tvAmount;
    }
}
