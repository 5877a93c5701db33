/*
 * Calls ProfileApi against a StubBackend started for each test, with a session stored through
 * AuthStore. Each callback result, either a profile or an error code, is appended to one shared
 * list in arrival order, so a test waits on the list's size and reads by index. The second test
 * stores a token unknown to the server and expects both an HTTP 401 and a call to the AuthStore
 * listener.
 */
package org.example.chease;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.example.chease.stub.StubBackend;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileApiTest {
    private StubBackend backend;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This list holds Profile objects from onSuccess and boxed Integer codes from onError.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = StubBackend.start();
        backend.addAccount("dana", "secret-pass", "Dana Levi", "dana@example.org");
    }

    @After
    public void tearDown() {
        // The listener is cleared so that one test's listener does not receive auth events from
        // the next.
        AuthStore.setListener(null);
        backend.stop();
    }

    private AuthApi.Callback<ProfileApi.Profile> collect() {
        return new AuthApi.Callback<ProfileApi.Profile>() {
            @Override public void onSuccess(ProfileApi.Profile p) {
                results.add(p);
            }

            @Override public void onError(int code, String detail) {
                results.add(code);
            }
        };
    }

    @Test
    public void savedDetailsComeBackOnLoad() {
        // signIn returns a valid session token for dana, and the profile calls then use that
        // session.
        AuthStore.saveSession(context, backend.signIn("dana"), "dana", "Dana Levi");
        ProfileApi.save(new ProfileApi.Profile("Dentist", "Smile Clinic", "1 Main St", "050-1234567"), collect());
        // Load starts only after save has answered, so it sees the saved details at index 1.
        Wait.until(() -> results.size() == 1);
        ProfileApi.load(collect());
        Wait.until(() -> results.size() == 2);
        ProfileApi.Profile p = (ProfileApi.Profile) results.get(1);
        assertEquals("Dentist", p.job);
        assertEquals("Smile Clinic", p.company);
        assertEquals("1 Main St", p.address);
        assertEquals("050-1234567", p.phone);
    }

    @Test
    public void unknownSessionTellsTheListener() {
        boolean[] failed = {false};
        AuthStore.setListener(new AuthStore.Listener() {
            @Override public void onAuthFailed() {
                failed[0] = true;
            }

            @Override public void onSubscriptionBlocked(String state) {
            }
        });
        // The backend never issued this token, so the load request fails authentication.
        AuthStore.saveSession(context, "not-a-session", "dana", "Dana Levi");
        ProfileApi.load(collect());
        // Both the listener flag and the callback result are needed before the code is checked.
        Wait.until(() -> failed[0] && !results.isEmpty());
        assertEquals(401, results.get(0));
    }
}
