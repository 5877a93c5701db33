/*
 * Builds the settings screen from the session held by AuthStore and the shared preferences, then
 * wires its actions. Tapping the id row copies the username, the details button fetches the
 * profile from ProfileApi and opens an edit dialog that saves it back, the two language pills
 * store a language code and recreate the activity, and logout goes through a confirmation dialog
 * to the host MainActivity.
 */
package org.example.chease;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * Settings: who is signed in (name, username as my id, clinic and subscription), my work details,
 * the language, and logout.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every listener below captures this context, so the lambdas keep using it after the view
        // is built.
        Context ctx = requireContext();
        ((TextView) view.findViewById(R.id.text_account_info))
                .setText(getString(R.string.auth_settings_account, AuthStore.displayName(ctx)));
        ((TextView) view.findViewById(R.id.text_my_id)).setText(AuthStore.username());
        // The whole row takes the tap, not only the text, and the clip holds the same username the
        // row shows.
        view.findViewById(R.id.row_my_id).setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("id", AuthStore.username()));
            Toast.makeText(ctx, R.string.id_copied, Toast.LENGTH_SHORT).show();
        });

        // A null clinic turns the first line into the no-clinic text; the subscription line is
        // always added after a newline, for example the clinic line, then the subscription line
        // with the paid-until date when it is active.
        String clinic = AuthStore.clinic(ctx);
        String subscription = AuthStore.subscriptionActive(ctx)
                ? getString(R.string.auth_sub_active_until, AuthStore.paidUntil(ctx))
                : getString(R.string.auth_sub_inactive);
        ((TextView) view.findViewById(R.id.text_subscription)).setText(
                (clinic == null ? getString(R.string.auth_banner_no_clinic)
                        : getString(R.string.auth_settings_clinic, clinic))
                        + "\n" + getString(R.string.auth_settings_subscription, subscription));

        // Details are fetched on each tap rather than at view creation, so the dialog opens with
        // the newest saved values.
        view.findViewById(R.id.button_my_details).setOnClickListener(v -> loadDetails());

        SharedPreferences prefs = ctx.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
        // Only the stored code "iw" counts as Hebrew; an absent key (null) or any other value
        // selects the English pill.
        boolean hebrew = "iw".equals(prefs.getString(MainActivity.KEY_LANGUAGE, null));
        view.findViewById(R.id.pill_english).setSelected(!hebrew);
        view.findViewById(R.id.pill_hebrew).setSelected(hebrew);
        view.findViewById(R.id.pill_english).setOnClickListener(v -> setLanguage(prefs, "en"));
        view.findViewById(R.id.pill_hebrew).setOnClickListener(v -> setLanguage(prefs, "iw"));

        // Logout runs only from the dialog's positive button, and the cast needs the fragment to
        // be hosted by MainActivity.
        view.findViewById(R.id.button_logout).setOnClickListener(v -> new AlertDialog.Builder(ctx)
                .setMessage(R.string.auth_logout_confirm)
                .setPositiveButton(R.string.auth_logout, (d, w) -> ((MainActivity) requireActivity()).logout(null))
                .setNegativeButton(R.string.cancel, null)
                .show());
    }

    /** Saves the language and redraws the screen in it at once. */
    private void setLanguage(SharedPreferences prefs, String language) {
        // apply() updates the in-memory preferences at once, so the recreated activity already
        // reads the new language even if the disk write is still pending.
        prefs.edit().putString(MainActivity.KEY_LANGUAGE, language).apply();
        requireActivity().recreate();
    }

    private void loadDetails() {
        ProfileApi.load(new AuthApi.Callback<ProfileApi.Profile>() {
            @Override public void onSuccess(ProfileApi.Profile profile) {
                // The reply can come after the fragment has left its activity, and
                // requireContext() would then throw, so the result is dropped unless isAdded()
                // holds.
                if (isAdded()) editDetails(profile);
            }

            @Override public void onError(int code, String detail) {
                if (isAdded()) PatientDialogs.toastError(requireContext(), code, detail);
            }
        });
    }

    /**
     * Builds the form in code: fields are stacked in the order they are created, and their trimmed
     * texts are sent to ProfileApi.save in the same order as the Profile constructor takes them.
     */
    private void editDetails(ProfileApi.Profile profile) {
        Context ctx = requireContext();
        LinearLayout form = new LinearLayout(ctx);
        form.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels; at density 2 this gives 40, so the form gets 40 px at the
        // sides, 20 px on top and none at the bottom.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad / 2, pad, 0);
        EditText job = field(form, R.string.prof_job, profile.job, InputType.TYPE_CLASS_TEXT);
        EditText company = field(form, R.string.prof_company, profile.company, InputType.TYPE_CLASS_TEXT);
        EditText address = field(form, R.string.prof_address, profile.address,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        EditText phone = field(form, R.string.prof_phone, profile.phone, InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.prof_title)
                .setMessage(R.string.prof_hint)
                .setView(form)
                .setPositiveButton(R.string.save, (d, w) -> ProfileApi.save(new ProfileApi.Profile(
                        job.getText().toString().trim(), company.getText().toString().trim(),
                        address.getText().toString().trim(), phone.getText().toString().trim()),
                        new AuthApi.Callback<ProfileApi.Profile>() {
                            @Override public void onSuccess(ProfileApi.Profile saved) {
                                Toast.makeText(ctx, R.string.prof_saved, Toast.LENGTH_SHORT).show();
                            }

                            @Override public void onError(int code, String detail) {
                                PatientDialogs.toastError(ctx, code, detail);
                            }
                        }))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Creates one single-line input with its hint and input type, fills it with the current value
     * (a null value leaves it empty) and appends it to the form, so call order is display order.
     */
    private static EditText field(LinearLayout form, int hint, String value, int inputType) {
        EditText e = new EditText(form.getContext());
        e.setHint(hint);
        e.setInputType(inputType);
        e.setSingleLine(true);
        e.setText(value);
        form.addView(e);
        return e;
    }
}
