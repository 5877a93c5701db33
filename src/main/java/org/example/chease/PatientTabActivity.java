/*
 * Shows a chat with one contact, scoped to a selected patient, beside a column of work-box cards
 * that summarise that patient's files and remarks. Each onResume fetches the patient list, which
 * picks a tab and calls selectPatient. selectPatient resets all per-patient state, then loads the
 * conversation and the box summaries. While the activity is resumed, a main-thread runnable
 * repeats both loads every five seconds. Every network callback captures the patient id it was
 * issued for and drops its result if patientId has changed since. onCreate must create the adapter
 * and find the views before any of this runs, because selectPatient and the callbacks use them
 * directly.
 */
package org.example.chease;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Patient work dashboard: a tab bar with one tab per patient, the work-item
 * boxes (opened by tapping them — see {@link PatientBoxActivity}) and a chat
 * with the contact for the active tab.
 */
public class PatientTabActivity extends AppCompatActivity {

    /**
     * Looked up in MockData's contacts; if the extra is missing or matches nothing, contact stays
     * null, the header keeps its layout defaults, and sending and conversation loading do nothing.
     */
    public static final String EXTRA_CONTACT_ID = "extra_contact_id";
    /** Optional patient id to open directly. */
    public static final String EXTRA_PATIENT_ID = "extra_patient_id";
    /** Open the file picker immediately on entry. */
    public static final String EXTRA_AUTO_ATTACH = "extra_auto_attach";

    /**
     * Delay before the first poll after onResume, and between each poll and the next, since the
     * runnable reschedules itself at the end of each run.
     */
    private static final long POLL_INTERVAL_MS = 5_000L;

    /**
     * Null when no matching contact was found; every send and load path checks this first.
     */
    private Contact contact;
    /**
     * Compared with each item's senderId to tell the user's own messages from incoming ones.
     */
    private String myId;
    /**
     * Active tab; null means no patient, and the empty state is shown. Async callbacks compare
     * their captured id with this field to discard stale results.
     */
    private String patientId;
    /**
     * One-shot preferred selection, set from the intent or after creating a patient; loadPatients
     * consumes and clears it on its next success.
     */
    private String wantedPatientId;
    /**
     * False until the first selectPatient call. loadConversation refuses to run before then, and
     * loadPatients keeps the current patientId only once this is true.
     */
    private boolean ready = false;
    /**
     * Replaced wholesale by each successful list call; tabs and the patient name passed to box
     * screens are read from here.
     */
    private final List<PatientApi.Patient> patients = new ArrayList<>();
    private LinearLayout tabsLayout;

    /**
     * Suppresses the received sound on the first render after a patient switch, when every message
     * would otherwise look new.
     */
    private boolean isFirstLoad = true;
    /**
     * Signature of the last rendered conversation; setting it to null forces the next load to
     * rebuild the list.
     */
    private String lastSignature = null;
    /**
     * Ids present in the last rendered conversation, used to spot incoming messages that were not
     * there before.
     */
    private final Set<String> knownMessageIds = new HashSet<>();

    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    /**
     * The same list object is handed to the adapter, so it is mutated in place and followed by
     * notifyDataSetChanged.
     */
    private final List<Message> displayedMessages = new ArrayList<>();
    /** message -> {type ("text"|"file"), serverId}, for erase-on-long-press. */
    private final IdentityHashMap<Message, String[]> erasable = new IdentityHashMap<>();

    private EditText noteField;
    private View attachmentPreview;
    private TextView attachmentNameLabel;
    /**
     * While non-null, Send uploads this file instead of sending the note text.
     */
    private Uri pendingAttachmentUri;
    private String pendingAttachmentName;

    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity starts, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<String> filePicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                // A cancelled picker returns null; any attachment already pending stays as it was.
                if (uri == null) return;
                pendingAttachmentUri = uri;
                // Falls back to "file" when the provider gives no display name.
                pendingAttachmentName = queryFileName(uri);
                attachmentNameLabel.setText(pendingAttachmentName);
                attachmentPreview.setVisibility(View.VISIBLE);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.applyLocale(this);
        setContentView(R.layout.activity_patient_tab);

        myId = DeviceId.getOrCreate(this);
        SoundHelper.init(this);

        // May be null; the header setup below and every later use check for that.
        contact = findContact(getIntent().getStringExtra(EXTRA_CONTACT_ID));

