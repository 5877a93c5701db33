/*
 * Lists the current doctor's patients from PatientApi in a RecyclerView and runs the patient
 * actions from it. The fragment-owned patients list is the adapter's only data; reload replaces it
 * on each onResume and after any successful create, edit, share, unshare, leave, archive or erase,
 * so the screen follows the server after each change. Tapping a row opens PatientTabActivity for
 * the patient with a colleague from MockData.contacts, picking one first when there are several.
 * Long-pressing offers actions that depend on whether the patient is owned, each confirmed or
 * picked in a themed dialog before the request is sent.
 */
package org.example.chease;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The Patients tab — this doctor's patient list. Tapping a card opens that patient's
 * tab with a colleague; long-press is the action menu.
 */
public class PatientsFragment extends Fragment {

    /**
     * Shared with PatientAdapter, which reads it by position; it is changed only in reload's
     * success callback.
     */
    private final List<PatientApi.Patient> patients = new ArrayList<>();
    private PatientAdapter adapter;
    private TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_patients, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.text_patients_empty);
        RecyclerView recycler = view.findViewById(R.id.recycler_patients);
        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new PatientAdapter();
        recycler.setAdapter(adapter);

        // A null patient makes the editor create a new one.
        view.findViewById(R.id.button_new_patient).setOnClickListener(v -> showPatientDialog(null));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on each resume picks up changes made in screens opened from here.
        reload();
    }

    private void reload() {
        PatientApi.list(new AuthApi.Callback<List<PatientApi.Patient>>() {
            @Override
            public void onSuccess(List<PatientApi.Patient> result) {
                // The request may finish after the fragment is detached; views and context are
                // then not touched.
                if (!isAdded()) return;
                patients.clear();
                patients.addAll(result);
                adapter.notifyDataSetChanged();
                // The empty message shows only once a load succeeds with no patients.
                emptyView.setVisibility(patients.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(int code, String detail) {
                // Keep whatever is on screen.
            }
        });
    }

    /** Tap: the doctor chats with a colleague, about this patient. */
    private void openPatient(PatientApi.Patient p) {
        // Colleagues are MockData.contacts: none shows a toast, exactly one opens the tab
        // directly, two or more ask which one first.
        List<Contact> colleagues = MockData.contacts();
        if (colleagues.isEmpty()) {
            Toast.makeText(requireContext(), R.string.pat_no_colleagues, Toast.LENGTH_LONG).show();
            return;
        }
        if (colleagues.size() == 1) {
            startPatientTab(p, colleagues.get(0));
            return;
        }
        // Names are built in list order so the picker's index maps straight back to the same
        // contact.
        String[] names = new String[colleagues.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = colleagues.get(i).getDisplayName(requireContext());
        }
        new AlertDialog.Builder(PatientDialogs.themed(requireContext()))
                .setTitle(R.string.pat_choose_colleague)
                .setItems(names, (d, which) -> startPatientTab(p, colleagues.get(which)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void startPatientTab(PatientApi.Patient p, Contact colleague) {
        Intent intent = new Intent(requireContext(), PatientTabActivity.class);
        // The tab receives the colleague's contact id and the patient id; the patient object
        // itself is not passed.
        intent.putExtra("extra_contact_id", colleague.getId());
        intent.putExtra("extra_patient_id", p.id);
        startActivity(intent);
    }

    private void showMenu(PatientApi.Patient p, View anchor) {
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        // Items are matched by their titles.
        final String edit = getString(R.string.pat_edit);
        final String archive = getString(R.string.pat_archive);
        final String share = getString(R.string.pat_share);
        final String stop = getString(R.string.pat_stop_share);
        final String leave = getString(R.string.pat_leave);
        final String erase = getString(R.string.pat_erase);
        // Owners get share, stop sharing (only when the patient is shared with someone), edit,
        // archive and erase; a patient shared in from someone else offers only leave.
        if (p.owned) {
            popup.getMenu().add(share);
            if (!p.sharedWith.isEmpty()) {
                popup.getMenu().add(stop);
            }
            popup.getMenu().add(edit);
            popup.getMenu().add(archive);
            popup.getMenu().add(erase);
        } else {
            popup.getMenu().add(leave);
        }
        popup.setOnMenuItemClickListener(item -> {
            // The clicked title is compared with the strings captured above; a title matching none
            // does nothing but is still reported as handled.
            String title = item.getTitle().toString();
            if (title.equals(edit)) {
                showPatientDialog(p);
            } else if (title.equals(archive)) {
                confirmArchive(p);
            } else if (title.equals(share)) {
                pickColleague(p, R.string.pat_share_pick, c -> doShare(p, c));
            } else if (title.equals(stop)) {
                pickColleague(p, R.string.pat_stop_pick, c -> doStop(p, c));
            } else if (title.equals(leave)) {
                confirmLeave(p);
            } else if (title.equals(erase)) {
                confirmErase(p);
            }
            return true;
        });
        popup.show();
    }

    /**
     * Lists all MockData contacts under a prompt formatted with the patient's name and passes the
     * chosen one to the callback; an empty list shows a toast instead of a dialog.
     */
    private void pickColleague(PatientApi.Patient p, int promptRes, ColleagueChoice choice) {
        List<Contact> colleagues = MockData.contacts();
        if (colleagues.isEmpty()) {
            Toast.makeText(requireContext(), R.string.pat_no_colleagues, Toast.LENGTH_LONG).show();
            return;
        }
        String[] names = new String[colleagues.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = colleagues.get(i).getDisplayName(requireContext());
        }
        new AlertDialog.Builder(PatientDialogs.themed(requireContext()))
                .setTitle(getString(promptRes, p.name))
                .setItems(names, (d, which) -> choice.chosen(colleagues.get(which)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * On success shows a confirmation naming the patient and reloads so the shared-with line
     * updates; failures go to showError.
     */
    private void doShare(PatientApi.Patient p, Contact c) {
        PatientApi.share(p.id, c.getId(), new AuthApi.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(),
                        getString(R.string.pat_share_done, p.name), Toast.LENGTH_LONG).show();
                reload();
            }

            @Override
            public void onError(int code, String detail) {
                showError(code, detail);
            }
        });
    }

    private void doStop(PatientApi.Patient p, Contact c) {
        // Same flow as doShare, but calls unshare for the chosen colleague.
        PatientApi.unshare(p.id, c.getId(), new AuthApi.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(),
                        getString(R.string.pat_stop_done, p.name), Toast.LENGTH_LONG).show();
                reload();
            }

            @Override
            public void onError(int code, String detail) {
                showError(code, detail);
            }
        });
    }

    /**
     * The confirmation names who shared the patient. The request calls unshare with a null
     * colleague id, and a success only reloads, with no toast.
     */
    private void confirmLeave(PatientApi.Patient p) {
        new AlertDialog.Builder(PatientDialogs.themed(requireContext()))
                .setTitle(p.name)
                .setMessage(getString(R.string.pat_leave_confirm, p.sharedFrom))
                .setPositiveButton(android.R.string.ok, (d, w) ->
                        PatientApi.unshare(p.id, null, new AuthApi.Callback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                if (isAdded()) {
                                    reload();
                                }
                            }

                            @Override
                            public void onError(int code, String detail) {
                                showError(code, detail);
                            }
                        }))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * When the patient is shared, the confirmation adds a second paragraph after a blank line.
     */
    private void confirmErase(PatientApi.Patient p) {
        String msg = getString(R.string.pat_erase_confirm, p.name);
        if (!p.sharedWith.isEmpty()) {
            msg += "\n\n" + getString(R.string.pat_erase_shared);
        }
        new AlertDialog.Builder(PatientDialogs.themed(requireContext()))
                .setTitle(R.string.pat_erase)
                .setMessage(msg)
                .setPositiveButton(R.string.pat_erase_yes, (d, w) ->
                        PatientApi.erase(p.id, new AuthApi.Callback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                if (isAdded()) {
                                    reload();
                                }
                            }

                            @Override
                            public void onError(int code, String detail) {
                                showError(code, detail);
                            }
                        }))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Receives the contact picked in pickColleague's dialog.
     */
    private interface ColleagueChoice {
        void chosen(Contact colleague);
    }

    /**
     * Asks for confirmation, then archives and reloads on success; errors go through showError.
     */
    private void confirmArchive(PatientApi.Patient p) {
        new AlertDialog.Builder(PatientDialogs.themed(requireContext()))
                .setTitle(p.name)
                .setMessage(R.string.pat_archive_confirm)
                .setPositiveButton(android.R.string.ok, (d, w) ->
                        PatientApi.archive(p.id, new AuthApi.Callback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                if (isAdded()) {
                                    reload();
                                }
                            }

                            @Override
                            public void onError(int code, String detail) {
                                showError(code, detail);
                            }
                        }))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showPatientDialog(PatientApi.Patient existing) {
        // The saved patient passed back is ignored; the list is reloaded from the server instead.
        PatientDialogs.showEditor(requireContext(), existing, p -> {
            if (isAdded()) {
                reload();
            }
        });
    }

    /**
     * Toasts only while attached, since requireContext throws once the fragment is detached.
     */
    private void showError(int code, String detail) {
        if (isAdded()) {
            PatientDialogs.toastError(requireContext(), code, detail);
        }
    }

    /**
     * Binds rows straight from the fragment's patients list; notifyDataSetChanged in reload is its
     * only refresh signal.
     */
    private class PatientAdapter extends RecyclerView.Adapter<PatientAdapter.Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_patient, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder h, int position) {
            PatientApi.Patient p = patients.get(position);
            h.name.setText(p.name);

            String sub = p.subtitle();
            h.details.setText(sub);
            // An empty subtitle hides the details line.
            h.details.setVisibility(sub.isEmpty() ? View.GONE : View.VISIBLE);

            // Owned rows credit createdByName and others sharedFrom; an owned patient shared with,
            // say, A and B gets "  ·  " plus the shared-with text for "A, B".
            String origin = p.owned
                    ? getString(R.string.pat_added_by, p.createdByName)
                    : getString(R.string.pat_shared_by, p.sharedFrom);
            if (p.owned && !p.sharedWith.isEmpty()) {
                origin += "  ·  " + getString(R.string.pat_shared_with,
                        TextUtils.join(", ", p.sharedWith));
            }
            h.addedBy.setText(origin);

            // Listeners are set on every bind because recycled views may have shown another
            // patient.
            h.itemView.setOnClickListener(v -> openPatient(p));
            h.itemView.setOnLongClickListener(v -> {
                showMenu(p, v);
                // Returning true consumes the long press.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return patients.size();
        }

        /**
         * Holds the three row text views, looked up once per inflated row.
         */
        class Holder extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView details;
            final TextView addedBy;

            Holder(View v) {
                super(v);
                name = v.findViewById(R.id.text_patient_row_name);
                details = v.findViewById(R.id.text_patient_row_details);
                addedBy = v.findViewById(R.id.text_patient_row_added_by);
            }
        }
    }
}
