/*
 * Checks the devices tab against the host's sensor table and checks that edits on the sensor
 * screen go back to the host and to the list. Area 04 is added before connecting, so the list
 * holds the host's three starting sensors plus one with type id E. A second test calls the adapter
 * directly to check a reused row view.
 */
package com.evlafen.secureas.fragment;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evlafen.secureas.AppTest;
import com.evlafen.secureas.R;
import com.evlafen.secureas.activity.MainActivity;
import com.evlafen.secureas.activity.SensorSettingActivity;
import com.evlafen.secureas.adapter.SensorAdapter;
import com.evlafen.secureas.model.Sensor;
import com.evlafen.secureas.util.DataUtil;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The devices tab lists the sensors; the sensor screen renames them and sets their mode. */
public class DeviceFragmentTest extends AppTest {

    @Test
    public void listsSensorsAndRenamesAndSetsModeOnSensorScreen() {
        // The host keeps names as hex text, so the new sensor's name goes through asciiToUnicode
        // like the host's own.
        host.sensors.put("04", new String[] {"0", "E", DataUtil.asciiToUnicode("Attic")});
        ActivityController<MainActivity> main = connectedMain("");
        View root = main.get().getWindow().getDecorView();
        click(root, R.id.main_device_layout);
        ListView list = root.findViewById(R.id.device_listView);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Front door", shown(list.getChildAt(0), R.id.sensor_item_name_txt));
        assertEquals(text(R.string.door_window_contact), shown(list.getChildAt(0), R.id.sensor_item_type_txt));
        assertEquals(text(R.string.doorbell_button), shown(list.getChildAt(2), R.id.sensor_item_type_txt));
        // Type id E is expected as the bare letter, while ids 1 and B become their type strings.
        assertEquals("E", shown(list.getChildAt(3), R.id.sensor_item_type_txt));

        clickRow(list, 0);
        ActivityController<SensorSettingActivity> sensor = next(main, SensorSettingActivity.class);
        View screen = sensor.get().getWindow().getDecorView();
        assertEquals("Front door", shown(screen, R.id.sensor_setting_name_txt));
        assertEquals(app.getResources().getStringArray(R.array.array_alarm_mode)[0],
                shown(screen, R.id.sensor_setting_mode_txt));

        click(screen, R.id.sensor_setting_name_layout);
        ((EditText) dialog().findViewById(R.id.dialog_edit_name_edtTxt)).setText("Back door");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The host must store the new name for area 01, the first row, in its hex form.
        assertEquals(DataUtil.asciiToUnicode("Back door"), host.sensors.get("01")[2]);
        assertEquals("Back door", shown(screen, R.id.sensor_setting_name_txt));
        assertEquals(text(R.string.operation_success), toast());

        click(screen, R.id.sensor_setting_mode_layout);
        // Item 2 of the mode list must set the alarm mode field of area 01 to "2".
        clickDialogItem(2);
        assertEquals("2", host.sensors.get("01")[0]);
        assertEquals(app.getResources().getStringArray(R.array.array_alarm_mode)[2],
                shown(screen, R.id.sensor_setting_mode_txt));

        // Once the sensor screen closes, the main list must show the new name.
        sensor.get().finish();
        back(sensor, main);
        assertEquals("Back door", shown(list.getChildAt(0), R.id.sensor_item_name_txt));
    }

    @Test
    public void recycledRowOfSensorWithoutNameShowsNoOtherName() {
        SensorAdapter adapter = new SensorAdapter(app, Arrays.asList(
                new Sensor("01", "1", 0, "Front door"), new Sensor("02", "2", 0, "")));
        ListView list = new ListView(app);
        // Row 0's view, holding Front door, is passed back as the reused view for row 1, whose
        // name is empty, and that empty name must overwrite the old text.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        assertEquals("", shown(row, R.id.sensor_item_name_txt));
    }
}
