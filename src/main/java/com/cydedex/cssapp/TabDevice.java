/*
 * Fragment for the device tab: it lists the phone's paired Bluetooth devices, lets the user
 * connect to the one selected in the list, calibrate it, open the log screen or quit, and shows
 * connection and calibration state as text and green or red panels. onCreateView inflates the
 * layout, FindViews binds the buttons and widgets, and PopulateView renders currentDevice; the
 * list and its adapter are built later, in onActivityCreated. Each button handler calls the static
 * CSMeasurementControl and then calls PopulateView again, which also records this tab as
 * CSGuiLink.activeTab 0.
 */
package com.cydedex.cssapp;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.cssapp.Bluetooth.BTPairedDeviceAdapter;
import com.cydedex.cssapp.CSDevice.CSDevice;

import java.util.ArrayList;

public class TabDevice extends Fragment implements RecyclerViewClickListener
{
    private View rootView;
    RecyclerView rvDevices;
    /**
     * Created in SetupRecyclerViewForDeviceList; its selectedDevice is the device the connect
     * button tries to connect to.
     */
    private BTPairedDeviceAdapter deviceAdapter;

    private TextView txtVersion;
    private TextView txtConnectedDevice;

    private ImageView panelCalibrate;
    private ImageView panelConnect;

    private CSDevice selectedDevice;

    private void HandleDeviceClicked(CSDevice selectedDevice)
    {
        this.selectedDevice = selectedDevice;
    }

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public TabDevice() {
        // Required empty public constructor
    }

    /**
     * Stores the two strings in the arguments Bundle, where onCreate reads them back; the system
     * keeps a fragment's arguments when it recreates the fragment, unlike constructor parameters.
     */
    public static TabDevice newInstance(String param1, String param2) {
        TabDevice fragment = new TabDevice();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Keeps this fragment object across configuration changes such as rotation, so
        // currentDevice and the adapter persist while the view is rebuilt and PopulateView shows
        // the earlier state again.
        setRetainInstance(true);
    }

    /**
     * Fills the list with the devices from CSDevice.FindAllPairedDevices and passes this fragment
     * to the adapter as its click listener; it reads rootView, so it must run after onCreateView.
     */
    private void SetupRecyclerViewForDeviceList()
    {
        rvDevices = (RecyclerView) rootView.findViewById(R.id.rvDevices);
        ArrayList<CSDevice> BT_devices = CSDevice.FindAllPairedDevices(this.rootView.getContext());
        deviceAdapter = new BTPairedDeviceAdapter(BT_devices, this);
        rvDevices.setAdapter(deviceAdapter);
        rvDevices.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_tab_device, container, false);

        // FindViews must come first: PopulateView writes to txtConnectedDevice and the panels,
        // which stay null until FindViews binds them.
        FindViews();
        PopulateView();

        txtVersion.setText("Version:" + "1.9");

        return rootView;
    }

    /**
     * The device from the last successful connect through the connect button, or null;
     * PopulateView renders from it.
     */
    CSDevice currentDevice;
    public void PopulateView()
    {
        // Null means nothing is connected yet or the last connect failed; the label then shows the
        // UI_Connected text followed by ":---" and the panels keep whatever background they had.
        if (currentDevice == null)
        {
            txtConnectedDevice.setText(getResources().getString(R.string.UI_Connected) + ":---");
        }
        else
        {
            if (currentDevice.connected)
            {
                panelConnect.setBackgroundColor(Color.GREEN);
                txtConnectedDevice.setText(getResources().getString(R.string.UI_Connected) + ":" + currentDevice.getDeviceName());
            }
            else
            {
                panelConnect.setBackgroundColor(Color.RED);
                txtConnectedDevice.setText(getResources().getString(R.string.UI_Connected) + ":---");
            }

            // The calibration panel follows currentDevice's own flag, whether or not that device
            // is connected.
            if (currentDevice.calibrated)
                panelCalibrate.setBackgroundColor(Color.GREEN);
            else
                panelCalibrate.setBackgroundColor(Color.RED);
        }

        // Records that the device tab is the one showing; TabDots sets 3 in the same way.
        CSGuiLink.activeTab = 0;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is built here rather than in onCreateView, so deviceAdapter stays null until
        // the activity has been created.
        SetupRecyclerViewForDeviceList();
    }

    protected void FindViews()
    {
        Button btnConnect = (Button)rootView.findViewById(R.id.btnConnect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnConnect_Action();
            }
        });

        Button btnCalibrate = (Button)rootView.findViewById(R.id.btnCalibrate);
        btnCalibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCalibrate_Action();
            }
        });

        Button btnLog = (Button)rootView.findViewById(R.id.btnLog);
        btnLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnLog_Action();
            }
        });

        Button btnQuit = (Button)rootView.findViewById(R.id.btnQuit);
        btnQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnQuit_Action();
            }
        });

        txtConnectedDevice = (TextView)rootView.findViewById(R.id.txtConnectedDevice);
        txtVersion = (TextView)rootView.findViewById(R.id.txtVersion);

        panelConnect = (ImageView)rootView.findViewById(R.id.panelConnect);
        panelCalibrate = (ImageView)rootView.findViewById(R.id.panelCalibrate);
    }

    private void btnConnect_Action()
    {
        // With no device chosen in the list, the click does nothing and the view is not refreshed.
        if (deviceAdapter.selectedDevice != null)
        {
            // A return of 0 counts as success; any other value clears currentDevice, so the label
            // falls back to ":---".
            if (CSMeasurementControl.Connect(deviceAdapter.selectedDevice) == 0)
            {
                currentDevice = deviceAdapter.selectedDevice;
            }
            else
            {
                currentDevice = null;
            }
            PopulateView();
        }
    }

    private void btnCalibrate_Action()
    {
        // Calibration is attempted only when CSMeasurementControl holds a device; PopulateView
        // then shows the calibrated flag of currentDevice.
        if (CSMeasurementControl.device != null)
        {
            CSMeasurementControl.Calibrate();
            PopulateView();
        }
    }

    private void btnLog_Action()
    {
        // Starts the Log activity on top of the hosting activity.
        Intent LogIntent = new Intent(getActivity(), Log.class);
        startActivity(LogIntent);
    }

    private void btnQuit_Action()
    {
        // Disconnects the measurement device before asking CSGuiLink to quit the app.
        CSMeasurementControl.Disconnect();
        CSGuiLink.QuitApp();
    }


    @Override
    public void RecyclerViewListClicked(View v, int position, CSDevice device)
    {
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
