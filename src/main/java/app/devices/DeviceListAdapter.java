/*
 * Backs a RecyclerView of Device rows. Each row shows the username as the main line with the
 * device name beneath it, or only the name with the second line hidden when the username is empty.
 * A tap travels from the row's view holder, as an adapter position, to a callback made in
 * onCreateViewHolder. That callback looks the Device up in the current list and hands it to the
 * DeviceClickListener given to the constructor.
 */
package app.devices;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollavia.doorpilot1.R;
import com.sollavia.doorpilot1.data.models.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty; setDevices replaces it with the caller's list object, so clear then empties
     * that same object.
     */
    private List<Device> devices = new ArrayList<Device>();
    private DeviceClickListener listener;

    DeviceListAdapter(DeviceClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDevice((DeviceViewHolder) holder, position);
    }

    void clear() {
        devices.clear();
        notifyDataSetChanged();
    }

    boolean isEmpty() {
        return devices == null || devices.isEmpty();
    }

    public void bindDevice(DeviceViewHolder holder, int position) {
        // Both branches set the visibility of the second line, because a recycled holder keeps
        // whatever state the previous row left.
        Device device = devices.get(position);
        if (TextUtils.isEmpty(device.getUsername())) {
            holder.primaryText.setText(device.getName());
            holder.secondaryText.setVisibility(View.GONE);
        } else {
            holder.primaryText.setText(device.getUsername());
            holder.secondaryText.setText(device.getName());
            holder.secondaryText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.view_device_item, parent, false);


        // The device is looked up at tap time, so a tap after setDevices resolves against the new
        // list; a null listener makes taps do nothing.
        return new DeviceViewHolder(view, (v, pos) -> {
            if (listener != null)
                listener.onDeviceClick(devices.get(pos));
        });
    }

    void setDevices(List<Device> deviceList) {
        this.devices = deviceList;
        notifyDataSetChanged();
    }

    public interface DeviceClickListener {

        void onDeviceClick(Device device);
    }

    static class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView primaryText;
        private TextView secondaryText;
        private ItemClickListener clickListener;

        DeviceViewHolder(View itemView, ItemClickListener clickListener) {
            super(itemView);
            primaryText = itemView.findViewById(R.id.label_primary);
            secondaryText = itemView.findViewById(R.id.label_secondary);
            itemView.setOnClickListener(this);
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(view, getAdapterPosition());
        }

        private interface ItemClickListener {

            void onItemClick(View view, int position);
        }
    }
}
