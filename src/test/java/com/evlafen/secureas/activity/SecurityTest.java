/*
 * Drives the app from a connected main screen into the security settings and checks that phone and
 * PIN edits reach the stored user, the app's current user and the host. The PIN change is checked
 * by the host against its own PIN, so a wrong old PIN must leave both host and database at the
 * starting 1234. A third test feeds the change-PIN screen entries that each fail a later check and
 * expects that check's toast.
 */
package com.evlafen.secureas.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlafen.secureas.AppTest;
import com.evlafen.secureas.R;
import com.evlafen.secureas.db.DBHandler;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The security screen edits the host's phone and PIN. */
public class SecurityTest extends AppTest {

    private ActivityController<SecuritySettingActivity> openSecurity() {
        // The phone given here is the one the edit-phone screen must later show prefilled.
        ActivityController<MainActivity> main = connectedMain("5550199");
        click(main.get(), R.id.main_setting_layout);
        click(main.get(), R.id.setting_security_settings_layout);
        return next(main, SecuritySettingActivity.class);
    }

    @Test
    public void editPhoneSavesInDatabaseAndApp() {
        ActivityController<SecuritySettingActivity> security = openSecurity();
        click(security.get(), R.id.security_setting_phone_layout);
        EditPhoneActivity edit = next(security, EditPhoneActivity.class).get();
        assertEquals("5550199", shown(edit.getWindow().getDecorView(), R.id.edit_phone_edtTxt));

        // An empty phone must be refused with a toast and leave the screen open before a valid
        // entry is tried.
        type(edit, R.id.edit_phone_edtTxt, "");
        click(edit, R.id.edit_phone_done_btn);
        assertEquals(text(R.string.phone_empty), toast());
        assertFalse(edit.isFinishing());

        type(edit, R.id.edit_phone_edtTxt, "5550100");
        click(edit, R.id.edit_phone_done_btn);
        assertEquals("5550100", DBHandler.getInstance(app).getUsers().get(0).getPhone());
        assertEquals("5550100", app.getCurrentUser().getPhone());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void editPinChangesHostPinOnlyWithRightOldPin() {
        ActivityController<SecuritySettingActivity> security = openSecurity();
        click(security.get(), R.id.security_setting_pin_layout);
        EditPinActivity edit = next(security, EditPinActivity.class).get();

        // Old PIN 9999 differs from the host's 1234, so the host answers the change as failed.
        type(edit, R.id.edit_pin_old_edtTxt, "9999");
        type(edit, R.id.edit_pin_new_edtTxt, "5678");
        type(edit, R.id.edit_pin_confirm_edtTxt, "5678");
        click(edit, R.id.edit_pin_done_btn);
        assertEquals(text(R.string.operation_fail), toast());
        assertEquals("1234", host.pin);
        assertEquals("1234", DBHandler.getInstance(app).getUsers().get(0).getPin());

        // Only the old PIN is retyped; the new and confirm fields still hold 5678 from the failed
        // try.
        type(edit, R.id.edit_pin_old_edtTxt, "1234");
        click(edit, R.id.edit_pin_done_btn);
        assertEquals("5678", host.pin);
        assertEquals("5678", DBHandler.getInstance(app).getUsers().get(0).getPin());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void pinChecksRunInOrder() {
        ChangePinActivity pin = open(ChangePinActivity.class, null).get();
        // Each row makes one more check pass than the row before. For example, row two has a
        // two-digit old PIN and must get old_pin_wrong, and the last row's confirm PIN differs
        // from the new one and must get confirm_pin_error.
        String[][] entries = {
            {"", "", ""},
            {"12", "", ""},
            {"1234", "", ""},
            {"1234", "567", ""},
            {"1234", "5678", ""},
            {"1234", "5678", "56"},
            {"1234", "5678", "5679"},
        };
        int[] toasts = {R.string.old_pin_empty, R.string.old_pin_wrong, R.string.new_pin_empty, R.string.new_pin_wrong,
            R.string.confirm_pin_empty, R.string.confirm_pin_wrong, R.string.confirm_pin_error};
        for (int i = 0; i < entries.length; i++) {
            type(pin, R.id.change_pin_old_edtTxt, entries[i][0]);
            type(pin, R.id.change_pin_new_edtTxt, entries[i][1]);
            type(pin, R.id.change_pin_confirm_edtTxt, entries[i][2]);
            click(pin, R.id.change_pin_next_btn);
            assertEquals(text(toasts[i]), toast());
        }
    }
}
