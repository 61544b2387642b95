/*
 * Lets the user pick a nearby device and connect to it. Each start runs the requirements check,
 * and its success starts a scan. Every batch of scan results rebuilds the adapter's list, or shows
 * a single wake row when the batch is empty. The selection is kept in selectedHash, the hash of
 * the checked item's scan result. It carries over to rebuilt lists because Item hashing follows
 * the scan result. processGenericState switches the title and the action button between the empty
 * state, which opens a web page, and the device state, which stops scanning and connects to the
 * selected item.
 */
package com.briritra.ctrl.popoff.device;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.ctrl.android.sdk.connection.CtrlConnection;
import com.briritra.ctrl.android.sdk.requirements.CtrlRequirements;
import com.briritra.ctrl.android.sdk.requirements.Requirement;
import com.briritra.ctrl.android.sdk.scan.CtrlScanError;
import com.briritra.ctrl.android.sdk.scan.CtrlScanResult;
import com.briritra.ctrl.android.sdk.scan.CtrlScanner;
import com.briritra.ctrl.popoff.BaseFragment;
import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.RequirementsFactory;
import com.briritra.ctrl.popoff.audio.AudioFx;
import com.briritra.ctrl.popoff.audio.AudioFxStore;
import com.briritra.ctrl.popoff.state.StateFactory;
import com.briritra.ctrl.popoff.utils.CastUtils;

import ix.Ix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.noties.debug.Debug;

