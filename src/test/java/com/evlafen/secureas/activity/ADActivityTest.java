/*
 * Drives the intro screen under Robolectric. One test feeds a denied permission straight into
 * onRequestPermissionsResult. The other clicks the intro button, then opens a second intro to
 * check that it skips ahead.
 */
package com.evlafen.secureas.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.evlafen.secureas.AppTest;
import com.evlafen.secureas.Constants;
import com.evlafen.secureas.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The intro asks for permissions, its button is remembered and opens the host list. */
public class ADActivityTest extends AppTest {

    @Test
    public void refusedPermissionClosesWithError() {
        // This overrides the grant from the shared set-up, so the intro has a request to make.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        ADActivity intro = open(ADActivity.class, null).get();
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Only the last requested permission is denied. The other entries stay 0, which is
        // PERMISSION_GRANTED.
        results[results.length - 1] = PackageManager.PERMISSION_DENIED;
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertEquals(text(R.string.request_permissions_error), toast());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void buttonIsRememberedAndOpensHostList() {
        ActivityController<ADActivity> intro = open(ADActivity.class, null);
        // On the first launch the flag is not yet saved, so the intro stays open.
        assertTrue(!intro.get().isFinishing());
        click(intro.get(), R.id.ad_btn);
        assertTrue(app.getPreferenceHandler().getBoolean(Constants.sp_show_ad, false));
        next(intro, AddAlarmHostActivity.class);

        // With the flag now saved, a new intro finishes at once and starts the host list instead.
        ADActivity later = open(ADActivity.class, null).get();
        assertTrue(later.isFinishing());
        assertEquals(AddAlarmHostActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }
}
