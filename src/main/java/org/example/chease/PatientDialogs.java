/*
 * Builds the patient create/edit dialog and turns failed server callbacks into toasts for the
 * patient screens. showEditor puts three single-line fields in a themed AlertDialog and replaces
 * the Save button's click handler once the dialog is shown. That handler checks the name and sends
 * a create or update through PatientApi, depending on whether a patient was passed in. The dialog
 * closes and Done fires only from the success callback; failures go to toastError and leave the
 * form open for another try.
 */
package org.example.chease;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/** Shared pieces of the patient UI: the create/edit form and the server-error toasts. */
final class PatientDialogs {

    /**
     * Only static helpers; no instances are made.
     */
    private PatientDialogs() {
    }

    /** Wraps the context in the light device-default alert dialog theme. */
    static Context themed(Context context) {
        return new ContextThemeWrapper(context,
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }

    /** {@code existing} is null to create a new patient, or a patient to edit. */
    static void showEditor(Context context, PatientApi.Patient existing, Done done) {
        // The themed context builds the views and the dialog, while density and strings come from
        // the caller's context.
        Context ctx = themed(context);
        LinearLayout form = new LinearLayout(ctx);
        form.setOrientation(LinearLayout.VERTICAL);
        // 20 dp in pixels: at density 2.0 pad is 40, giving 40 px sides, 20 px top and no bottom
        // padding.
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad / 2, pad, 0);

        EditText name = field(ctx, R.string.pat_name_hint, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText phone = field(ctx, R.string.pat_phone_hint, InputType.TYPE_CLASS_PHONE);
        EditText age = field(ctx, R.string.pat_age_hint, InputType.TYPE_CLASS_NUMBER);
        form.addView(name);
        form.addView(phone);
        form.addView(age);
        // Editing prefills all three fields from the patient; a new patient starts with empty
        // fields.
        if (existing != null) {
            name.setText(existing.name);
            phone.setText(existing.phone);
            age.setText(existing.age);
        }

        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(existing == null ? R.string.pat_new : R.string.pat_edit)
                .setView(form)
                // Null listener so pressing Save does not close the dialog by itself; it
                // closes after the server accepts the patient.
                .setPositiveButton(R.string.pat_save, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // The positive button exists only after show, so its listener is swapped in here,
        // replacing the dialog's default close-on-click.
        dialog.setOnShowListener(d ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    String patientName = name.getText().toString().trim();
                    // A blank or whitespace-only name flags the field and sends no request.
                    if (patientName.isEmpty()) {
                        name.setError(context.getString(R.string.pat_err_name));
                        return;
                    }
                    AuthApi.Callback<PatientApi.Patient> cb = new AuthApi.Callback<PatientApi.Patient>() {
                        @Override
                        public void onSuccess(PatientApi.Patient result) {
                            // The user may have cancelled while the request was in flight; Done is
                            // still called with the saved patient.
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            done.onSaved(result);
                        }

                        @Override
                        public void onError(int code, String detail) {
                            toastError(context, code, detail);
                        }
                    };
                    // Phone and age are trimmed but may be empty; they are sent as given.
                    String phoneVal = phone.getText().toString().trim();
                    String ageVal = age.getText().toString().trim();
                    if (existing == null) {
                        PatientApi.create(patientName, phoneVal, ageVal, cb);
                    } else {
                        PatientApi.update(existing.id, patientName, phoneVal, ageVal, cb);
                    }
                }));
        dialog.show();
    }

    /**
     * Codes 401 and 402 return without a toast. Only a 422 with non-empty detail shows that
     * detail; every other case, e.g. 500 or a 422 with null detail, shows the generic server-error
     * string.
     */
    static void toastError(Context context, int code, String detail) {
        String message;
        if (code == 401) {
            return;
        }
        if (code == 402) {
            return;
        }
        if (code == 422 && detail != null && !detail.isEmpty()) {
            message = detail;
        } else {
            message = context.getString(R.string.auth_err_server);
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Single-line input with the given hint and keyboard type and fixed text and hint colours.
     */
    private static EditText field(Context ctx, int hintRes, int inputType) {
        EditText e = new EditText(ctx);
        e.setTextColor(0xFF2C2C2A);
        e.setHintTextColor(0xFF888780);
        e.setHint(hintRes);
        e.setInputType(inputType);
        e.setSingleLine(true);
        return e;
    }

    /**
     * Called after the server accepts a create or update, with the patient it returned.
     */
    interface Done {
        void onSaved(PatientApi.Patient patient);
    }
}
