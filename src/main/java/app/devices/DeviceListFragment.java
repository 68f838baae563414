/*
 * Shows the Bluetooth devices found by a scan and returns the one the user taps to the host
 * activity, as its address under "extra_device_address" with RESULT_OK, then finishes that
 * activity. The view model supplies the device list and a stream of scan statuses. onStart starts
 * a scan and onStop stops it, while a Bluetooth state receiver restarts or stops the scan when the
 * radio is switched on or off. Each status code is turned into one action: showing the list, a
 * location dialog, a permission request, a Bluetooth enable request or a text message. The list
 * and the message text share one spot on screen, and showDeviceList and showMessage switch between
 * them.
 */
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;

import app.bluetooth.ScanStatus;
import com.sollavia.doorpilot1.R;
import com.sollavia.doorpilot1.data.models.Device;

import java.util.List;
import java.util.Objects;

public class DeviceListFragment extends Fragment {
  /**
   * The request codes must stay distinct because onActivityResult and onRequestPermissionsResult tell requests apart only by these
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
  /**
   * Only STATE_ON and STATE_OFF act; intermediate states and the -1 default for a missing extra
   * fall through both branches. Turning on shows the list or the empty message, depending on what
   * the adapter holds, then scans again.
   */
  private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
      if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        if (state == BluetoothAdapter.STATE_ON) {
          showDeviceList();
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
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The receiver registered here is unregistered in onDestroy. The two calls must stay paired, because
    // unregistering a receiver that is not registered throws IllegalArgumentException.
    registerBluetoothReceiver();
    // This runs after onViewCreated, so getViewLifecycleOwner is available here and the adapter
    // already exists when the first list arrives.
    observeViewModel();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Results for other request codes are ignored; a cancelled enable request leaves the scan
    // stopped and explains why.
    if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_BLUETOOTH_ENABLE_SCAN) {
      viewModel.startScan();
    } else if (resultCode == Activity.RESULT_CANCELED && requestCode == REQUEST_BLUETOOTH_ENABLE_SCAN) {
      showMessage(R.string.message_enable_bluetooth);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_device_list, container, false);
  }

  /**
   * Binds the message and list views and sets up the device list.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    emptyView = view.findViewById(R.id.view_empty_container);
    recyclerView = view.findViewById(R.id.recycler_view);

    setupRecyclerView();
    // On first creation the adapter is empty, so this shows the no-devices message until a scan
    // posts results.
    showEmptyOrList();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The receiver registered in onActivityCreated is released here, when the fragment is
    // destroyed rather than when its view is.
    unregisterBluetoothReceiver();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Rows from an earlier visit are cleared before the new scan, so only devices found by this
    // scan are listed.
    adapter.clear();

    viewModel.startScan();
  }

  private void observeViewModel() {
    // Scoping to the fragment keeps the same view model across configuration changes; initialize
    // returns early once set up, so the scanner source is not added a second time.
    viewModel = new ViewModelProvider(this).get(DeviceListViewModel.class);
    viewModel.initialize();
    viewModel.getDevicesLiveData().observe(getViewLifecycleOwner(), devices -> onDevicesChanged((List<Device>) devices));
    viewModel.getScanStateLiveData().observe(getViewLifecycleOwner(), status -> handleScanState((ScanStatus) status));
  }

  /**
   * A null list, passed through from the scanner by the view model, empties the adapter the same
   * way as a list with no entries.
   */
  private void onDevicesChanged(List<Device> devices) {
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
    // A re-attached observer is handed the latest status again, so the handled flag keeps a dialog
    // or permission request from being shown twice for the same status.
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
        // Android 12+ needs the Bluetooth permissions before Bluetooth can be asked to turn on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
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
        // Before Android 12 this code does nothing and is not marked handled; the default branch
        // likewise leaves unknown codes unmarked.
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
    FragmentActivity host = getActivity();
    Objects.requireNonNull(host, "DeviceListFragment must be embedded in an activity context.");
    AlertDialog.Builder builder = new AlertDialog.Builder(host);
    // The dialog cannot be dismissed by back or outside taps, so the user must pick settings or
    // decline, and declining leaves the location message on screen.
    builder
      .setMessage(R.string.label_location_turned_off_hint)
      .setCancelable(false)
      .setTitle(R.string.label_location_turned_off_title)
      .setPositiveButton(R.string.action_go_to_settings, (dialogInterface, i) -> {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        dialogInterface.dismiss();
      })
      .setNegativeButton(R.string.action_not_now, (dialogInterface, i) -> {
        dialogInterface.cancel();
        showMessage(R.string.message_location_services_necessary);
      });
    builder.create().show();
  }

  private void showDeviceList() {
    emptyView.setVisibility(View.GONE);
    // The text is cleared as well, so a stale message does not remain behind the list.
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
    // The user's answer comes back to onActivityResult with REQUEST_BLUETOOTH_ENABLE_SCAN.
    startActivityForResult(intent, REQUEST_BLUETOOTH_ENABLE_SCAN);
  }

  private void unregisterBluetoothReceiver() {
    Context context = getActivity();
    Objects.requireNonNull(context, "DeviceListFragment must be embedded in an activity context.");
    context.unregisterReceiver(bluetoothReceiver);
  }

  /**
   * Stopping here pairs with the startScan in onStart, so the scan runs only while the fragment is
   * started.
   */
  @Override
  public void onStop() {
    super.onStop();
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
    // When shouldShowRequestPermissionRationale is true, only the explanation is shown and no permission request is made.
    if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)) {
      showMessage(R.string.message_request_device_access);
    } else {
      // onRequestPermissionsResult reads grantResults by index, so it relies on this order of permissions.
      requestPermissions(new String[]{
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT},
        REQUEST_BLUETOOTH_SCAN);
    }
  }

  private void requestLocationPermission() {
    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
      showMessage(R.string.message_request_location_access);
    } else {
      // The order, coarse then fine, matches the indexes read in onRequestPermissionsResult.
      requestPermissions(new String[]{
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION},
        REQUEST_LOCATION_SCAN);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_BLUETOOTH_SCAN: {
        // Both permissions must be granted; an interrupted request delivers an empty array, which
        // the length check sends to the message branch. The return keeps this case from falling
        // into the location case.
        if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
          viewModel.startScan();
        } else {
          showMessage(R.string.message_request_device_access);
        }
        return;
      }
      case REQUEST_LOCATION_SCAN: {
        if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
          viewModel.startScan();
        } else {
          showMessage(R.string.message_request_location_access);
        }
      }
    }
  }

  private void setupRecyclerView() {
    // The adapter is created here, in onViewCreated, which comes before onActivityCreated and
    // onStart, the first places that use it.
    final LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
    recyclerView.setLayoutManager(layoutManager);
    // sets each line visually separated
    final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
    recyclerView.addItemDecoration(dividerItemDecoration);
    adapter = new DeviceListAdapter(this::onDeviceSelected);
    recyclerView.setAdapter(adapter);
  }

  private void onDeviceSelected(Device selected) {
    // The stored last device is cleared before the result is set, and only the address travels
    // back in the result intent.
    viewModel.clearLastDevice();
    final Intent intent = new Intent();
    intent.putExtra("extra_device_address", selected.getAddress());

    final Activity activity = getActivity();
    Objects.requireNonNull(activity, "DeviceListFragment must be embedded in an activity context.");
    activity.setResult(Activity.RESULT_OK, intent);
    getActivity().finish();
  }

  /**
   * Registers a {@link BluetoothAdapter#ACTION_STATE_CHANGED} {@link BroadcastReceiver} to handle bluetooth status.
   */
  private void registerBluetoothReceiver() {
    final Context context = getActivity();
    Objects.requireNonNull(context, "DeviceListFragment must be embedded in an activity context.");
    context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
  }

  /**
   * Hides the list and shows the given string resource in its place.
   */
  private void showMessage(int messageResId) {
    recyclerView.setVisibility(View.GONE);
    emptyView.setText(messageResId);
    emptyView.setVisibility(View.VISIBLE);
  }
}