        TextView nameText = findViewById(R.id.text_patient_name);
        TextView avatarText = findViewById(R.id.text_avatar);
        wantedPatientId = getIntent().getStringExtra(EXTRA_PATIENT_ID);
        if (contact != null) {
            nameText.setText(contact.getDisplayName(this));
            avatarText.setText(contact.getInitials());
            // Show job, company and phone in the header when present.
            List<String> details = new ArrayList<>();
            // Blank parts are skipped. For example, job "Nurse", empty company and phone "123"
            // give "Nurse  ·  123".
            for (String part : new String[]{
                    contact.getJob(), contact.getCompany(), contact.getPhone()}) {
                if (part != null && !part.trim().isEmpty()) {
                    details.add(part.trim());
                }
            }
            TextView detailsText = findViewById(R.id.text_contact_details);
            // With no details, the view keeps whatever visibility the layout gives it.
            if (!details.isEmpty()) {
                detailsText.setText(TextUtils.join("  ·  ", details));
                detailsText.setVisibility(View.VISIBLE);
            }
        }
        tabsLayout = findViewById(R.id.layout_patient_tabs);
        findViewById(R.id.button_back).setOnClickListener(view -> finish());
        // Sets VIEW_BOTH and restyles; no box cards exist yet, so the restyle loop finds nothing
        // to resize.
        setupColumnSwitch();
        // The title opens the contact's profile.
        View.OnClickListener openProfile = view -> {
            if (contact == null) return;
            Intent intent = new Intent(this, PatientProfileActivity.class);
            intent.putExtra("extra_contact_id", contact.getId());
            startActivity(intent);
        };
        nameText.setOnClickListener(openProfile);
        avatarText.setOnClickListener(openProfile);

