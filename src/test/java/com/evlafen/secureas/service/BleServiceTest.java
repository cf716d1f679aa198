package com.evlafen.secureas.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import com.evlafen.secureas.AppTest;
import com.evlafen.secureas.R;
import com.evlafen.secureas.activity.MainActivity;
import com.evlafen.secureas.tool.BleHandler;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;

/** Job 14: the Bluetooth link's replies, failures and timeouts. */
public class BleServiceTest extends AppTest {

    private boolean failureBroadcast() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (BleService.BLE_CHANGE_DATA_FAIL.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void doubledHeaderReplyIsRead() {
        View root = connectedMain("").get().getWindow().getDecorView();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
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
        host.silent = true;
        click(main.get(), R.id.main_setting_layout);
        click(main.get(), R.id.setting_external_siren_switch);
        pass(5000);
        assertFalse(failureBroadcast());

        click(main.get(), R.id.main_home_layout);
        click(main.get(), R.id.home_armed_mode_btn);
        pass(4900);
        assertFalse(failureBroadcast());
        pass(200);
        assertTrue(failureBroadcast());
        assertEquals(text(R.string.operation_fail), toast());
    }

    @Test
    public void unansweredConnectionTimesOut() {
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

        click(main.get(), R.id.home_armed_mode_btn);
        assertTrue(dialog().isShowing());
        assertEquals(0, host.mode);
    }
}
