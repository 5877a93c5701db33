package org.example.chease;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    public static final String PREFS_NAME = "chease_prefs";
    public static final String KEY_LANGUAGE = "app_language";

    // Bottom Navigation
    private BottomNavigationView bottomNav;
    // "Polling": בכל ~30 שניות מושכים מהענן סטטוס+אנשי קשר+בקשות —
    // כך שינויים נכנסים בלי להפעיל מחדש את האפליקציה.
    private static final long STATUS_CHECK_MS = 30_000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run. onStart posts the first run and onStop or logout removes the
     * pending one, so only one chain exists.
     */
    private final Runnable periodicCheck = new Runnable() {
        @Override public void run() {
            refreshStatusAndContacts();
            handler.postDelayed(this, STATUS_CHECK_MS);
        }
    };

    private Snackbar banner;
    // מותקן רק בזמן שה-Activity גלוי, ומוסר ב-onStop —
    // כך שלא מגיעות קריאות חוזרות ל-Activity שאינו מוצג.
    private final AuthStore.Listener authListener = new AuthStore.Listener() {
        @Override public void onAuthFailed() {
            logout(getString(R.string.auth_session_ended));
        }

        @Override public void onSubscriptionBlocked(String state) {
            AuthStore.markInactive(MainActivity.this);
            showBanner(state);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleHelper.applyLocale(this);
        AuthStore.load(this);
        // Returns before setContentView, so bottomNav stays null. The view-touching callbacks
        // below check for that.
        if (!AuthStore.isLoggedIn()) {
            openLogin(null);
            return;
        }

        setContentView(R.layout.activity_main);

        // התראות, בדיקת עדכון, הרשאת התראות או פטור מחיסכון בסוללה —
        // ואז טעינת אנשי הקשר מהמטמון המקומי
        Notifier.start(this);
        UpdateCheck.run(this);
        // Battery exemption is asked here only when askPermission returns false; otherwise it is
        // asked from onRequestPermissionsResult.
        if (!Notifier.askPermission(this)) Notifier.askBatteryExemption(this);
        ContactStore.load(this);

        // Load default fragment
        if (savedInstanceState == null) {
            showFragment(new ChatsFragment());
        }

        bottomNav = findViewById(R.id.bottom_nav);
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_chats) {
                showFragment(new ChatsFragment());
                return true;
            } else if (id == R.id.nav_patients) {
                showFragment(new PatientsFragment());
                return true;
            } else if (id == R.id.nav_contacts) {
                showFragment(new ContactsFragment());
                return true;
            } else if (id == R.id.nav_settings) {
                showFragment(new SettingsFragment());
                return true;
            }
            return false;
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Notifier.PERMISSION_REQUEST) {
            // אחרי הרשאת ההתראות (או דחייתה) — מבקשים פטור מחיסכון בסוללה
            Notifier.askBatteryExemption(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged out means onCreate already sent the user to login, so no listener and no polling.
        if (!AuthStore.isLoggedIn()) return;
        AuthStore.setListener(authListener);
        // first check right away, then every STATUS_CHECK_MS
        handler.post(periodicCheck);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AuthStore.setListener(null);
        handler.removeCallbacks(periodicCheck);
    }

    // checks the account (clinic + subscription), pulls requests + contacts and
    // redraws only if something actually changed
    private void refreshStatusAndContacts() {
        AuthApi.whoami(new AuthApi.Callback<AuthApi.Status>() {
            @Override public void onSuccess(AuthApi.Status status) {
                AuthStore.saveStatus(MainActivity.this, status.clinic,
                        status.subscriptionActive, status.paidUntil);
                if (status.subscriptionActive) hideBanner();
                else showBanner(status.clinic == null ? "no_clinic" : "subscription_expired");
            }

            @Override public void onError(int httpStatus, String message) {
                // no connectivity — try again on the next tick
            }
        });
        // anche il badge delle richieste si aggiorna a ogni giro
        refreshRequestBadge();
        // The snapshot is taken before the sync so the callback compares old against new. Raw
        // names are part of each id, so a rename also triggers a redraw.
        List<String> before = contactIds();
        ContactSync.refresh(this, (ok, status, message) -> {
            if (ok && !before.equals(contactIds())) reshowCurrentFragment();
        });
    }

    /** מעדכן את התג בלשונית אנשי הקשר במספר הבקשות הנכנסות. */
    public void refreshRequestBadge() {
        ContactSync.listRequests(new ContactSync.RequestsCallback() {
            @Override public void onResult(List<ContactSync.Req> incoming,
                                           int outgoingCount) {
                // chiamata asincrona di rete: quando arriva la risposta
                // l'activity può essere già stata chiusa/distrutta, e
                // toccare la UI allora fa crashare l'app.
                if (isFinishing() || isDestroyed() || bottomNav == null) return;
                if (incoming.isEmpty()) {
                    bottomNav.removeBadge(R.id.nav_contacts);
                } else {
                    bottomNav.getOrCreateBadge(R.id.nav_contacts).setNumber(incoming.size());
                }
            }

            @Override public void onError(int httpStatus) { /* lo riprova al prossimo giro */ }
        });
    }

    // מזהי אנשי הקשר כפי שמוצגים — כדי לשרטט מחדש רק כשבאמת השתנה משהו
    private List<String> contactIds() {
        List<String> ids = new ArrayList<>();
        for (Contact c : MockData.contacts()) ids.add(c.getId() + "|" + c.getRawName());
        return ids;
    }

    // משרטטים מחדש רק את מסכי הצ'אטים ואנשי הקשר; מסכים אחרים לא נוגעים
    private void reshowCurrentFragment() {
        if (isFinishing() || isDestroyed() || bottomNav == null) return;
        int selected = bottomNav.getSelectedItemId();
        if (selected == R.id.nav_chats) showFragment(new ChatsFragment());
        else if (selected == R.id.nav_contacts) showFragment(new ContactsFragment());
    }

    private void showBanner(String state) {
        // the poll callback may arrive after the activity was finished or
        // destroyed — touching its views then is not safe.
        if (isFinishing() || isDestroyed() || bottomNav == null) return;
        int messageRes = "no_clinic".equals(state)
                ? R.string.auth_banner_no_clinic
                : R.string.auth_banner_subscription_expired;
        // An existing shown or queued banner is kept, even if the state has changed since.
        if (banner != null && banner.isShownOrQueued()) return;
        banner = Snackbar.make(findViewById(android.R.id.content), messageRes, Snackbar.LENGTH_INDEFINITE);
        banner.setAnchorView(bottomNav); // sits above the bottom navigation
        TextView text = banner.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        if (text != null) text.setMaxLines(5);
        banner.show();
    }

    private void hideBanner() {
        if (banner != null) {
            banner.dismiss();
            // Cleared so the next showBanner builds a fresh Snackbar.
            banner = null;
        }
    }

    /** Ends the session in the app and returns to the login screen. */
    public void logout(String message) {
        // Listener and polling stop first, so no callback arrives while the session is being
        // cleared.
        AuthStore.setListener(null);
        handler.removeCallbacks(periodicCheck);
        AuthStore.clear(this);
        Notifier.forget(this);
        // אין סטאבים: האנשים הם רק ה"הוספו", הרשימה מתמלאת מהשרת אחרי התחברות
        MockData.getAddedContacts().clear();
        // Saving the now-empty list empties the local cache too.
        ContactStore.saveAll(this, MockData.getAddedContacts()); // ניקוי המטמון המקומי
        openLogin(message);
    }

    private void openLogin(String message) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (message != null) intent.putExtra(LoginActivity.EXTRA_MESSAGE, message);
        startActivity(intent);
        finish();
    }

    // The contact sync may redraw after onStop has saved the state: the replaced screen is of the
    // same kind and reads the lists anew, so losing the transaction from that state is harmless.
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    }
}