public class DeviceFragment extends BaseFragment implements
        CtrlRequirements.Callbacks,
        CtrlScanner.OnScanResultListener {

    public static DeviceFragment newInstance() {
        final Bundle bundle = new Bundle();
        final DeviceFragment fragment = new DeviceFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private RequirementsFactory requirementsFactory;

    private CtrlConnection.OnConnectionListener onConnectionListener;
    private AudioFxStore audioFxStore;

    private CtrlRequirements requirements;
    private CtrlScanner scanner;

    private TextView appBarTitle;
    private TextView actionButton;

    private DeviceAdapter adapter;

    /**
     * Hash of the checked item's scan result, or 0 when nothing is selected. Row clicks write it;
     * rebuilding the list and the connect button read it.
     */
    private long selectedHash = 0L;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // All three collaborators are cast from the host context, so the hosting activity has to
        // implement each interface.
        requirementsFactory = CastUtils.castOrThrow(context, RequirementsFactory.class);
        onConnectionListener = CastUtils.castOrThrow(context, CtrlConnection.OnConnectionListener.class);
        audioFxStore = CastUtils.castOrThrow(context, AudioFxStore.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        appBarTitle = view.findViewById(R.id.app_bar_title);
        actionButton = view.findViewById(R.id.device_button);

        view.findViewById(R.id.app_bar_home)
                .setOnClickListener(v -> getActivity().onBackPressed());

        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Tapping an unchecked row checks it and unchecks every other row; tapping the checked row
        // unchecks all rows. For example, with A unchecked and B checked, tapping A leaves A
        // checked, B unchecked and selectedHash equal to A's hash.
        adapter = new DeviceAdapter(getContext(), (source, clicked) -> {

            audioFxStore.play(AudioFx.Type.BUTTON_HI);

            final List<DeviceItem> items = adapter.getItems();

            if (items != null) {

                // doOnNext changes the flags while toList runs, on the same Item objects the
                // adapter holds, and only ITEM entries are kept in the result.
                final List<DeviceItem> list = Ix.from(items)
                        .filter(deviceItem -> DeviceItem.Type.ITEM == deviceItem.type())
                        .cast(DeviceItem.Item.class)
                        .doOnNext(item -> {
                            if (clicked == item && !item.checked()) {
                                item.checked(true);
                            } else {
                                item.checked(false);
                            }
                        })
                        .cast(DeviceItem.class)
                        .toList();

                // Has to follow the toList above because it reads the flags just set; take(1) with
                // first(0) gives the first checked item's hash, or 0 when none is checked.
                selectedHash = Ix.from(items)
                        .filter(deviceItem -> DeviceItem.Type.ITEM == deviceItem.type())
                        .cast(DeviceItem.Item.class)
                        .filter(DeviceItem.Item::checked)
                        .take(1)
                        .map(DeviceItem.Item::hashCode)
                        .first(0);

                // setItems notifies the adapter, so the check marks redraw.
                adapter.setItems(list);
            }
        });

        // Runs before any scan to show the wake row and set the title and button, so appBarTitle,
        // actionButton and adapter must already be assigned.
        deliverScanResult(null);

        recyclerView.setAdapter(adapter);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Created once and reused; start() reruns the check on every start, and its onSuccess
        // starts scanning.
        if (requirements == null) {
            requirements = requirementsFactory.create(this);
        }
        requirements.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        Debug.e("scanner: %s",  scanner != null && scanner.isScanning());
        // Only scanning stops here; the scanner object is kept, and startScan reuses it after the
        // next successful check.
        if (scanner != null && scanner.isScanning()) {
            scanner.stopScan();
        }
    }

    // region Requirements
    @Override
    public void onRequirementsCheckStarted() { /* empty */ }

    @Override
    public void onSuccess(@NonNull CtrlRequirements ctrlRequirements) {
        startScan();
    }

    @Override
    public void onCancelledResolution(@NonNull CtrlRequirements ctrlRequirements, @NonNull Requirement requirement) {
        // A declined resolution restarts the whole check, so the user is asked again.
        ctrlRequirements.start();
    }

    @Override
    public void onNotResolvable(@NonNull CtrlRequirements ctrlRequirements, @NonNull Requirement requirement) {
        // Nothing the user does resolves it, e.g. a phone without Bluetooth LE, so it is only told.
        Toast.makeText(getContext(), R.string.device_not_supported, Toast.LENGTH_LONG).show();
    }
    // endregion

    // region Scanner
    private void startScan() {
        if (scanner == null) {
            // Created lazily once; later successful checks restart this same scanner.
            scanner = CtrlScanner.create(getContext(), -1L);
        }

        scanner.startScan(this);
    }

    @Override
    public void onScanStarted() {
        Debug.i();
    }

    @Override
    public void onScanResults(@NonNull List<CtrlScanResult> list) {
        Debug.i(list);
        // Each batch replaces the whole list, and the checked state is restored from selectedHash.
        deliverScanResult(list);
    }

    @Override
    public void onScanStopped() { /* empty */ }

    @Override
    public void onScanFailed(@NonNull CtrlScanError ctrlScanError) {
        // Shows the error constant's name as it is.
        Toast.makeText(getContext(), ctrlScanError.name(), Toast.LENGTH_LONG).show();
    }
    // endregion

    private void deliverScanResult(@Nullable List<CtrlScanResult> list) {

        final int size = list != null
                ? list.size()
                : 0;

        final boolean wake;
        final List<DeviceItem> items;

        // Both the initial null and an empty batch fall back to one wake row. Otherwise an item is
        // checked when its hash equals selectedHash, so a device picked earlier stays checked in a
        // new batch whose scan result is equal.
        if (size == 0) {
            wake = true;
            items = Collections.singletonList(DeviceItem.wake());
        } else {
            wake = false;

            items = new ArrayList<>(size);
            for (CtrlScanResult result: list) {

                final DeviceItem.Item item = DeviceItem.item(result);

                item.checked(selectedHash == item.hashCode());

                items.add(item);
            }
        }

        // The title and button follow the same wake flag as the list, so all three switch
        // together.
        processGenericState(wake);

        adapter.setItems(items);
    }

    private void processGenericState(boolean wake) {

        final int title = wake
                ? R.string.device_title
                : R.string.device_select_title;

        appBarTitle.setText(title);

        final int buttonText = wake
                ? R.string.device_do_not_have_ctrl
                : R.string.device_connect;

        actionButton.setText(buttonText);

        final View.OnClickListener listener;

        // In the wake state the button opens a web page instead of connecting, since there is
        // nothing to select.
        if (wake) {
            listener = v -> {
                audioFxStore.play(AudioFx.Type.BUTTON_HI);
                openWebSite();
            };
        } else {

            // Connects to the item whose hash matches selectedHash. If none matches, the click
            // only plays the sound.
            listener = v -> {

                audioFxStore.play(AudioFx.Type.BUTTON_HI);

                final List<DeviceItem> list = adapter.getItems();
                if (list != null) {
                    DeviceItem found = null;
                    for (DeviceItem item: list) {
                        //noinspection ConstantConditions
                        if (selectedHash == item.hashCode()) {
                            found = item;
                            break;
                        }
                    }

                    if (found != null) {
                        connect(((DeviceItem.Item) found).scanResult());
                    }
                }
            };
        }

        actionButton.setOnClickListener(listener);
    }

    private void openWebSite() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(StateFactory.create(getContext()).dontHaveDeviceURL()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app can handle the URL, ActivityNotFoundException is only logged, so the tap
        // does nothing visible.
        try {
            startActivity(intent);
        } catch(ActivityNotFoundException e) {
            Debug.e(e);
        }
    }

    private void connect(@NonNull CtrlScanResult scanResult) {

        // Scanning stops before the connection opens; the connection's outcome goes to the host's
        // listener set in onAttach.
        if (scanner != null && scanner.isScanning()) {
            scanner.stopScan();
        }

        CtrlConnection.open(getContext(), scanResult, onConnectionListener);
    }
}
