package com.ea.easmarthome.adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ea.easmarthome.R
import com.ea.easmarthome.models.DeviceDetail
import com.ea.easmarthome.models.DeviceList

/**
 * The home list of devices. The update button shows for a device whose detail has an update.
 */
class HomeAdapter(
    private val activity: Activity,
    private val devices: List<DeviceList>,
    private val details: List<DeviceDetail>
) : RecyclerView.Adapter<HomeAdapter.ViewHolder>() {

    private var onItemClick: ((DeviceList, Int) -> Unit)? = null
    private var onUpdateButtonClick: ((DeviceList, Int) -> Unit)? = null
    private var onActionButtonClick: ((DeviceList, Int, ImageView) -> Unit)? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameTextView: TextView = view.findViewById(R.id.nameTextView)
        val updateButton: Button = view.findViewById(R.id.updateButton)
        val actionImageView: ImageView = view.findViewById(R.id.actionImageView)
    }

    fun setOnItemClick(onItemClick: (device: DeviceList, position: Int) -> Unit) {
        this.onItemClick = onItemClick
    }

    fun setOnUpdateButtonClick(onUpdateButtonClick: (device: DeviceList, position: Int) -> Unit) {
        this.onUpdateButtonClick = onUpdateButtonClick
    }

    fun setOnActionButtonClick(
        onActionButtonClick: (device: DeviceList, position: Int, actionImageView: ImageView) -> Unit
    ) {
        this.onActionButtonClick = onActionButtonClick
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(activity.layoutInflater.inflate(R.layout.item_device, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]
        holder.nameTextView.text = device.deviceName ?: device.deviceKey
        holder.updateButton.visibility =
            if (details.any { it.deviceKey == device.deviceKey && it.isUpdateAvailable })
                View.VISIBLE
            else
                View.GONE
        holder.itemView.setOnClickListener { onItemClick?.invoke(device, position) }
        holder.updateButton.setOnClickListener { onUpdateButtonClick?.invoke(device, position) }
        holder.actionImageView.setOnClickListener {
            onActionButtonClick?.invoke(device, position, holder.actionImageView)
        }
    }

    override fun getItemCount() = devices.size
}
