/*
 * Shows a list of DeviceInfo entries in a RecyclerView, one card per device, and forwards taps on
 * a card or its menu icon to an OnDeviceClickListener. onCreateViewHolder inflates the row and
 * stores the parent's Context, which onBindViewHolder then uses to look up the highlight color, so
 * binding relies on a holder having been created first. The device whose name matches the user's
 * device id, ignoring case, is drawn in green; all others keep the row's original colors.
 */
package org.melrarel.vip.d.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.melrarel.vip.R;
import org.melrarel.vip.c.DeviceInfo;
import org.melrarel.vip.util.Tools;

public class DevicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private List<DeviceInfo> devices;
	private Context context;
	private OnDeviceClickListener listener;

	public DevicesAdapter(List<DeviceInfo> devices){
		this.devices = devices;
	}

	@Override
	public int getItemCount(){
		return devices.size();
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position){
		if(holder instanceof DeviceViewHolder){
			final DeviceInfo device = devices.get(position);
			DeviceViewHolder dev = (DeviceViewHolder)holder;
			dev.deviceText.setText(device.device);
			// Recycled rows keep their last color, so the else branch restores the color saved at
			// creation rather than leaving green on another device.
			if(device.device.equalsIgnoreCase(Tools.getUserData().deviceId))
				dev.deviceText.setTextColor(context.getResources().getColor(R.color.md_green_700));
			else
				dev.deviceText.setTextColor(dev.defaultTextColors);
			if(listener != null){
				dev.cardView.setOnClickListener(view -> {
					listener.onItemClick(view, devices.get(position), position);
				});
				dev.menuImage.setOnClickListener(view -> {
					listener.onItemMenuClick(view, devices.get(position), position);
				});
			}
		}
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i){
		context = parent.getContext();
		View view = LayoutInflater.from(context).inflate(R.layout.devices_list_item, parent, false);
		return new DeviceViewHolder(view);
	}

	public class DeviceViewHolder extends RecyclerView.ViewHolder
	{

		CardView cardView;
		ImageView menuImage;
		TextView deviceText;
		ColorStateList defaultTextColors;

		DeviceViewHolder(View view){
			super(view);

			cardView = view.findViewById(R.id.holderCardViewDevices);
			menuImage = view.findViewById(R.id.devMenuImageView);
			deviceText = view.findViewById(R.id.deviceTextView);
			// Captured before any green is applied, so it holds the layout's own colors for
			// resetting recycled rows.
			defaultTextColors = deviceText.getTextColors();
		}
	}

	public void setOnDeviceClickListener(OnDeviceClickListener listener){
		this.listener = listener;
	}

	public interface OnDeviceClickListener {
		void onItemClick(View v, DeviceInfo obj, int pos);
		void onItemMenuClick(View v, DeviceInfo obj, int pos);
	}
}
