package app.devices;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.b_2;
import androidx.fragment.app.e_2;
import androidx.fragment.app.f_2;
import androidx.lifecycle.O_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.d_2;

import app.bluetooth.ScanStatus;
import com.sollavia.doorpilot1.R;
import com.sollavia.doorpilot1.data.models.Device;

import java.util.List;
import java.util.Objects;

public class DeviceListFragment extends e_2 {
  /**
   * The request codes must stay distinct because l0 and K0 tell requests apart only by these
   * values.
   */
  private static final int REQUEST_BLUETOOTH_SCAN = 123;
  private static final int REQUEST_LOCATION_SCAN = 732;
  private static final int REQUEST_BLUETOOTH_ENABLE_SCAN = 384;

  private RecyclerView recyclerView;
  private
  DeviceListAdapter adapter;
  private TextView emptyView;
  private DeviceListViewModel viewModel;
  private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // A missing state extra reads as -1, which matches neither branch, so nothing happens.
      final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
      if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        if (state == BluetoothAdapter.STATE_ON) {
          showDeviceList();
          // If nothing has been found yet, this replaces the list just shown with the empty
          // message.
          showEmptyOrList();
          viewModel.startScan();
        } else if (state == BluetoothAdapter.STATE_OFF) {
          showMessage(R.string.message_enable_bluetooth);
          viewModel.stopScan();
        }
      }
    }
  };

  public static DeviceListFragment newInstance() {
    return new DeviceListFragment();
  }

  @Override
  public void k0(Bundle savedInstanceState) {
    super.k0(savedInstanceState);
    // The receiver registered here is unregistered in v0. The two calls must stay paired, because
    // unregistering a receiver that is not registered throws IllegalArgumentException.
    registerBluetoothReceiver();
    observeViewModel();
  }

  @Override
  public void l0(int requestCode, int resultCode, Intent data) {
    super.l0(requestCode, resultCode, data);

    // Only the Bluetooth enable request is handled here; results for any other request code are
    // ignored.
    if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_BLUETOOTH_ENABLE_SCAN) {
      viewModel.startScan();
    } else if (resultCode == Activity.RESULT_CANCELED && requestCode == REQUEST_BLUETOOTH_ENABLE_SCAN) {
      showMessage(R.string.message_enable_bluetooth);
    }
  }

  @Override
  public View u0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_device_list, container, false);
  }

  /**
   * Binds the message and list views and sets up the device list.
   */
  @Override
  public void P0(View view, Bundle savedInstanceState) {
    super.P0(view, savedInstanceState);

    emptyView = view.findViewById(R.id.view_empty_container);
    recyclerView = view.findViewById(R.id.recycler_view);

    // The adapter must exist before showEmptyOrList, which reads it.
    setupRecyclerView();
    showEmptyOrList();
  }

  @Override
  public void v0() {
    super.v0();
    unregisterBluetoothReceiver();
  }

  @Override
  public void N0() {
    super.N0();
    // Clears the entries from the previous scan before starting a new one.
    adapter.clear();

    viewModel.startScan();
  }

  private void observeViewModel() {
    viewModel = (DeviceListViewModel) new O_2(this).a(DeviceListViewModel.class);
    // initialize returns early once it has run, so calling it again does not add more sources.
    viewModel.initialize();
    viewModel.getDevicesLiveData().h(V(), devices -> onDevicesChanged((List<Device>) devices));
    viewModel.getScanStateLiveData().h(V(), status -> handleScanState((ScanStatus) status));
  }

  private void onDevicesChanged(List<Device> devices) {
    // A null list from the view model means the list is cleared, not that nothing changed.
    if (devices == null)
      adapter.clear();
    else
      adapter.setDevices(devices);
    showEmptyOrList();
  }

  /**
   * Reacts once to each scan status code reported by the scanner.
   */
  private void handleScanState(ScanStatus status) {
    // LiveData gives its latest value to each new observer, so markHandled stops a status from
    // being acted on twice.
    if (status == null || status.isHandled())
      return;

    switch (status.getCode()) {
      case 0:
        showDeviceList();
        status.markHandled();
        break;
      case 1:
        showLocationDisabledDialog();
        status.markHandled();
        break;
      case 2:
        requestLocationPermission();
        status.markHandled();
        break;
      case 3:
        showMessage(R.string.message_scan_no_results);
        status.markHandled();
        break;
      case 4:
        // Android 12+ needs the Bluetooth permissions, older versions need Bluetooth turned on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          requestScanPermission();
        } else {
          requestBluetoothEnable();
        }
        status.markHandled();
        break;
      case 5:
        showMessage(R.string.message_scan_starting_error);
        status.markHandled();
        break;
      case 6:
        // Below Android 12 this status is not marked handled, so it is checked again each time it
        // is delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          requestScanPermission();
          status.markHandled();
        }
        break;
      default:
        break;
    }

  }

  /**
   * Asks the user to turn location services on.
   */
  private void showLocationDisabledDialog() {
    f_2 host = j();
    // Throws NullPointerException with this message if the fragment is not attached.
    Objects.requireNonNull(host, "DeviceListFragment must be embedded in an activity context.");
    b_2.a_2 builder = new b_2.a_2((Context) host);
    builder
      .g(R.string.label_location_turned_off_title)
      .d(false)
      .m(R.string.label_location_turned_off_hint)
      .k(R.string.action_go_to_settings, (dialogInterface, i) -> {
        K1(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        dialogInterface.dismiss();
      })
      .i(R.string.action_not_now, (dialogInterface, i) -> {
        // Choosing "not now" closes the dialog and explains that location services are needed.
        dialogInterface.cancel();
        showMessage(R.string.message_location_services_necessary);
      });
    builder.a().show();
  }

  private void showDeviceList() {
    emptyView.setVisibility(View.GONE);
    // Clears the old message so it does not stay set while the list is shown.
    emptyView.setText(null);
    recyclerView.setVisibility(View.VISIBLE);
  }

  private void showEmptyOrList() {
    if (adapter.isEmpty())
      showMessage(R.string.message_no_devices_found);
    else
      showDeviceList();
  }

  /**
   * Asks the user to turn Bluetooth on.
   */
  private void requestBluetoothEnable() {
    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    // The user's answer comes back to l0 with REQUEST_BLUETOOTH_ENABLE_SCAN.
    M1(intent, REQUEST_BLUETOOTH_ENABLE_SCAN);
  }

  private void unregisterBluetoothReceiver() {
    Context context = j();
    Objects.requireNonNull(context, "DeviceListFragment must be embedded in an activity context.");
    context.unregisterReceiver(bluetoothReceiver);
  }

  @Override
  public void O0() {
    super.O0();
    // A NullPointerException from stopping the scan is printed and swallowed, so this callback
    // does not fail with it.
    try {
      viewModel.stopScan();
    } catch (final NullPointerException e) {
      e.printStackTrace();
    }
  }

  /**
   * Asks for the {@link Manifest.permission#BLUETOOTH_SCAN} and
   * {@link Manifest.permission#BLUETOOTH_CONNECT} permissions, or shows why they are needed.
   */
  private void requestScanPermission() {
    // When J1 is true, only the explanation is shown and no permission request is made.
    if (J1(Manifest.permission.BLUETOOTH_SCAN)) {
      showMessage(R.string.message_request_device_access);
    } else {
      // K0 reads grantResults by index, so it relies on this order of permissions.
      p1(new String[]{
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT},
        REQUEST_BLUETOOTH_SCAN);
    }
  }

  private void requestLocationPermission() {
    if (J1(Manifest.permission.ACCESS_COARSE_LOCATION)) {
      showMessage(R.string.message_request_location_access);
    } else {
      p1(new String[]{
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION},
        REQUEST_LOCATION_SCAN);
    }
  }

  @Override
  public void K0(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_BLUETOOTH_SCAN: {
        // Both permissions must be granted. The length check guards against an empty result array,
        // which is delivered when the request is interrupted.
        if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
          viewModel.startScan();
        } else {
          showMessage(R.string.message_request_device_access);
        }
        // Without this return the code would fall through into the location case.
        return;
      }
      case REQUEST_LOCATION_SCAN: {
        // Both location permissions are required, so granting only coarse location counts as a
        // refusal.
        if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
          viewModel.startScan();
        } else {
          showMessage(R.string.message_request_location_access);
        }
      }
    }
  }

  private void setupRecyclerView() {
    final LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
    recyclerView.setLayoutManager(layoutManager);
    // sets each line visually separated
    final d_2 dividerItemDecoration = new d_2(recyclerView.getContext(), layoutManager.v2());
    recyclerView.h(dividerItemDecoration);
    adapter = new DeviceListAdapter(this::onDeviceSelected);
    recyclerView.setAdapter(adapter);
  }

  private void onDeviceSelected(Device selected) {
    // Clears the stored last device before the new selection is returned.
    viewModel.disconnect();
    final Intent intent = new Intent();
    // The receiving activity reads the address under this exact key.
    intent.putExtra("extra_device_address", selected.getAddress());

    final Activity activity = j();
    Objects.requireNonNull(activity, "DeviceListFragment must be embedded in an activity context.");
    activity.setResult(Activity.RESULT_OK, intent);
    j().finish();
  }

  /**
   * Registers a {@link BluetoothAdapter#ACTION_STATE_CHANGED} {@link BroadcastReceiver} to handle bluetooth status.
   */
  private void registerBluetoothReceiver() {
    final Context context = j();
    Objects.requireNonNull(context, "DeviceListFragment must be embedded in an activity context.");
    // Only Bluetooth on/off state changes reach the receiver.
    context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
  }

  private void showMessage(int rstr) {
    // A message and the list are never shown at the same time.
    recyclerView.setVisibility(View.GONE);
    emptyView.setText(rstr);
    emptyView.setVisibility(View.VISIBLE);
  }
}
