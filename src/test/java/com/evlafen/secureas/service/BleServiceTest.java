/*
 * Exercises the Bluetooth service through the app and through raw host notifications. It covers
 * odd reply framing, short replies, command and connection timeouts, Bluetooth being switched off,
 * restarts, disconnects and repeated connects. Timing tests move the clock with pass and then look
 * for the failure broadcast or toast, so the windows chosen bound each timeout.
 */
package com.evlafen.secureas.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.view.View;

import com.evlafen.secureas.AppTest;
import com.evlafen.secureas.R;
import com.evlafen.secureas.activity.MainActivity;
import com.evlafen.secureas.model.API;
import com.evlafen.secureas.model.APIMode;
import com.evlafen.secureas.model.CMD;
import com.evlafen.secureas.stubs.AlarmHost;
import com.evlafen.secureas.tool.BleHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** The Bluetooth link's replies, failures and timeouts. */
public class BleServiceTest extends AppTest {

    /**
     * This looks through every broadcast the app has sent since the test began, so once a failure
     * has been broadcast it stays true.
     */
    private boolean failureBroadcast() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (BleService.BLE_CHANGE_DATA_FAIL.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** The GATT clients the app has opened to the host. */
    private static List<BluetoothGatt> gatts() {
        // Robolectric records each GATT client opened to the host's address, and the tests read
        // index 0 as the first one.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AlarmHost.ADDRESS)).getBluetoothGatts();
    }

    @Test
    public void replyWhoseCrcHoldsAaIsRead() {
        host.delay = "45";
        ActivityController<MainActivity> main = connectedMain("");
        click(main.get(), R.id.main_setting_layout);
        assertEquals("45s", shown(main.get().getWindow().getDecorView(), R.id.setting_alarm_delay_txt));
    }

    @Test
    public void doubledHeaderReplyIsRead() {
        View root = connectedMain("").get().getWindow().getDecorView();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // A stray 0xAA goes ahead of a full -P1 frame, and all of it arrives as one notification,
        // so the reader must skip the extra header and still find the LED on.
        frame.write(0xAA);
        for (byte[] packet : BleHandler.getCharacteristicValue("-P1")) {
            frame.write(packet, 0, packet.length);
        }
        host.sendRaw(frame.toByteArray());
        idle();
        assertEquals(text(R.string.on), shown(root, R.id.home_status_led_btn));
    }

    @Test
    public void tooShortReplyFails() {
        connectedMain("");
        host.sendRaw(new byte[] {(byte) 0xAA, 0x00});
        idle();
        assertEquals(text(R.string.operation_fail), toast());
    }

    @Test
    public void unansweredCommandFailsAfterFiveSecondsExceptInternalExternal() {
        ActivityController<MainActivity> main = connectedMain("");
        // The flag is set after connecting, so the link stays up but no frame is answered.
        host.silent = true;
        click(main.get(), R.id.main_setting_layout);
        click(main.get(), R.id.setting_external_siren_switch);
        pass(5000);
        assertFalse(failureBroadcast());

        click(main.get(), R.id.main_home_layout);
        click(main.get(), R.id.home_armed_mode_btn);
        pass(4900);
        assertFalse(failureBroadcast());
        // No failure at 4.9 s but one by 5.1 s places the mode command's timeout near 5 s.
        pass(200);
        assertTrue(failureBroadcast());
        assertEquals(text(R.string.operation_fail), toast());
    }

    @Test
    public void unansweredConnectionTimesOut() {
        // The flag is set before connecting, so the host never reports the connection and only the
        // 10 s timeout can end it.
        host.silent = true;
        connectedMain("");
        pass(10000);
        assertEquals(text(R.string.connect_fail), toast());
        assertFalse(app.isConnect());
    }

    @Test
    public void bluetoothOffDisconnectsAndIsReported() {
        ActivityController<MainActivity> main = connectedMain("");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertFalse(app.isConnect());

        // With the link down, the mode button must open a dialog, and the host stays disarmed (0).
        click(main.get(), R.id.home_armed_mode_btn);
        assertTrue(dialog().isShowing());
        assertEquals(0, host.mode);
    }

    @Test
    public void restartWithoutIntentAndStartWithoutAdapterDoNotCrash() {
        BleService service = Robolectric.buildService(BleService.class).create().get();
        // A sticky restart passes a null intent, and the service must handle it and return
        // START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 1));

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        service = Robolectric.buildService(BleService.class).create().get();
        service.onStartCommand(new Intent(BleService.ACTION_CONNECT), 0, 1);
        assertEquals(text(R.string.not_supported_sdk_hint), toast());
    }

    @Test
    public void cleanDisconnectIsReported() {
        connectedMain("");
        shadowOf(gatts().get(0)).notifyDisconnection(AlarmHost.ADDRESS);
        idle();
        assertFalse(app.isConnect());
        assertEquals(text(R.string.connect_fail), toast());
    }

    @Test
    public void repeatedRequestsWhileConnectingCloseTheEarlierClient() {
        host.silent = true;
        connectedMain("");
        app.requestAPI(new API(CMD.get_volume, "1"), APIMode.BT);
        app.requestAPI(new API(CMD.get_volume, "1"), APIMode.BT);
        pass(1500);
        // The first connect and the two requests open three clients while none connects, and the
        // two earlier ones must be closed.
        assertEquals(3, gatts().size());
        assertTrue(shadowOf(gatts().get(0)).isClosed());
        assertTrue(shadowOf(gatts().get(1)).isClosed());
    }
}
