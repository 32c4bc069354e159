package com.zennobex.android.galaxy;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

// The system's part that Robolectric's ShadowActivity does otherwise: as on a device, showDialog
// creates a managed dialog once, with its views in place, and calls onPrepareDialog at every show;
// removeDialog dismisses the dialog and forgets it.
@Implements(Activity.class)
public class DeviceDialogs extends ShadowActivity {
	@RealObject
	private Activity real;
	private final HashMap<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			dialogs.put(id, dialog = ((HyperJGX) real).onCreateDialog(id));
			dialog.create();
		}
		((HyperJGX) real).onPrepareDialog(id, dialog);
		dialog.show();
		return true;
	}

	@Implementation
	protected void dismissDialog(int id) {
		dialogs.get(id).dismiss();
	}

	@Implementation
	protected void removeDialog(int id) {
		Dialog dialog = dialogs.remove(id);
		if (dialog != null) dialog.dismiss();
	}
}
