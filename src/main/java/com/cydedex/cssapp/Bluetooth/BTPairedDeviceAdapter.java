/*
 * Shows a list of devices in a RecyclerView and tracks one selected row. Each holder keeps the
 * device last bound to it. A tap stores that row's position and device in the adapter's public
 * fields and rebinds both the old and the new row, so onBindViewHolder paints the old one white
 * and the new one cyan. Callers read selectedDevice to get the user's choice.
 */
package com.cydedex.cssapp.Bluetooth;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.cssapp.CSDevice.CSDevice;
import com.cydedex.cssapp.R;
import com.cydedex.cssapp.RecyclerViewClickListener;

import java.util.List;

public class BTPairedDeviceAdapter extends RecyclerView.Adapter<BTPairedDeviceAdapter.ViewHolder>{
    //change color of the highlited item
    public int selectedItem = RecyclerView.NO_POSITION;

    /**
     * Set only by a row tap, from the device last bound to that holder; it stays null until then.
     */
    public CSDevice selectedDevice = null;
    public class ViewHolder extends RecyclerView.ViewHolder {
        public int index;
        public CSDevice device;
        public TextView txtName;

        public ViewHolder(View itemView) {
            super(itemView);

            txtName = (TextView) itemView.findViewById(R.id.device_name);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Rebinds the previously selected row first so it loses its cyan background;
                    // without this, two rows would show as selected.
                    notifyItemChanged(selectedItem);

                    selectedItem = getLayoutPosition();
                    selectedDevice = device;

                    notifyItemChanged(selectedItem);

                }
            });
        }

    }

    private static RecyclerViewClickListener itemListener;
    private List<CSDevice> mDevices;

    /**
     * The list is kept by reference, so changes made to it elsewhere appear only after the caller
     * notifies the adapter.
     */
    public BTPairedDeviceAdapter(List<CSDevice> devices, RecyclerViewClickListener itemListener) {
        mDevices = devices;
        this.itemListener = itemListener;

    }

    @Override
    public BTPairedDeviceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View deviceView = inflater.inflate(R.layout.item_device, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(deviceView);
        return viewHolder;
    }

    public boolean isSelected(int position) {
        return selectedItem == position;
    }
    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(BTPairedDeviceAdapter.ViewHolder holder, int position) {

        // Also sets the view's selected state, so selector drawables in the row layout follow the
        // same choice as the colour below.
        holder.itemView.setSelected(selectedItem==position);

        CSDevice cSDevice = mDevices.get(position);

        TextView textView = holder.txtName;

        if(isSelected(position)) {
            textView.setBackgroundColor(Color.CYAN);
        }
        else {
            textView.setBackgroundColor(Color.WHITE);
        }

        // Stored so the click handler reads the device this recycled holder currently shows, not
        // one from an earlier bind.
        holder.index = position;
        holder.device = cSDevice;

        textView.setText(cSDevice.getDeviceName());

    }
    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        return mDevices.size();
    }


}