        recyclerView = findViewById(R.id.recycler_messages);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // onFileClicked receives taps on file bubbles; the two narrow layouts are used for sent
        // and received rows.
        adapter = new MessageAdapter(displayedMessages, this::onFileClicked,
                R.layout.item_message_sent_narrow, R.layout.item_message_received_narrow);
        recyclerView.setAdapter(adapter);
        // Long-press is detected by a GestureDetector fed from the item touch listener below. The
        // pressed row is mapped to its Message and looked up in erasable; rows not in that map are
        // ignored, such as erased stamps and patient-card notes.
        final GestureDetector longPress = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent e) {
                        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                        if (child == null) return;
                        int pos = recyclerView.getChildAdapterPosition(child);
                        // Rejects NO_POSITION (-1) and any position beyond the list during a
                        // layout change.
                        if (pos < 0 || pos >= displayedMessages.size()) return;
                        String[] ref = erasable.get(displayedMessages.get(pos));
                        if (ref != null) confirmErase(ref[0], ref[1]);
                    }
                });
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                longPress.onTouchEvent(e);   // observes only; never consumes
                // Returning false leaves scrolling and child taps, such as file clicks, to work
                // normally.
                return false;
            }
        });

        noteField = findViewById(R.id.edit_note);
        attachmentPreview = findViewById(R.id.attachment_preview);
        attachmentNameLabel = findViewById(R.id.text_attachment_name);

        findViewById(R.id.button_attach).setOnClickListener(v -> filePicker.launch("*/*"));
        findViewById(R.id.button_remove_attachment).setOnClickListener(v -> clearPendingAttachment());
        findViewById(R.id.button_send).setOnClickListener(v -> onSendClicked());

        // Entering with auto-attach: open the picker right away.
        if (getIntent().getBooleanExtra(EXTRA_AUTO_ATTACH, false)) {
            // Launched only after the preview views were found above, so the result callback can
            // update them.
            filePicker.launch("*/*");
        }
    }

    private void loadPatients() {
        // On success it picks a target id. The wanted id comes first; otherwise the current
        // patientId is kept once ready, and before that there is no target. A target absent from
        // the new list falls back to the first patient, or to null if the list is empty. For
        // example, if current "p2" is gone from [p1, p3], p1 is selected. When the target equals
        // the current patient, only the tabs and boxes refresh, so chat state survives.
        PatientApi.list(new AuthApi.Callback<List<PatientApi.Patient>>() {
            @Override
            public void onSuccess(List<PatientApi.Patient> result) {
                patients.clear();
                patients.addAll(result);
                String target = wantedPatientId != null
                        ? wantedPatientId
                        : (ready ? patientId : null);
                boolean exists = false;
                if (target != null) {
                    for (PatientApi.Patient p : patients) {
                        if (p.id.equals(target)) exists = true;
                    }
                }
                if (!exists) {
                    target = patients.isEmpty() ? null : patients.get(0).id;
                }
                // Cleared whether or not it matched, so a stale wanted id cannot override later
                // reloads.
                wantedPatientId = null;

                if (!ready || !Objects.equals(target, patientId)) {
                    selectPatient(target);
                } else {
                    rebuildTabs();
                    refreshBoxes();
                }
            }

            @Override
            public void onError(int code, String detail) {
                // A failure before anything is selected shows the empty state; later failures keep
                // the current screen.
                if (!ready) selectPatient(null);
            }
        });
    }

    /** Switches to a patient (null = no patient; shows the empty state). */
    private void selectPatient(String newPatientId) {
        patientId = newPatientId;
        // Dropping the pending file keeps an attachment picked on one tab from being uploaded
        // under another patient.
        clearPendingAttachment();
        // These three resets make the next conversation load rebuild the list and treat it as a
        // first load, so no received sound plays.
        lastSignature = null;
        isFirstLoad = true;
        knownMessageIds.clear();
        displayedMessages.clear();
        adapter.notifyDataSetChanged();
        // Clearing the box caches makes refreshBoxes repaint every box for the new patient,
        // because no stored signature can match.
        boxSig.clear();
        boxCount.clear();
        boxItems.clear();
        buildBoxCards();
        rebuildTabs();
        // Set before loadConversation, which returns early while ready is false.
        ready = true;

        boolean empty = (patientId == null);
        findViewById(R.id.body_frame).setVisibility(empty ? View.GONE : View.VISIBLE);
        findViewById(R.id.empty_patients).setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) return;
        loadConversation(true);
        refreshBoxes();
    }

    /**
     * Adds one chip per patient, highlighting patientId, plus a trailing "+" chip. Tapping the
     * active chip does nothing, so the chat is not reset needlessly.
     */
    private void rebuildTabs() {
        tabsLayout.removeAllViews();
        for (PatientApi.Patient p : patients) {
            tabsLayout.addView(chip(p.name, p.id.equals(patientId),
                    v -> {
                        if (!p.id.equals(patientId)) selectPatient(p.id);
                    }));
        }
        // The "+" chip adds a new patient from the tab bar.
        tabsLayout.addView(chip("+", false,
                v -> PatientDialogs.showEditor(this, null, created -> {
                    // The new patient's id becomes the wanted target, so the reload below selects
                    // its tab.
                    wantedPatientId = created.id;
                    loadPatients();
                })));
    }

    private TextView chip(String text, boolean active, View.OnClickListener click) {
        TextView chip = new TextView(this);
        chip.setText(text);
        chip.setTextSize(13f);
        chip.setSingleLine(true);
        // Converts dp to pixels; at density 2.0, the padding is 28×16 px and the corner radius 36
        // px.
        float d = getResources().getDisplayMetrics().density;
        chip.setPadding((int) (14 * d), (int) (8 * d), (int) (14 * d), (int) (8 * d));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(18 * d);
        bg.setColor(active ? 0xFF185FA5 : 0xFFE6F1FB);
        chip.setBackground(bg);
        chip.setTextColor(active ? 0xFFFFFFFF : 0xFF185FA5);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd((int) (8 * d));
        chip.setLayoutParams(lp);
        chip.setOnClickListener(click);
        return chip;
    }

    private float dp() {
        return getResources().getDisplayMetrics().density;
    }

    // ---- work boxes (current summary + navigation into PatientBoxActivity)

    private final Map<String, View> boxCards = new HashMap<>();
    /**
     * Per box, the "count|latestAt" summary last applied. A match means the box is unchanged and
     * is not refetched.
     */
    private final Map<String, String> boxSig = new HashMap<>();
    /**
     * Last painted count and items per box, kept so restyleBoxes can repaint after a view-mode
     * change without fetching.
     */
    private final Map<String, Integer> boxCount = new HashMap<>();
    private final Map<String, List<BoxApi.Item>> boxItems = new HashMap<>();

    /**
     * The pill array in setColumnView is ordered so that its index equals these mode values.
     */
    private int columnView = VIEW_BOTH;   // 0 = both columns, 1 = boxes only, 2 = chat only
    private static final int VIEW_BOTH = 0, VIEW_BOXES = 1, VIEW_CHAT = 2;

    /**
     * Rebuilds one card per entry in BoxApi.BOXES. Each click handler captures the patient id and
     * name current at build time, so a card opens the box of the patient it was built for. The
     * name is "" if the patient is not in the list.
     */
    private void buildBoxCards() {
        LinearLayout container = findViewById(R.id.layout_work_items);
        container.removeAllViews();
        boxCards.clear();
        if (patientId == null) return;

        final String pid = patientId;
        String pname = "";
        for (PatientApi.Patient p : patients) {
            if (p.id.equals(pid)) pname = p.name;
        }
        final String patientName = pname;

        for (String box : BoxApi.BOXES) {
            // Inflating against the container with attachToRoot false gives the card LinearLayout
            // params, which restyleBoxes casts to.
            View card = LayoutInflater.from(this).inflate(R.layout.item_work_box, container, false);
            ((TextView) card.findViewById(R.id.text_box_title)).setText(PatientBoxActivity.titleRes(box));
            TextView hint = card.findViewById(R.id.text_box_hint);
            hint.setText(PatientBoxActivity.hintRes(box));

            card.setOnClickListener(v -> {
                Intent i = new Intent(this, PatientBoxActivity.class);
                i.putExtra("box_patient_id", pid);
                i.putExtra("box_patient_name", patientName);
                i.putExtra("box_name", box);
                startActivity(i);
            });
            container.addView(card);
            boxCards.put(box, card);
        }
        // Applies the current mode's sizing. The box caches were just cleared, so each card only
        // gets its minimum height here.
        restyleBoxes();
    }

    /**
     * Fetches summaries and repaints only boxes whose signature changed. Boxes absent from the
     * result keep their current card. An empty box is painted directly; a box with content has its
     * items fetched by loadBox.
     */
    private void refreshBoxes() {
        final String pid = patientId;
        if (pid == null) return;
        BoxApi.summary(pid, new AuthApi.Callback<Map<String, BoxApi.Summary>>() {
            @Override
            public void onSuccess(Map<String, BoxApi.Summary> result) {
                // The tab changed while the request was in flight, so the result belongs to
                // another patient.
                if (!pid.equals(patientId)) return;
                for (String box : BoxApi.BOXES) {
                    BoxApi.Summary s = result.get(box);
                    if (s == null) continue;
                    String sig = s.count + "|" + s.latestAt;
                    if (sig.equals(boxSig.get(box))) continue;
                    // The signature is stored before the item list arrives; loadBox removes it on
                    // failure, so the next poll retries.
                    boxSig.put(box, sig);
                    if (s.count == 0) {
                        paintBox(box, 0, new ArrayList<>());   // empty box: no fetch
                    } else {
                        loadBox(pid, box, s.count);
                    }
                }
            }
            @Override
            public void onError(int code, String detail) {}
        });
    }

    private void loadBox(final String pid, final String box, final int count) {
        BoxApi.list(pid, box, new AuthApi.Callback<List<BoxApi.Item>>() {
            @Override
            public void onSuccess(List<BoxApi.Item> items) {
                // Drops items that arrive after a tab switch.
                if (!pid.equals(patientId)) return;
                paintBox(box, count, items);
            }

            @Override
            public void onError(int code, String detail) {
                boxSig.remove(box);   // retry on the next poll
            }
        });
    }

    private boolean bigBoxes() { return columnView == VIEW_BOXES; }

    /** Thumbnail edge: small strip in both-columns mode, roomy grid when the
     *  boxes get the full screen width (3 tiles across). */
    private int thumbSizePx() {
        // In both-columns mode the size is a fixed 44 dp; at density 2.625 that is 115 px.
        if (!bigBoxes()) return (int) (44 * dp());
        // At 1080 px wide and density 2.625: 1080 − 42 − 42 − 31 = 965, and 965 / 3 gives 321 px
        // per tile.
        int width = getResources().getDisplayMetrics().widthPixels;
        // padding 16 left + 16 right + 2 gaps of 6
        return (width - (int) (16 * dp()) - (int) (16 * dp()) - (int) (6 * dp() * 2)) / 3;
    }

    /** Applies the current view mode to the box column (room for bigger
     *  thumbnails in boxes-only mode) and re-renders what is loaded. */
    private void restyleBoxes() {
        // Boxes-only mode lets the container and cards wrap their content. Other modes fill the
        // parent and split the height evenly, using zero height with weight 1.
        boolean big = bigBoxes();
        LinearLayout container = findViewById(R.id.layout_work_items);
        container.getLayoutParams().height = big
                ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        container.requestLayout();
        for (String box : BoxApi.BOXES) {
            View card = boxCards.get(box);
            if (card == null) continue;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) card.getLayoutParams();
            lp.height = big ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
            lp.weight = big ? 0f : 1f;
            card.setLayoutParams(lp);
            // content row grows with the card
            View inner = ((ViewGroup) card).getChildAt(1);
            LinearLayout.LayoutParams ilp = (LinearLayout.LayoutParams) inner.getLayoutParams();
            ilp.height = big ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
            ilp.weight = big ? 0f : 1f;
            inner.setLayoutParams(ilp);
            ((TextView) card.findViewById(R.id.text_box_title))
                    .setTextSize(big ? 16f : 12f);
            ((TextView) card.findViewById(R.id.text_box_count))
                    .setTextSize(big ? 14f : 11f);
            ((TextView) card.findViewById(R.id.text_box_hint))
                    .setTextSize(big ? 16f : 12f);
            // height floor per mode
            if (boxCount.containsKey(box)) {
                // boxCount and boxItems are always filled together in paintBox, so items is
                // present whenever the count is; paintBox also sets the minimum height.
                paintBox(box, boxCount.get(box), boxItems.get(box));   // re-render tiles/lines
            } else {
                // Not painted yet, so only the mode's height floor applies: 120 dp for boxes-only,
                // 86 dp otherwise.
                card.setMinimumHeight((int) ((big ? 120 : 86) * dp()));
            }
        }
    }

    /** Renders one box card: count + previews (remarks → the first item's
     *  text; files → up to three thumbnails, with a play icon on videos). */
    private void paintBox(String box, int count, List<BoxApi.Item> items) {
        // Cards exist only for the selected patient; when a card is missing, nothing is recorded.
        View card = boxCards.get(box);
        if (card == null) return;
        // Stored before rendering so a later restyle can repaint the same data.
        boxCount.put(box, count);
        boxItems.put(box, items);
        boolean big = bigBoxes();
        card.setMinimumHeight((int) ((big ? 120 : 86) * dp()));
        TextView countText = card.findViewById(R.id.text_box_count);
        TextView hintText = card.findViewById(R.id.text_box_hint);
        LinearLayout thumbs = card.findViewById(R.id.layout_box_thumbs);
        thumbs.removeAllViews();

        // Restores the grey placeholder hint with unlimited lines, undoing any remarks styling
        // from an earlier paint.
        if (count == 0 || items.isEmpty()) {
            countText.setText("");
            hintText.setText(PatientBoxActivity.hintRes(box));
            hintText.setTextColor(0xFFA3ACB5);
            hintText.setMaxLines(Integer.MAX_VALUE);
            hintText.setVisibility(View.VISIBLE);
            return;
        }

        countText.setText(getString(R.string.box_count, count));

        // Remarks show the first item's body as text instead of tiles, limited to 10 lines in
        // boxes-only mode and 3 otherwise.
        if (box.equals("remarks")) {
            hintText.setText(items.get(0).body);
            hintText.setTextColor(0xFF2C2C2A);
            hintText.setMaxLines(big ? 10 : 3);
            hintText.setEllipsize(TextUtils.TruncateAt.END);
            hintText.setVisibility(View.VISIBLE);
            return;
        }
        hintText.setVisibility(View.GONE);

        int size = thumbSizePx();
        // At most three tiles; with 5 items, three tiles show while the count label still reads 5.
        int shown = Math.min(3, items.size());
        for (int i = 0; i < shown; i++) {
            final BoxApi.Item item = items.get(i);
            final ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackgroundColor(0xFFEEF1F4);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMarginEnd((int) (6 * dp()));
            iv.setLayoutParams(lp);
            thumbs.addView(iv);

            // Videos show a play icon on a dark tile until a frame bitmap arrives. The bitmap is
            // requested at twice the tile size and dropped if the tab changed meanwhile.
            if (BoxThumbs.isVideo(item.filename)) {
                iv.setBackgroundColor(0xFF2C2C2A);
                iv.setScaleType(ImageView.ScaleType.CENTER);
                iv.setImageResource(android.R.drawable.ic_media_play);
                final String pid = patientId;
                BoxThumbs.load(this, pid, box, item, size * 2, bmp -> {
                    if (bmp == null || !pid.equals(patientId)) return;
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iv.setImageBitmap(bmp);
                });
            } else if (BoxThumbs.isImage(item.filename)
                    || BoxThumbs.isPdf(item.filename)
                    || Viewer3dActivity.is3d(item.filename)) {
                final String pid = patientId;
                BoxThumbs.load(this, pid, box, item, size * 2, bmp -> {
                    if (bmp == null || !pid.equals(patientId)) return;
                    iv.setImageBitmap(bmp);
                });
            } else {
                iv.setScaleType(ImageView.ScaleType.CENTER);
                iv.setImageResource(R.drawable.ic_file);
            }
        }
    }

    /**
     * Takes the uppercased first letters of up to two whitespace-separated words, so "ada
     * lovelace" gives "AL"; a blank name gives "?".
     */
    private static String initialsOf(String name) {
        StringBuilder sb = new StringBuilder();
        for (String part : name.trim().split("\\s+")) {
            if (!part.isEmpty() && sb.length() < 2) {
                sb.append(Character.toUpperCase(part.charAt(0)));
            }
        }
        return sb.length() > 0 ? sb.toString() : "?";
    }

    // ---- column view (boxes / both / chat)

    private void setColumnView(int mode) {
        // Hides whichever column the mode excludes; the divider shows only when both columns are
        // visible.
        columnView = mode;
        findViewById(R.id.scroll_work).setVisibility(
                mode == VIEW_CHAT ? View.GONE : View.VISIBLE);
        findViewById(R.id.column_chat).setVisibility(
                mode == VIEW_BOXES ? View.GONE : View.VISIBLE);
        findViewById(R.id.divider_columns).setVisibility(
                mode == VIEW_BOTH ? View.VISIBLE : View.GONE);

        restyleBoxes();   // bigger thumbnails when the boxes take the screen

        // Index i matches the VIEW_ constant, so i == mode marks the selected pill.
        int[] pills = {R.id.pill_both, R.id.pill_boxes, R.id.pill_chat};
        for (int i = 0; i < pills.length; i++) {
            TextView pill = findViewById(pills[i]);
            boolean selected = (i == mode);
            pill.setBackgroundResource(selected ? R.drawable.view_pill_selected : 0);
            pill.setTextColor(selected ? 0xFF202020 : 0xFFFFFFFF);
        }
    }

    private void setupColumnSwitch() {
        findViewById(R.id.pill_boxes).setOnClickListener(v -> setColumnView(VIEW_BOXES));
        findViewById(R.id.pill_both).setOnClickListener(v -> setColumnView(VIEW_BOTH));
        findViewById(R.id.pill_chat).setOnClickListener(v -> setColumnView(VIEW_CHAT));
        setColumnView(VIEW_BOTH);
    }

    /**
     * Linear search of MockData's contacts; a null id short-circuits to null.
     */
    private Contact findContact(String id) {
        if (id == null) return null;
        for (Contact c : MockData.contacts()) {
            if (c.getId().equals(id)) return c;
        }
        return null;
    }

    // ---- attachment -------------------------------------------------------

    private String queryFileName(Uri uri) {
        // Stays "file" when the query returns no cursor, no row or no DISPLAY_NAME column, or
        // throws.
        String name = "file";
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) name = cursor.getString(index);
            }
        } catch (Exception ignored) {}
        return name;
    }

    /**
     * Only the preview's visibility is reset; the label text is overwritten the next time a file
     * is picked.
     */
    private void clearPendingAttachment() {
        pendingAttachmentUri = null;
        pendingAttachmentName = null;
        attachmentPreview.setVisibility(View.GONE);
    }

    // ---- send -------------------------------------------------------------

    private void onSendClicked() {
        // A pending attachment takes priority, and the typed note is left in the field. A note
        // that is blank after trimming sends nothing.
        if (contact == null) return;
        if (pendingAttachmentUri != null) {
            sendAttachment();
            return;
        }
        String note = noteField.getText().toString().trim();
        if (!note.isEmpty()) sendText(note);
    }

    private void sendAttachment() {
        // Uploads under the current patientId. On failure the attachment stays pending so Send can
        // retry it.
        ApiClient.upload(myId, contact.getId(), patientId, getContentResolver(),
                pendingAttachmentUri, pendingAttachmentName,
                new ApiClient.Callback<String>() {
                    @Override
                    public void onSuccess(String blobId) {
                        clearPendingAttachment();
                        SoundHelper.playSent();
                        loadConversation(true);
                    }

                    @Override
                    public void onError(String message) {
                        Toast.makeText(PatientTabActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void sendText(String message) {
        // The note field is cleared only on success, so a failed send keeps the typed text.
        ApiClient.sendText(myId, contact.getId(), patientId, message, new ApiClient.Callback<String>() {
            @Override
            public void onSuccess(String textId) {
                noteField.setText("");
                SoundHelper.playSent();
                loadConversation(true);
            }

            @Override
            public void onError(String error) {
                Toast.makeText(PatientTabActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ---- load & poll ------------------------------------------------------

    private void loadConversation(boolean jumpToBottom) {
        // Captures the patient id so a response for a tab the user has since left is ignored.
        if (contact == null || !ready || patientId == null) return;
        final String requestedPatient = patientId;
        ApiClient.getConversation(myId, contact.getId(), requestedPatient,
                new ApiClient.Callback<List<ApiClient.ConversationItem>>() {
                    @Override
                    public void onSuccess(List<ApiClient.ConversationItem> conversation) {
                        if (!Objects.equals(requestedPatient, patientId)) return;
                        // Opening the conversation marks incoming messages read.
                        boolean hasUnreadIncoming = false;
                        // Builds one "id:read erased;" token per item, with the read flag set only
                        // for the user's own messages. For example, "m1:1-;m2:0E;" means m1 is
                        // mine and read, and m2 is erased. Read changes on incoming messages alone
                        // do not trigger a re-render.
                        StringBuilder signature = new StringBuilder();
                        for (ApiClient.ConversationItem item : conversation) {
                            boolean mine = item.senderId.equals(myId);
                            if (!mine && item.readAt == null) hasUnreadIncoming = true;
                            signature.append(item.id).append(':')
                                    .append(mine && item.readAt != null ? '1' : '0')
                                    .append(item.erasedBy != null ? 'E' : '-').append(';');
                        }
                        // Fire-and-forget, and it runs before the unchanged check, so unread
                        // incoming messages are marked even when nothing is redrawn.
                        if (hasUnreadIncoming) {
                            ApiClient.markRead(myId, contact.getId(), requestedPatient,
                                    new ApiClient.Callback<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {}

                                        @Override
                                        public void onError(String error) {}
                                    });
                        }
                        String sig = signature.toString();
                        // Nothing changed, so the list is not rebuilt; the view only scrolls to
                        // the end when the caller asked for it.
                        if (sig.equals(lastSignature)) {
                            if (jumpToBottom && !displayedMessages.isEmpty()) {
                                recyclerView.scrollToPosition(displayedMessages.size() - 1);
                            }
                            return;
                        }
                        lastSignature = sig;

                        boolean foundNewIncoming = false;
                        Set<String> currentIds = new HashSet<>();
                        for (ApiClient.ConversationItem item : conversation) {
                            currentIds.add(item.id);
                            boolean mine = item.senderId.equals(myId);
                            // New incoming means: not the first load, not seen in the previous
                            // render, and not sent by this device.
                            if (!isFirstLoad && !knownMessageIds.contains(item.id) && !mine) {
                                foundNewIncoming = true;
                            }
                        }
                        // Replaced, not merged, so ids that disappear from the conversation stop
                        // counting as known.
                        knownMessageIds.clear();
                        knownMessageIds.addAll(currentIds);
                        isFirstLoad = false;
                        if (foundNewIncoming) SoundHelper.playReceived();

                        LinearLayoutManager layoutManager =
                                (LinearLayoutManager) recyclerView.getLayoutManager();
                        // Computed before the list is cleared: true when empty, or when the last
                        // row was already visible.
                        boolean wasAtBottom = displayedMessages.isEmpty()
                                || (layoutManager != null
                                && layoutManager.findLastVisibleItemPosition() >= displayedMessages.size() - 1);

                        displayedMessages.clear();
                        erasable.clear();
                        List<Message> base = contact == null ? Collections.emptyList()
                                : (patientId == null ? MockData.messagesFor(contact)
                                                     : Collections.emptyList());
                        displayedMessages.addAll(base);
                        for (ApiClient.ConversationItem item : conversation) {
                            boolean mine = item.senderId.equals(myId);
                            String created = ApiClient.utcToLocalDisplay(item.timestamp);
                            // Erased entries become plain text stamps, with the file name above
                            // for files, and stay out of erasable so they cannot be long-pressed
                            // again.
                            if (item.erasedBy != null) {
                                // Erased entry: same bubble slot, naming who erased it.
                                boolean isFile = item.type.equals("file");
                                boolean byMe = item.erasedBy.equals(myId);
                                String who = byMe
                                        ? getString(isFile ? R.string.erased_you : R.string.erased_msg_you)
                                        : getString(isFile ? R.string.erased_other
                                                           : R.string.erased_msg_other,
                                                contact.getDisplayName(PatientTabActivity.this));
                                String stampText = "⊘ "
                                        + (isFile ? item.content + "\n" : "")
                                        + who;
                                displayedMessages.add(Message.text(mine, created,
                                        stampText, item.id, item.readAt));
                                continue;
                            }
                            if (item.type.equals("file")) {
                                // Image or document is decided from the filename alone.
                                Message.FileType fileType =
                                        FileTypeUtil.isImageFilename(item.content)
                                                ? Message.FileType.IMAGE
                                                : Message.FileType.DOCUMENT;
                                Message message = new Message(mine, created, item.content,
                                        fileType, item.id, item.readAt);
                                displayedMessages.add(message);
                                erasable.put(message, new String[]{"file", item.id});
                            } else {
                                Message message = Message.text(mine, created, item.content,
                                        item.id, item.readAt);
                                displayedMessages.add(message);
                                // Patient-card notes are not erasable; only plain messages are.
                                if (!item.content.startsWith("📋 Patient card:")) {
                                    erasable.put(message, new String[]{"text", item.id});
                                }
                            }
                        }
                        // Full rebind after the list is rebuilt.
                        adapter.notifyDataSetChanged();
                        // Polls scroll only if the user was already at the bottom, so reading
                        // older messages is not interrupted.
                        if ((jumpToBottom || wasAtBottom) && !displayedMessages.isEmpty()) {
                            recyclerView.scrollToPosition(displayedMessages.size() - 1);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // Keep showing the last known state.
                    }
                });
    }

    // ---- erase on long-press -----------------------------------------------

    /** Erases an entry after confirmation (type "text" or "file"). */
    private void confirmErase(final String type, final String id) {
        // A successful erase reloads without a forced jump; the erased flag in the signature makes
        // the stamp appear.
        final boolean isText = type.equals("text");
        new AlertDialog.Builder(PatientDialogs.themed(this))
                .setTitle(isText ? R.string.erase_message : R.string.erase_file)
                .setMessage(isText ? R.string.erase_message_confirm : R.string.erase_confirm)
                .setPositiveButton(isText ? R.string.erase_message : R.string.erase_file,
                        (d, w) -> {
                    ApiClient.Callback<Void> done = new ApiClient.Callback<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            loadConversation(false);
                        }

                        @Override
                        public void onError(String error) {
                            Toast.makeText(PatientTabActivity.this, error,
                                    Toast.LENGTH_LONG).show();
                        }
                    };
                    if (isText) ApiClient.eraseText(id, done);
                    else ApiClient.eraseBlob(id, done);
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    // ---- file click -------------------------------------------------------

    private void onFileClicked(Message message) {
        // Entries without a blob id are ignored. Previewable names open the viewer; anything else
        // is downloaded.
        if (message.getBlobId() == null) return;
        String name = message.getFileName(this);
        if (FileTypeUtil.isPreviewable(name)) {
            Intent intent = new Intent(this, FileViewerActivity.class);
            intent.putExtra("extra_blob_id", message.getBlobId());
            intent.putExtra("extra_filename", name);
            startActivity(intent);
        } else {
            saveToDownloads(message);
        }
    }

    private void saveToDownloads(Message message) {
        // Null when external storage is unavailable.
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            Toast.makeText(this, "Could not access storage", Toast.LENGTH_SHORT).show();
            return;
        }
        // getName keeps only the last path segment, so "../x/report.pdf" becomes "report.pdf".
        File dest = new File(dir, new File(message.getFileName(this)).getName());
        // Aborts unless the canonical destination lies inside the downloads directory.
        if (!isInside(dir, dest)) {
            Toast.makeText(this, "Could not access storage", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, R.string.attach_file, Toast.LENGTH_SHORT).show();
        ApiClient.download(message.getBlobId(), dest, new ApiClient.Callback<Void>() {
            @Override
            public void onSuccess(Void unused) {
                Toast.makeText(PatientTabActivity.this,
                        "Saved: " + dest.getAbsolutePath(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(PatientTabActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The trailing separator keeps a sibling such as "/a/Download2/x" from matching base
     * "/a/Download". Canonicalisation failure counts as outside.
     */
    private static boolean isInside(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    // ---- polling ----------------------------------------------------------

    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper, reloads the chat and boxes, then reschedules itself. onPause
     * removes it, so at most one instance stays queued.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            loadConversation(false);
            refreshBoxes();
            pollHandler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the tabs and selection reflect changes to the patient list made
        // while away.
        loadPatients();   // rebuilds tabs and starts the conversation
        // The first poll comes one interval after resume; the initial load above covers the time
        // until then.
        pollHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the pending poll so nothing reloads while paused; onResume queues a fresh one.
        pollHandler.removeCallbacks(pollRunnable);
    }
}
