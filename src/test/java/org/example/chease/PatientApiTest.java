/*
 * Runs PatientApi's calls against a StubBackend started fresh for each test, switching the
 * signed-in user through AuthStore to see both sides of a shared patient. call turns a callback
 * into an array and waits for it, ok demands success, and shared builds the common case of a
 * patient alice owns and has shared with bob. Tests then check ownership, sharing, archiving,
 * erasing and the 402 answers for accounts without a paid clinic.
 */
package org.example.chease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;
import java.util.function.Consumer;

import org.example.chease.stub.StubBackend;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The patient list and its sharing, through PatientApi against the stand-in. */
@SuppressWarnings({"unchecked", "rawtypes"})
@RunWith(RobolectricTestRunner.class)
public class PatientApiTest {

    private StubBackend backend;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        backend = StubBackend.start();
        backend.addAccount("alice", "alice-pass-1", "Alice Adams", "alice@clinic.example");
        backend.addAccount("bob", "bob-pass-1", "Bob Brown", "bob@clinic.example");
        // Both start with a clinic subscription ending far ahead, so their calls are not refused
        // with 402.
        backend.setClinic("alice", "North Clinic", "2099-12-31");
        backend.setClinic("bob", "North Clinic", "2099-12-31");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void as(String user) {
        // Signs in on the backend and stores that token in AuthStore, with the username also as
        // display name; PatientApi calls after this run as that user.
        AuthStore.saveSession(ctx, backend.signIn(user), user, user);
    }

    /** Result of a PatientApi call: {result} on success, {code, detail} on error. */
    private Object[] call(Consumer<AuthApi.Callback> op) {
        // A one-slot array holds the answer because the anonymous callback can only write through
        // an effectively final variable.
        Object[][] out = new Object[1][];
        op.accept(new AuthApi.Callback<Object>() {
            @Override public void onSuccess(Object result) { out[0] = new Object[]{result}; }
            @Override public void onError(int code, String detail) { out[0] = new Object[]{code, detail}; }
        });
        // Blocks until either callback has fired, since the answer arrives asynchronously.
        Wait.until(() -> out[0] != null);
        return out[0];
    }

    private <T> T ok(Consumer<AuthApi.Callback> op) {
        Object[] r = call(op);
        // A length of 1 means onSuccess ran; an error yields two entries and fails here.
        assertEquals("expected success", 1, r.length);
        return (T) r[0];
    }

    private List<PatientApi.Patient> list() {
        return ok(cb -> PatientApi.list(cb));
    }

    /** Alice creates a patient and shares it with Bob. */
    private PatientApi.Patient shared() {
        as("alice");
        PatientApi.Patient p = ok(cb -> PatientApi.create("Dana Diaz", "555 0100", "42", cb));
        ok(cb -> PatientApi.share(p.id, "bob", cb));
        return p;
    }

    @Test
    public void createUpdateShareAndUnshare() {
        as("alice");
        PatientApi.Patient p = ok(cb -> PatientApi.create("Dana Diaz", "555 0100", "", cb));
        assertTrue(p.owned);
        // With an empty third field the subtitle is the phone alone; after the edit it becomes the
        // phone, two spaces, a middle dot, two spaces, then 43.
        assertEquals("555 0100", p.subtitle());
        assertEquals("Alice Adams", p.createdByName);
        PatientApi.Patient edited = ok(cb -> PatientApi.update(p.id, "Dana D. Diaz", "555 0100", "43", cb));
        assertEquals("Dana D. Diaz", edited.name);
        assertEquals("555 0100  ·  43", edited.subtitle());

        ok(cb -> PatientApi.share(p.id, "bob", cb));
        assertEquals(List.of("Bob Brown"), list().get(0).sharedWith);
        as("bob");
        PatientApi.Patient seen = list().get(0);
        assertFalse(seen.owned);
        assertEquals("Dana D. Diaz", seen.name);
        assertEquals("Alice Adams", seen.sharedFrom);
        // bob sees the patient as shared from alice but cannot edit it: the update is refused with
        // 403.
        assertEquals(403, call(cb -> PatientApi.update(p.id, "X", "", "", cb))[0]);

        as("alice");
        ok(cb -> PatientApi.unshare(p.id, "bob", cb));
        assertTrue(list().get(0).sharedWith.isEmpty());
        as("bob");
        assertTrue(list().isEmpty());
    }

    @Test
    public void aColleagueLeaves() {
        PatientApi.Patient p = shared();
        as("bob");
        // A null user on unshare lets bob remove himself; alice's sharedWith then empties too.
        ok(cb -> PatientApi.unshare(p.id, null, cb));
        assertTrue(list().isEmpty());
        as("alice");
        assertTrue(list().get(0).sharedWith.isEmpty());
    }

    @Test
    public void archiveHidesThePatientFromEveryone() {
        PatientApi.Patient p = shared();
        ok(cb -> PatientApi.archive(p.id, cb));
        assertTrue(list().isEmpty());
        as("bob");
        assertTrue(list().isEmpty());
    }

    @Test
    public void onlyTheOwnerErasesAndThenForEveryone() {
        PatientApi.Patient p = shared();
        as("bob");
        Object[] refused = call(cb -> PatientApi.erase(p.id, cb));
        assertEquals(403, refused[0]);
        assertEquals(1, list().size());

        as("alice");
        ok(cb -> PatientApi.erase(p.id, cb));
        assertTrue(list().isEmpty());
        as("bob");
        assertTrue(list().isEmpty());
    }

    @Test
    public void unpaidAccountsGet402() {
        backend.addAccount("carol", "carol-pass-1", "Carol Cole", "carol@clinic.example");
        as("carol");
        Object[] r = call(cb -> PatientApi.list(cb));
        assertEquals(402, r[0]);
        assertEquals("no_clinic", r[1]);
        // First carol has no clinic at all and gets no_clinic; then a clinic whose end date is
        // past gives subscription_expired, on create as well as on list.
        backend.setClinic("carol", "North Clinic", "2020-01-31");
        r = call(cb -> PatientApi.create("Eve", "", "", cb));
        assertEquals(402, r[0]);
        assertEquals("subscription_expired", r[1]);
    }
}
