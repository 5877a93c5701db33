/*
 * Signs a user in with two steps. First the password goes to loginStart, and its reply decides
 * what happens next: the code field opens for an emailed code, or the code field opens for an
 * authenticator-app code, or the screen switches to one-time authenticator setup. A second submit
 * with the code filled in calls login; the setup path swaps the login group for the setup group
 * and confirms a code through setupConfirm. Each successful path ends in completeLogin, which
 * saves the session, fetches the account status, refreshes contacts and replaces the task with
 * MainActivity. The busy flag, set around requests, makes the form's click handlers return early
 * while one is pending.
 */
package org.example.chease;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * מסך ההתחברות:
 *  - שלב ראשון (LoginStart): סיסמה, ואז קוד מהמייל או מאפליקציית האימות.
 *  - פעם ראשונה: הגדרה של אפליקציית אימות (SetupStart+Confirm).
 * טופס התחברות משותף, ושדה הקוד מוצג רק כשהשרת מבקש אותו.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Intent extra read in onCreate and shown in the login error line; MainActivity.logout and
     * openLogin pass their message this way.
     */
    public static final String EXTRA_MESSAGE = "message";

    private View groupLogin, groupSetup;
    private EditText inputUsername, inputPassword, inputCode, inputSetupCode;
    /**
     * codeLabel stays null when no plain TextView sits right before the code box, so every use
     * checks it for null.
     */
    private TextView textError, textSetupError, textSetupKey, textNote, codeLabel;
    private Button buttonLogin, buttonFinish;
    /**
     * The view that is hidden or shown for the code field: either the EditText itself or its
     * outermost Material text-field wrapper found in onCreate.
     */
    private View codeBox;
    /**
     * Filled from the setupStart reply; openAuthenticator does nothing while it is still empty.
     */
    private String otpauthUri = "";
    /**
     * Set only through setBusy; doLogin, doForgot, startSetup, finishSetup and the focus
     * auto-login all return early while it is true.
     */
    private boolean busy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.applyLocale(this);
        AuthStore.load(this);

        setContentView(R.layout.activity_login);

        groupLogin = findViewById(R.id.group_login);
        groupSetup = findViewById(R.id.group_setup);
        inputUsername = findViewById(R.id.input_username);
        inputPassword = findViewById(R.id.input_password);
        inputCode = findViewById(R.id.input_code);
        inputSetupCode = findViewById(R.id.input_setup_code);
        textError = findViewById(R.id.text_error);
        textSetupError = findViewById(R.id.text_setup_error);
        textSetupKey = findViewById(R.id.text_setup_key);
        buttonLogin = findViewById(R.id.button_login);
        buttonFinish = findViewById(R.id.button_finish);

        // שדה הקוד עשוי להיות עטוף ב-TextInputLayout — מסתירים ומציגים
        // את העטיפה כולה ולא רק את ה-EditText.
        codeBox = inputCode;
        // Climbs while the parent is a Material textfield class, or a FrameLayout whose own parent
        // is one, so codeBox ends on the outermost wrapper; with a plain layout the loop stops at
        // once and codeBox stays the EditText.
        while (codeBox.getParent() instanceof View) {
            View parentView = (View) codeBox.getParent();
            boolean isTextInput = parentView.getClass().getName().startsWith("com.google.android.material.textfield")
                    || (parentView instanceof FrameLayout && parentView.getParent() != null
                    && parentView.getParent().getClass().getName().startsWith("com.google.android.material.textfield"));
            if (isTextInput) {
                codeBox = parentView;
            } else {
                break;
            }
        }

        // כותרת לשדה הקוד — לפי מיקום: ה-TextView שנמצא ממש לפני התיבה
        ViewGroup boxParent = (ViewGroup) codeBox.getParent();
        // Only a TextView that is neither an EditText nor a Button (both TextView subclasses)
        // directly before the box counts as its label; at index 0 there is none.
        int boxIndex = boxParent.indexOfChild(codeBox);
        if (boxIndex > 0) {
            View maybe = boxParent.getChildAt(boxIndex - 1);
            if (maybe instanceof TextView && !(maybe instanceof EditText) && !(maybe instanceof Button)) {
                codeLabel = (TextView) maybe;
            }
        }
        // Code field and label start hidden and are revealed only by showCodeBox.
        codeBox.setVisibility(View.GONE);
        if (codeLabel != null) codeLabel.setVisibility(View.GONE);

        // שורת הסבר דינמית
        textNote = new TextView(this);
        textNote.setTextColor(Color.parseColor("#185FA5"));
        textNote.setTextSize(14);
        textNote.setVisibility(View.GONE);
        ViewGroup errParent = (ViewGroup) textError.getParent();
        // Inserted right after textError in the same parent, so notes appear just under the error
        // line.
        errParent.addView(textNote, errParent.indexOfChild(textError) + 1);

        String intentMessage = getIntent().getStringExtra(EXTRA_MESSAGE);
        if (intentMessage != null) showError(textError, intentMessage);

        buttonLogin.setOnClickListener(v -> doLogin());
        View firstBtn = findViewById(R.id.button_first_time);
        firstBtn.setOnClickListener(v -> startSetup());
        // "שכחתי סיסמה" — מתחת לכפתור הראשון
        Button forgotBtn = new Button(this, null, android.R.attr.borderlessButtonStyle);
        forgotBtn.setText(R.string.auth2_forgot);
        forgotBtn.setTextColor(Color.parseColor("#185FA5"));
        ViewGroup buttonParent = (ViewGroup) firstBtn.getParent();
        buttonParent.addView(forgotBtn, buttonParent.indexOfChild(firstBtn) + 1);
        forgotBtn.setOnClickListener(v -> doForgot());
        findViewById(R.id.button_back).setOnClickListener(v -> showLogin());
        findViewById(R.id.button_copy_key).setOnClickListener(v -> copyKey());
        findViewById(R.id.button_open_authenticator).setOnClickListener(v -> openAuthenticator());
        buttonFinish.setOnClickListener(v -> finishSetup());
    }

    /** כניסה. אם עוד אין קוד — קודם LoginStart (הוא חושף את שדה הקוד). */
    private void doLogin() {
        // An empty code field means step one, so only loginStart runs; once a code is typed, the
        // same button sends login.
        if (busy) return;
        String username = username();
        String password = inputPassword.getText().toString();
        String code = inputCode.getText().toString().trim();
        textNote.setVisibility(View.GONE);
        // Both fields are required on both steps, because login sends username, password and code
        // together.
        if (username.isEmpty() || password.isEmpty()) {
            showError(textError, getString(R.string.auth2_enter_user_pass));
            return;
        }
        if (code.isEmpty()) {
            doLoginStart(username, password);
            return;
        }
        // onSuccess does not clear busy, so the buttons stay disabled while completeLogin moves on
        // to MainActivity.
        setBusy(true);
        AuthApi.login(username, password, code, new AuthApi.Callback<AuthApi.LoginResult>() {
            @Override public void onSuccess(AuthApi.LoginResult result) {
                completeLogin(result, textError);
            }
            @Override public void onError(int status, String message) {
                setBusy(false);
                // A 403 here means setup was never done; other statuses go through messageFor with
                // forLogin false, so a 401 shows the wrong-login text.
                if (status == 403) {
                    // האימות עוד לא הוגדר
                    showError(textError, getString(R.string.auth_err_setup_required));
                } else {
                    showError(textError, messageFor(status, false));
                }
            }
        });
    }

    /** "שכחתי סיסמה": שולח קוד איפוס למייל ואז פותח תיבת איפוס. */
    private void doForgot() {
        if (busy) return;
        String username = username();
        if (username.isEmpty()) {
            showError(textError, getString(R.string.auth2_enter_username));
            return;
        }
        setBusy(true);
        AuthApi.forgotPassword(username, new AuthApi.Callback<Boolean>() {
            @Override public void onSuccess(Boolean ok) {
                setBusy(false);
                // Any success opens the reset dialog, whatever Boolean arrives.
                showResetDialog(username);
            }
            @Override public void onError(int status, String message) {
                setBusy(false);
                showError(textError, messageFor(status, true));
            }
        });
    }

    private void showResetDialog(String username) {
        // Converts dp to pixels: with density 2.0, the 24dp side padding becomes 48 px.
        float d = getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding((int) (24 * d), (int) (12 * d), (int) (24 * d), 0);

        TextView info = new TextView(this);
        info.setText(R.string.auth2_forgot_sent);
        box.addView(info);

        final EditText code = new EditText(this);
        code.setHint(R.string.auth2_code_email_label);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Caps input at 6 characters, matching the exact-length check on submit.
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        box.addView(code);

        final EditText pass = new EditText(this);
        pass.setHint(R.string.auth2_new_password);
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(pass);

        final TextView err = new TextView(this);
        err.setTextColor(Color.parseColor("#B3261E"));
        err.setVisibility(View.GONE);
        box.addView(err);

        final androidx.appcompat.app.AlertDialog dlg = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.auth2_forgot_title)
                .setView(box)
                .setPositiveButton(R.string.auth2_reset_button, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The positive button's listener is replaced after show, so a failed check leaves the
        // dialog open; the builder's default handling would dismiss it on every click.
        dlg.setOnShowListener(x -> dlg.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String c = code.getText().toString().trim();
                    String p = pass.getText().toString();
                    // The code must be exactly 6 characters and the password at least 8: "12345"
                    // fails the first check, and a 7-character password fails the second.
                    if (c.length() != 6) { err.setText(R.string.auth2_err_reset_code); err.setVisibility(View.VISIBLE); return; }
                    if (p.length() < 8) { err.setText(R.string.auth2_err_short_password); err.setVisibility(View.VISIBLE); return; }
                    AuthApi.resetPassword(username, c, p, new AuthApi.Callback<AuthApi.LoginResult>() {
                        @Override public void onSuccess(AuthApi.LoginResult result) {
                            dlg.dismiss();
                            // A null result means the reset succeeded but returned no session, so
                            // the user signs in with the new password.
                            if (result != null) {
                                completeLogin(result, textError);
                            } else {
                                // אין סשן — ממלאים את הסיסמה החדשה בטופס ההתחברות
                                inputPassword.setText(p);
                                textNote.setText(R.string.auth2_reset_done);
                                textNote.setVisibility(View.VISIBLE);
                            }
                        }
                        @Override public void onError(int status, String message) {
                            // A 401 here means a wrong reset code; other statuses map through
                            // messageFor with forLogin true.
                            err.setText(status == 401 ? getString(R.string.auth2_err_reset_code) : messageFor(status, true));
                            err.setVisibility(View.VISIBLE);
                        }
                    });
                }));
        dlg.show();

        // קוד האימות מגיע במייל — אם הוא נמצא בלוח (הועתק ממנו), ממלאים
        // אותו אוטומטית. הלוח נקרא כשהחלון נפתח ואז בכניסת הדיאלוג לקדמה.
        final Runnable tryPaste = () -> {
            String fromClip = clipCode();
            if (fromClip != null && code.getText().toString().isEmpty()) {
                code.setText(fromClip);
                pass.requestFocus();
            }
        };
        // Tried once right after show, then again each time the dialog window regains focus; it
        // fills only an empty code field, so typed text is never overwritten.
        tryPaste.run();
        dlg.getWindow().getDecorView().getViewTreeObserver()
                .addOnWindowFocusChangeListener(hasFocus -> { if (hasFocus) tryPaste.run(); });
    }

    /** קוד של 6 ספרות מהלוח, או null אם אין כזה. */
    private String clipCode() {
        // Any RuntimeException from clipboard access is treated the same as no code.
        try {
            android.content.ClipboardManager cm =
                    (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm == null || !cm.hasPrimaryClip() || cm.getPrimaryClip() == null
                    || cm.getPrimaryClip().getItemCount() == 0) return null;
            CharSequence cs = cm.getPrimaryClip().getItemAt(0).coerceToText(this);
            String s = cs == null ? "" : cs.toString().trim();
            // Accepts exactly six digits after trimming: " 123456 " gives "123456", while
            // "1234567" or "12 345" give null.
            return s.matches("\\d{6}") ? s : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * מילוי/כניסה אוטומטיים כשהאפליקציה חוזרת לקדמה (החזרה ממייל): אם
     * יש קוד בלוח — ממלאים ומתחברים לבד.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Acts only on the second step (code box visible), with the code still empty and nothing
        // pending; doLogin then submits with the username and password still in the form.
        if (hasFocus && codeBox != null && codeBox.getVisibility() == View.VISIBLE
                && inputCode.getText().toString().trim().isEmpty() && !busy) {
            String fromClip = clipCode();
            if (fromClip != null) {
                inputCode.setText(fromClip);
                doLogin();
            }
        }
    }

    /** שלב א': אימות סיסמה ושליחת קוד — בהתאם לאמצעי האימות של החשבון. */
    private void doLoginStart(String username, String password) {
        setBusy(true);
        AuthApi.loginStart(username, password, new AuthApi.Callback<AuthApi.StartInfo>() {
            @Override public void onSuccess(AuthApi.StartInfo info) {
                // Busy is cleared before branching so that startSetup, which returns early while
                // busy, can run.
                setBusy(false);
                // Email is checked first, so a reply flagging both email and setupRequired takes
                // the email path.
                if (info.email) {
                    showCodeBox(getString(R.string.auth2_code_sent, info.emailHint), true);
                } else if (info.setupRequired) {
                    startSetup(); // הגדרה חד-פעמית באפליקציית אימות
                } else {
                    showCodeBox(getString(R.string.auth2_code_from_app), false);
                }
            }

            @Override public void onError(int status, String message) {
                setBusy(false);
                // "קוד כבר נשלח" — לא שגיאה: הקוד מחכה במייל, מגלים את השדה
                if (status == 429 && message != null
                        && message.toLowerCase().contains("just sent")) {
                    showCodeBox(getString(R.string.auth2_code_already_sent), true);
                } else if (status == 503) {
                    showError(textError, getString(R.string.auth2_err_mail));
                } else {
                    showError(textError, messageFor(status, true));
                }
            }
        });
    }

    /**
     * Only the email path rewrites the label text; otherwise the label keeps whatever text it has.
     */
    private void showCodeBox(String note, boolean byEmail) {
        textNote.setText(note);
        textNote.setVisibility(View.VISIBLE);
        if (codeLabel != null) {
            if (byEmail) codeLabel.setText(R.string.auth2_code_email_label);
            codeLabel.setVisibility(View.VISIBLE);
        }
        codeBox.setVisibility(View.VISIBLE);
        inputCode.requestFocus();
    }

    /** התחברות הושלמה: שומרים טוקן, מביאים סטטוס, מרעננים אנשי קשר — ואז האפליקציה. */
    private void completeLogin(AuthApi.LoginResult r, TextView errorView) {
        // The session is saved before whoami; if whoami fails, the status save is skipped but
        // sign-in still proceeds.
        AuthStore.saveSession(this, r.token, r.username, r.displayName);
        AuthApi.whoami(new AuthApi.Callback<AuthApi.Status>() {
            @Override public void onSuccess(AuthApi.Status s) {
                AuthStore.saveStatus(LoginActivity.this, s.clinic, s.subscriptionActive, s.paidUntil);
                loadContactsThenOpen(errorView);
            }
            @Override public void onError(int status, String message) {
                loadContactsThenOpen(errorView); // מנסים להיכנס בכל זאת
            }
        });
    }

    private void loadContactsThenOpen(TextView errorView) {
        // The refresh outcome is ignored, so MainActivity opens either way; CLEAR_TASK drops this
        // screen from the back stack.
        ContactSync.refresh(this, (ok, status, message) -> {
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }

    /**
     * Reached from the first-time button and from loginStart when setupRequired is set.
     */
    private void startSetup() {
        if (busy) return;
        // ההגדרה דורשת גם שם משתמש וגם סיסמה
        String username = username();
        String password = inputPassword.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            showError(textError, getString(R.string.auth_fill_credentials_first));
            return;
        }
        setBusy(true);
        AuthApi.setupStart(username, password, new AuthApi.Callback<AuthApi.SetupInfo>() {
            @Override public void onSuccess(AuthApi.SetupInfo info) {
                setBusy(false);
                // Kept for openAuthenticator; the secret is shown split into groups of four.
                otpauthUri = info.otpauthUri;
                textSetupKey.setText(groupKey(info.secret));
                inputSetupCode.setText("");
                textSetupError.setVisibility(View.GONE);
                groupLogin.setVisibility(View.GONE);
                groupSetup.setVisibility(View.VISIBLE);
            }

            @Override public void onError(int status, String message) {
                setBusy(false);
                // A 409 means authenticator setup is already done for this account.
                if (status == 409) {
                    // ההגדרה כבר בוצעה
                    showError(textError, getString(R.string.auth_err_already_setup));
                } else {
                    showError(textError, messageFor(status, true));
                }
            }
        });
    }

    private void finishSetup() {
        if (busy) return;
        String username = username();
        String password = inputPassword.getText().toString();
        // The password still comes from the login form, which is hidden but keeps its text during
        // setup.
        String code = inputSetupCode.getText().toString().trim();
        if (code.isEmpty()) {
            showError(textSetupError, getString(R.string.auth_enter_all));
            return;
        }
        setBusy(true);
        AuthApi.setupConfirm(username, password, code, new AuthApi.Callback<AuthApi.LoginResult>() {
            @Override public void onSuccess(AuthApi.LoginResult result) {
                completeLogin(result, textSetupError);
            }

            @Override public void onError(int status, String message) {
                setBusy(false);
                // A 401 means a wrong authenticator code; other statuses use messageFor with
                // forLogin false.
                showError(textSetupError, status == 401
                        ? getString(R.string.auth_err_wrong_code)
                        : messageFor(status, false));
            }
        });
    }

    /**
     * Only swaps the groups back; field contents and otpauthUri are kept, so setup can be
     * reopened.
     */
    private void showLogin() {
        groupSetup.setVisibility(View.GONE);
        groupLogin.setVisibility(View.VISIBLE);
    }

    /** מעתיק את מפתח ההגדרה ללוח, בלי הרווחים. */
    private void copyKey() {
        // Strips the spaces that groupKey added, so the copied key is the plain secret.
        String plain = textSetupKey.getText().toString().replace(" ", "");
        android.content.ClipboardManager cm =
                (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(android.content.ClipData.newPlainText("setup key", plain));
            android.widget.Toast.makeText(this, R.string.auth_copied, android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    private void openAuthenticator() {
        if (otpauthUri.isEmpty()) return;
        try {
            // Opens the otpauth URI with ACTION_VIEW; if no app handles it, a toast is shown
            // instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(otpauthUri)));
        } catch (ActivityNotFoundException e) {
            android.widget.Toast.makeText(this, R.string.auth_no_authenticator, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    private String username() {
        // Trimmed and lowercased, so " User1 " and "user1" are sent the same way.
        return inputUsername.getText().toString().trim().toLowerCase();
    }

    /**
     * Maps a status to text: -1 and any status not listed become the server error, and 429 becomes
     * the locked text. For 401, forLogin true gives the wrong-password text (password-only steps),
     * and false gives the wrong-login text (steps with a code).
     */
    private String messageFor(int status, boolean forLogin) {
        if (status == -1) return getString(R.string.auth_err_server);
        if (status == 429) return getString(R.string.auth_err_locked);
        if (status == 401) return getString(forLogin ? R.string.auth_err_wrong_password : R.string.auth_err_wrong_login);
        return getString(R.string.auth_err_server);
    }

    private void showError(TextView view, String message) {
        view.setText(message);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Disables both submit buttons; starting a request also hides both error lines, while clearing
     * busy leaves them as they are.
     */
    private void setBusy(boolean value) {
        busy = value;
        buttonLogin.setEnabled(!value);
        buttonFinish.setEnabled(!value);
        if (value) {
            textError.setVisibility(View.GONE);
            textSetupError.setVisibility(View.GONE);
        }
    }

    /** מפתח ההגדרה בקבוצות של 4. */
    private static String groupKey(String secret) {
        // Adds a space before every fourth character after the first: "ABCDEFGHIJ" becomes "ABCD
        // EFGH IJ"; an empty secret gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < secret.length(); i++) {
            if (i > 0 && i % 4 == 0) sb.append(' ');
            sb.append(secret.charAt(i));
        }
        return sb.toString();
    }
}
