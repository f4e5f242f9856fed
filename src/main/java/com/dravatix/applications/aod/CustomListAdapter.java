/*
 * Shows a row of app icons from one static list that all instances share. Each bind looks up the
 * icon by package through PackageManager, and clears the image if the lookup or the item access
 * throws. A long press passes that row's package name to the public listener, if one is set.
 */
package com.dravatix.applications.aod;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class CustomListAdapter extends RecyclerView.Adapter<CustomListAdapter.MyViewHolder>
{
    /**
     * Static, so every adapter instance reads the same list. getItemCount reports its current
     * size.
     */
    public static final ArrayList<noti_logo_item> logo_list = new ArrayList<>();
    /**
     * May be null. A long press then returns false and the event is not consumed.
     */
    public OnItemLongClick longClickListener;

    static class MyViewHolder extends RecyclerView.ViewHolder
    {
        final ImageView logo_imageview;

        public MyViewHolder(View itemView)
        {
            super(itemView);
            logo_imageview = itemView.findViewById(R.id.logo_imageview);
        }
    }

    /**
     * Only `pkgname` is read by this adapter.
     */
    public static class noti_logo_item
    {
        public final String pkgname;
        public final String key;

        public noti_logo_item(String pkgname, String key)
        {
            this.pkgname = pkgname;
            this.key = key;
        }
    }

    @Override
    public CustomListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.logo_view, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomListAdapter.MyViewHolder holder, int position)
    {
        // Look the icon up fresh by package on every bind
        try
        {
            noti_logo_item item = logo_list.get(position);
            // Set on every bind, before the icon lookup that may throw, because holders are
            // recycled for different items.
            holder.itemView.setOnLongClickListener(v ->
            {
                if (longClickListener != null)
                {
                    // item is captured per bind
                    longClickListener.onItemLongClick(item.pkgname);
                    return true;
                }
                return false;
            });
            // getApplicationIcon throws for a package that is not installed. The catch then clears
            // the image, so a recycled holder does not keep the previous item's icon.
            holder.logo_imageview.setImageDrawable(holder.itemView.getContext().getPackageManager()
                    .getApplicationIcon(item.pkgname));
        }
        catch (Exception ignored)
        {
            holder.logo_imageview.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount()
    {
        return logo_list.size();
    }

    /**
     * Receives the package name captured at the last bind of the pressed row.
     */
    public interface OnItemLongClick
    {
        void onItemLongClick(String pkgname);
    }
}
