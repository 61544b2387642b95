/*
 * Shows a RecyclerView list of DeviceItem rows: either one wake placeholder row or one row per
 * scanned device, with its name, a colour image and a check mark. The owner hands in a whole list
 * through setItems. Each row's view type is the ordinal of its Type, and onCreateViewHolder maps
 * that back through TYPES to pick the layout and holder class. Row clicks go to the
 * OnItemClickListener with the adapter and the tapped Item; selection and rebuilding the list are
 * left to the listener.
 */
package com.briritra.ctrl.popoff.device;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briritra.ctrl.android.sdk.CtrlColor;
import com.briritra.ctrl.android.sdk.CtrlDevice;
import com.briritra.ctrl.android.sdk.scan.CtrlScanResult;
import com.briritra.ctrl.popoff.R;

import java.util.List;

import ru.noties.nullsafe.NullSafe;

class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.Holder> {

    /**
     * Cached so onCreateViewHolder can turn a view type back into a Type, which works because
     * getItemViewType returns Type.ordinal().
     */
    private static final DeviceItem.Type[] TYPES = DeviceItem.Type.values();

    /**
     * Held by reference, not copied, and null counts as empty. The click listener changes check
     * flags on these same objects, then calls setItems so the rows redraw.
     */
    private List<DeviceItem> list;

    private final LayoutInflater inflater;

    private final OnItemClickListener onItemClickListener;

    DeviceAdapter(
            @NonNull Context context,
            @NonNull OnItemClickListener onItemClickListener) {
        inflater = LayoutInflater.from(context);
        this.onItemClickListener = onItemClickListener;
        // Ids come from getItemId, which uses the scan result's hash for device rows, so a row
        // whose scan result is equal keeps its id across a rebuilt list.
        setHasStableIds(true);
    }

    void setItems(@Nullable List<DeviceItem> items) {
        this.list = items;
        notifyDataSetChanged();
    }

    @Nullable
    List<DeviceItem> getItems() {
        return list;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Holder holder;

        // For example, viewType 1 gives ITEM; the default branch is reached only by a Type that
        // has no case here.
        final DeviceItem.Type type = TYPES[viewType];

        switch (type) {

            case WAKE:
                holder = new Holder(inflater.inflate(R.layout.adapter_device_wake_item, parent, false));
                break;

            case ITEM:
                holder = new ItemHolder(inflater.inflate(R.layout.adapter_device_item, parent, false));
                break;

            default:
                throw new RuntimeException();
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Indexing without a null check is fine because getItemCount returns 0 while list is null,
        // so no position is bound then. Wake rows get nothing bound.
        final DeviceItem deviceItem = list.get(position);

        if (DeviceItem.Type.WAKE != deviceItem.type()) {

            final ItemHolder itemHolder = (ItemHolder) holder;
            final DeviceItem.Item item = (DeviceItem.Item) deviceItem;
            final CtrlScanResult scanResult = item.scanResult();

            // INVISIBLE rather than GONE keeps the check's space, so the row layout does not shift
            // when the selection changes.
            final int checkVisibility = item.checked()
                    ? View.VISIBLE
                    : View.INVISIBLE;

            itemHolder.check.setVisibility(checkVisibility);
            itemHolder.name.setText(scanResult.deviceName());

            final int image = deviceImage(
                    NullSafe.create(scanResult.device())
                            .map(CtrlDevice::color)
                            .get());

            itemHolder.image.setImageResource(image);

            // Set on every bind so a recycled holder always reports the item now at its position,
            // not the one from an earlier bind.
            itemHolder.itemView.setOnClickListener(v -> onItemClickListener.onClick(this, item));
        }
    }

    @Override
    public int getItemCount() {
        return list != null
                ? list.size()
                : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return list.get(position).type().ordinal();
    }

    @Override
    public long getItemId(int position) {
        // Ordinal 0 is WAKE, so only device rows get an id; the int hash widens to long, e.g. a
        // hash of 42 gives id 42.
        return getItemViewType(position) != 0
                ? list.get(position).hashCode()
                : RecyclerView.NO_ID;
    }

    /**
     * A null colour and any colour without a case here both give ctrl_grey.
     */
    @DrawableRes
    private static int deviceImage(@Nullable CtrlColor color) {

        int out;

        if (color == null) {
            out = R.drawable.ctrl_grey;
        } else {
            switch (color) {
                case BLACK_BLUE:
                    out = R.drawable.ctrl_blue;
                    break;

                case BLACK_RED:
                    out = R.drawable.ctrl_red;
                    break;

                case BLACK_ORANGE:
                    out = R.drawable.ctrl_orange;
                    break;

                case BLACK_GREEN:
                    out = R.drawable.ctrl_green;
                    break;

                case BLACK_PINK:
                    out = R.drawable.ctrl_pink;
                    break;

                case BLACK_PURPLE:
                    out = R.drawable.ctrl_purple;
                    break;

                default:
                    out = R.drawable.ctrl_grey;
                    break;
            }
        }

        return out;
    }

    /**
     * Looks up its child views once at creation, so binding does not search the view tree.
     */
    static class ItemHolder extends Holder {

        final ImageView image;
        final View check;
        final TextView name;

        ItemHolder(View itemView) {
            super(itemView);
            this.image = itemView.findViewById(R.id.adapter_device_item_image);
            this.check = itemView.findViewById(R.id.adapter_device_item_check);
            this.name = itemView.findViewById(R.id.adapter_device_item_name);
        }
    }

    /**
     * Used as-is for the wake row, and as the common type so onCreateViewHolder can return either
     * kind.
     */
    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Gets the adapter as well as the Item so the listener can read the current list and set a new
     * one.
     */
    interface OnItemClickListener {
        void onClick(@NonNull DeviceAdapter adapter, @NonNull DeviceItem.Item item);
    }
}
