/*
 * Click handler that passes the dialog captured at construction, with the clicked view, to
 * MainActivity.closePhotoPreview.
 */
package com.pridatec.savvykin;

import android.app.Dialog;
import android.view.View;

final class ClosePhotoPreviewClickListener implements View.OnClickListener {
    private final Dialog dialog;

    ClosePhotoPreviewClickListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        MainActivity.closePhotoPreview(dialog, view);
    }
}
