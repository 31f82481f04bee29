/*
 * Drives MainActivity under Robolectric through the user's jobs: switching tabs, picking and
 * connecting a paired device, calibrating, opening the log, quitting, measuring paper, solid and
 * tint on the Dots tab, sampling with the device's button, and changing settings. Each test first
 * clears static state and pairs DeviceStandIn. Every UI action is followed by AppHost.Settle, so
 * work that other threads post to the main looper has run before the asserts. Small helpers find
 * views by id and read their text or background colour.
 */
package com.cydedex.cssapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.cydedex.cssapp.CSDevice.CSDevice;
import com.cydedex.cssapp.Color.ColorEngine;
import com.cydedex.cssapp.Color.ColorEnumerations;
import com.cydedex.cssapp.Color.Lab;
import com.cydedex.cssapp.Color.MeasurementConfig;
import com.cydedex.cssapp.Color.Spectral;
import com.cydedex.cssapp.stubs.AppHost;
import com.cydedex.cssapp.stubs.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


/**
 * The app's jobs, run as the start runs them: MainActivity under Robolectric, the device's
 * stand-in paired.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest
{
    /**
     * This is a 31-point reflectance curve at 10 nm steps from 400 to 700 nm. It is 0.8 up to 550
     * nm, falls through 0.6, 0.4 and 0.2, and is 0.05 from 590 nm on, so it absorbs red light as
     * cyan ink does.
     */
    static final float[] CYAN = {0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f,
            0.8f, 0.8f, 0.6f, 0.4f, 0.2f, 0.05f, 0.05f, 0.05f, 0.05f, 0.05f, 0.05f, 0.05f, 0.05f, 0.05f, 0.05f, 0.05f, 0.05f};

    private DeviceStandIn standIn;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Static fields survive from test to test, so the Bluetooth link, the held device and the log
     * text are cleared before pairing. Pairing happens before the activity is set up, so the
     * Device tab's first list already shows the paired devices.
     */
    @Before
    public void Start() throws Exception
    {
        CSDevice.bt = null;
        CSMeasurementControl.device = null;
        Log.logText = "";
        standIn = DeviceStandIn.Pair();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AppHost.Settle();
    }

    /**
     * Disconnect leaves CSMeasurementControl.device set; Start clears it for the next test.
     */
    @After
    public void Stop()
    {
        CSMeasurementControl.Disconnect();
    }

    /**
     * Checks what onCreate and onResume wire up: the activity link, the colour context, and the
     * default M1 condition from the saved preferences. It then checks that activeTab follows the
     * shown tab, going 0, 3 and back to 0.
     */
    @Test
    public void StartShowsDeviceTabThenDotsTab() throws Exception
    {
        assertSame(activity, CSGuiLink.mainActivity);
        assertNotNull(ColorEngine.context);
        assertEquals(ColorEnumerations.MeasurementCondition.M1, Session.config().measurementCondition);
        assertNotNull(activity.findViewById(R.id.rvDevices));
        assertEquals(0, CSGuiLink.activeTab);

        ShowTab(MainActivity.TAB_DOTS);
        assertEquals("---", Text(R.id.txtDensityPaper));
        // The Device fragment is detached while Dots is shown, so its list can no longer be found.
        assertNull(activity.findViewById(R.id.rvDevices));
        assertEquals(3, CSGuiLink.activeTab);

        ShowTab(MainActivity.TAB_DEVICE);
        assertEquals(0, CSGuiLink.activeTab);
    }

    /**
     * Two devices are listed. Picking a row turns it cyan, and picking another turns the first
     * back to white, so only one row is highlighted at a time.
     */
    @Test
    public void PairedDevicesAreListedAndPickedRowIsHighlighted() throws Exception
    {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvDevices);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = PickRow(DeviceStandIn.NAME);
        assertEquals(Color.CYAN, ((ColorDrawable) row.getBackground()).getColor());
        View other = PickRow(DeviceStandIn.SILENT_NAME);
        assertEquals(Color.CYAN, ((ColorDrawable) other.getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) RowNamed(DeviceStandIn.NAME).getBackground()).getColor());
    }

    /**
     * Connect with no row picked holds nothing. The first real connect asks DeviceStandIn for
     * three matrix sets. A reconnect keeps the count at 3, so the sets come from a cache, and the
     * spectrum still reads correctly.
     */
    @Test
    public void ConnectRunsHandshakeAndLoadsMatricesFromCacheNextTime() throws Exception
    {
        Click(R.id.btnConnect);
        assertEquals("Connected:---", Text(R.id.txtConnectedDevice));
        assertNull(CSMeasurementControl.device);

        Connect(DeviceStandIn.NAME);
        assertEquals("Connected:" + DeviceStandIn.NAME, Text(R.id.txtConnectedDevice));
        assertEquals(Color.GREEN, PanelColor(R.id.panelConnect));
        assertEquals(3, standIn.matrixRequests);

        Click(R.id.btnConnect);
        assertEquals("Connected:" + DeviceStandIn.NAME, Text(R.id.txtConnectedDevice));
        assertEquals(3, standIn.matrixRequests);
        standIn.Place(0.9f);
        // With a flat 0.9 sample, point 10 of the spectrum (500 nm) must come back as 0.9, which
        // shows the loaded matrices convert raw readings correctly.
        assertEquals(0.9f, CSMeasurementControl.TriggerSpot().data[10], 1e-4f);
    }

    /**
     * With lostMatrixSet set to 1, the first connect still asks for 3 sets and measures correctly.
     * The reconnect asks for 3 more, so the count reaches 3 + 3 = 6, unlike the plain reconnect
     * above, which stays at 3.
     */
    @Test
    public void ConnectWithALostMatrixSetKeepsTheOtherSetsAndDownloadsAgain() throws Exception
    {
        standIn.lostMatrixSet = 1;
        Connect(DeviceStandIn.NAME);
        assertEquals(3, standIn.matrixRequests);
        standIn.Place(0.9f);
        assertEquals(0.9f, CSMeasurementControl.TriggerSpot().data[10], 1e-4f);

        Click(R.id.btnConnect);
        assertEquals("Connected:" + DeviceStandIn.NAME, Text(R.id.txtConnectedDevice));
        assertEquals(6, standIn.matrixRequests);
    }

    /**
     * A device that never answers leaves nothing held, keeps the "---" placeholder and shows the
     * connection-failed toast.
     */
    @Test
    public void ConnectToSilentDeviceFails() throws Exception
    {
        Connect(DeviceStandIn.SILENT_NAME);
        assertEquals("Connected:---", Text(R.id.txtConnectedDevice));
        assertEquals(activity.getString(R.string.INFO_DeviceConnectionFailed), ShadowToast.getTextOfLatestToast());
        assertNull(CSMeasurementControl.device);
    }

    /**
     * Without a device, calibrating leaves the panel colour unchanged. With a device, calibrating
     * on a 0.9 white sample turns the panel green and on a 0.1 dark sample turns it red.
     */
    @Test
    public void CalibrateIsGreenOnWhiteAndRedOnDark() throws Exception
    {
        int before = PanelColor(R.id.panelCalibrate);
        Click(R.id.btnCalibrate);
        assertEquals(before, PanelColor(R.id.panelCalibrate));

        Connect(DeviceStandIn.NAME);
        standIn.Place(0.9f);
        Click(R.id.btnCalibrate);
        assertEquals(Color.GREEN, PanelColor(R.id.panelCalibrate));
        standIn.Place(0.1f);
        Click(R.id.btnCalibrate);
        assertEquals(Color.RED, PanelColor(R.id.panelCalibrate));
    }

    /**
     * Robolectric only records the started intent, so the test builds the Log screen from that
     * intent and checks that the handshake's step "Connection 10/10" reached Log.logText.
     */
    @Test
    public void LogShowsConnectionSteps() throws Exception
    {
        Connect(DeviceStandIn.NAME);
        Click(R.id.btnLog);
        Intent started = shadowOf(activity).getNextStartedActivity();
        Activity log = Robolectric.buildActivity(Log.class, started).setup().get();
        String text = ((TextView) log.findViewById(R.id.txtLog)).getText().toString();
        assertTrue(text, text.contains("Connection 10/10"));
    }

    /**
     * Quit finishes the activity and disconnects. The device object stays held, but it is no
     * longer connected and a scan on it returns 1 instead of 0.
     */
    @Test
    public void QuitDisconnectsAndCloses() throws Exception
    {
        Connect(DeviceStandIn.NAME);
        Click(R.id.btnQuit);
        assertTrue(activity.isFinishing());
        assertFalse(CSMeasurementControl.device.connected);
        assertEquals(1, CSMeasurementControl.device.TriggerScan(20, 0));
    }

    /**
     * Without a device, the paper button keeps "---". After connecting, it measures paper at 0.9,
     * solid CYAN and a tint halfway between them. The paper density is -log10(0.9) ≈ 0.046.
     * Because the tint's reflectance is the mean of paper and solid, its filtered reflectance is
     * the same mean, so Murray–Davies gives a 50% dot area.
     */
    @Test
    public void MeasurePaperSolidTintAndReset() throws Exception
    {
        ShowTab(MainActivity.TAB_DOTS);
        Click(R.id.btnPaper);
        assertEquals("---", Text(R.id.txtDensityPaper));

        ShowTab(MainActivity.TAB_DEVICE);
        Connect(DeviceStandIn.NAME);
        ShowTab(MainActivity.TAB_DOTS);
        float[] tint = new float[31];
        // Averaging point by point gives, for example, (0.9 + 0.05) / 2 = 0.475 at 600 nm.
        for (int i = 0; i < tint.length; i++)
            tint[i] = (0.9f + CYAN[i]) / 2;
        standIn.Place(0.9f);
        Click(R.id.btnPaper);
        standIn.Place(CYAN);
        Click(R.id.btnSolid);
        standIn.Place(tint);
        Click(R.id.btnTint);

        // The expected text is formatted the same way as the view, so the check holds whatever
        // decimal separator the locale uses.
        assertEquals(String.format("%.3f", 0.046), Text(R.id.txtDensityPaper));
        TabDots dots = TabDots();
        assertEquals(ColorEnumerations.CMYKName.Cyan, dots.solidDensities.majorChannel);
        assertEquals(String.format("%.3f", dots.solidDensities.MajorDensity()), Text(R.id.txtDensitySolid));
        int solid = PanelColor(R.id.panelSolid);
        // The solid panel must look cyan: red below 60, green and blue above 150.
        assertTrue(Integer.toHexString(solid), Color.blue(solid) > 150 && Color.green(solid) > 150 && Color.red(solid) < 60);
        assertNotEquals(0, PanelColor(R.id.panelTint));
        // Swapping a decimal comma for a point lets the text parse in locales that write "50,0%".
        float dotArea = Float.parseFloat(Text(R.id.txtDotArea).replace("%", "").replace(',', '.'));
        assertEquals(50.0f, dotArea, 0.5f);

        Click(R.id.btnReset);
        assertEquals("---", Text(R.id.txtDensityPaper));
        assertEquals("---", Text(R.id.txtDensitySolid));
        assertEquals("---", Text(R.id.txtDensityTint));
        assertEquals("---", Text(R.id.txtDotArea));
    }

    /**
     * Each button press fills the next Dots field in order, paper and then solid, but only while
     * Dots is the shown tab. A press on the Device tab is ignored, so the tint stays "---".
     */
    @Test
    public void DeviceButtonSamplesPaperThenSolidOnDotsTabOnly() throws Exception
    {
        Connect(DeviceStandIn.NAME);
        ShowTab(MainActivity.TAB_DOTS);
        standIn.Place(0.9f);
        Press(R.id.txtDensityPaper);
        assertEquals(String.format("%.3f", 0.046), Text(R.id.txtDensityPaper));
        standIn.Place(CYAN);
        Press(R.id.txtDensitySolid);
        assertEquals(ColorEnumerations.CMYKName.Cyan, TabDots().solidDensities.majorChannel);
        assertEquals("---", Text(R.id.txtDensityTint));

        ShowTab(MainActivity.TAB_DEVICE);
        // This press cannot change txtConnectedDevice, so Press runs all ten of its Settle rounds,
        // giving a late sample time to arrive before the tint is checked.
        Press(R.id.txtConnectedDevice);
        ShowTab(MainActivity.TAB_DOTS);
        assertEquals("---", Text(R.id.txtDensityTint));
    }

    /** Presses the device's button and waits up to 3 s for the view to change. */
    private void Press(int id) throws Exception
    {
        String before = Text(id);
        standIn.PressButton();
        // The press reaches the UI thread from the message manager's thread after a delay, so
        // Settle is repeated while the watched text is unchanged, at most ten times.
        for (int i = 0; i < 10 && Text(id).equals(before); i++)
            AppHost.Settle();
    }

    /**
     * Goes through the real Settings screen. It pauses MainActivity, sets four list preferences,
     * leaves, and resumes MainActivity so that onResume copies the values into Session.config. It
     * then checks that the next solid uses M2, D65, 10° and Status E: its a* matches a direct
     * calculation with that config, differs by more than 0.1 from the default config's a*, and its
     * yellow density is the Status E one.
     */
    @Test
    public void SettingsChangeConfigAndNextMeasurement() throws Exception
    {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Pausing first means the later resume runs onResume, and with it
        // ColorEngine.SyncPreference.
        controller.pause();
        ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class, started).setup();
        String[][] picks = {{"measurementCondition", "M2"}, {"illuminant", "D65"}, {"standardObserver", "10Degree"}, {"status", "E"}};
        for (String[] pick : picks)
            ((ListPreference) settings.get().findPreference(pick[0])).setValue(pick[1]);
        // onBackPressed only marks the screen as finishing, so the controller drives the rest of
        // its lifecycle.
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        controller.resume();

        MeasurementConfig config = Session.config();
        assertEquals(ColorEnumerations.MeasurementCondition.M2, config.measurementCondition);
        assertEquals(ColorEnumerations.Illuminant.D65, config.illuminant);
        assertEquals(ColorEnumerations.Observer.TENDEGREE, config.observer);
        assertEquals(ColorEnumerations.Status.E, config.status);

        Connect(DeviceStandIn.NAME);
        ShowTab(MainActivity.TAB_DOTS);
        standIn.Place(CYAN);
        Click(R.id.btnSolid);
        // The CYAN sample is still in place, so this scan reads the spectrum that the solid was
        // measured from.
        Spectral spectral = CSMeasurementControl.TriggerSpot();
        Lab expected = ColorEngine.CalculateAbsoluteLAB(spectral, config);
        Lab d50 = ColorEngine.CalculateAbsoluteLAB(spectral, new MeasurementConfig());
        TabDots dots = TabDots();
        assertEquals(expected.a, dots.solidLab.a, 1e-4);
        assertNotEquals(d50.a, dots.solidLab.a, 0.1);
        assertEquals(ColorEngine.CalculateDensity(spectral, ColorEnumerations.CMYKName.Yellow, ColorEnumerations.Status.E),
                dots.solidDensities.getY(), 1e-5);
    }

    /**
     * Settle after every click lets handlers that post more work finish before the test asserts.
     */
    private void Click(int id) throws InterruptedException
    {
        activity.findViewById(id).performClick();
        AppHost.Settle();
    }

    private String Text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int PanelColor(int id)
    {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private void ShowTab(String tag) throws InterruptedException
    {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        AppHost.Settle();
    }

    /**
     * Finds the fragment by its tab tag, the same way CSGuiLink.ReportIncoming does.
     */
    private TabDots TabDots()
    {
        return (TabDots) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_DOTS);
    }

    /**
     * Searches only the rows laid out as children, and fails the test when none shows that name.
     */
    private View RowNamed(String name)
    {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvDevices);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i)).getText().toString().equals(name))
                return list.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    private View PickRow(String name) throws InterruptedException
    {
        RowNamed(name).performClick();
        AppHost.Settle();
        // Returns the row found after settling rather than the view that was clicked.
        return RowNamed(name);
    }

    /**
     * A row must be picked first; as the first click in the connect test shows, Connect without
     * one holds no device.
     */
    private void Connect(String name) throws InterruptedException
    {
        PickRow(name);
        Click(R.id.btnConnect);
    }
}
