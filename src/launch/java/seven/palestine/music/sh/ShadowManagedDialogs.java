/*
 * Adds Android's managed-dialog behaviour to Robolectric's ShadowActivity for every Activity.
 * showDialog prepares a dialog that already exists before the usual show, and removeDialog
 * dismisses a showing dialog before it is forgotten. Both then call ShadowActivity for the rest.
 */
package seven.palestine.music.sh;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part for an activity's managed dialogs, registered in robolectric.properties for
 * the tests and the launcher: Android prepares a managed dialog every time it is shown and
 * dismisses a showing one that is removed. Robolectric's ShadowActivity prepares a dialog only
 * when it creates it and only forgets a removed one, so this adds the rest. None of this is the
 * app's own code.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // getDialogById finds only dialogs already created. A first show is prepared by super as
        // it creates the dialog, and later shows are prepared here before super shows them.
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            // onPrepareDialog is protected, so it is called by reflection on the real activity;
            // args is passed on as given, even when null.
            ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                    ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }

    @Override
    @Implementation
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        // Dismissed before super forgets the id, so a removed dialog does not stay on screen with
        // no record left to reach it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
