package org.example.chease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.example.chease.stub.StubBackend;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Contact requests, the list and the cards, through ContactSync against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

    private StubBackend backend;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        backend = StubBackend.start();
        backend.addAccount("alice", "alice-pass-1", "Alice Adams", "alice@clinic.example");
        backend.addAccount("bob", "bob-pass-1", "Bob Brown", "bob@clinic.example");
        backend.addAccount("carol", "carol-pass-1", "Carol Cole", "carol@clinic.example");
        // Emptied so contacts left from an earlier test do not appear in ids().
        MockData.getAddedContacts().clear();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void as(String user) {
        // The display name saved is the username itself, which the tests never check.
        AuthStore.saveSession(ctx, backend.signIn(user), user, user);
    }

    /** Runs a ContactSync call and waits for its result: {ok, code, detail}. */
    private Object[] call(Consumer<ContactSync.Done> op) {
        // A one-element array lets the lambda hand its result out; out[0] stays null until the
        // callback fires, which is what the wait polls.
        Object[][] out = new Object[1][];
        op.accept((ok, code, detail) -> out[0] = new Object[]{ok, code, detail});
        Wait.until(() -> out[0] != null);
        return out[0];
    }

    /**
     * Both sides request each other, and the second request is the one expected to answer
     * "connected". The session ends as b, which the next steps rely on.
     */
    private void connect(String a, String b) {
        as(a);
        call(d -> ContactSync.request(ctx, b, d));
        as(b);
        assertEquals("connected", call(d -> ContactSync.request(ctx, a, d))[2]);
    }

    /**
     * Ids in the order MockData.contacts() returns them, so assertions also check order.
     */
    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (Contact c : MockData.contacts()) ids.add(c.getId());
        return ids;
    }

    /** Refreshes until the list satisfies the check (fire-and-forget calls land in the meantime). */
    private void refreshUntil(java.util.function.BooleanSupplier check) {
        for (int i = 0; i < 50; i++) {
            call(d -> ContactSync.refresh(ctx, d));
            if (check.getAsBoolean()) return;
        }
    }

    @Test
    public void refreshReplacesTheListAndTheCache() {
        // connect leaves bob signed in, so the profile saved next is bob's card, which alice's
        // refresh should then bring in.
        connect("alice", "bob");
        boolean[] saved = {false};
        ProfileApi.save(new ProfileApi.Profile("Surgeon", "City Clinic", "1 Main St", "555 0199"),
                new AuthApi.Callback<ProfileApi.Profile>() {
                    @Override public void onSuccess(ProfileApi.Profile p) { saved[0] = true; }
                    @Override public void onError(int code, String detail) { }
                });
        Wait.until(() -> saved[0]);
        as("alice");
        // A ghost contact is put into both memory and the cache; refresh must drop it from both,
        // since the server knows only bob.
        MockData.addContactSilently(new Contact("ghost", "Ghost", "G"));
        ContactStore.saveAll(ctx, MockData.getAddedContacts());

        assertEquals(true, call(d -> ContactSync.refresh(ctx, d))[0]);
        assertEquals(List.of("bob"), ids());
        Contact bob = MockData.contacts().get(0);
        assertEquals("Bob Brown", bob.getRawName());
        // "BB" comes from the server name "Bob Brown".
        assertEquals("BB", bob.getInitials());
        assertEquals("Surgeon", bob.getJob());
        assertEquals("555 0199", bob.getPhone());

        // Clearing memory and loading from ContactStore proves refresh also rewrote the stored
        // cache, not only the list in memory.
        MockData.getAddedContacts().clear();
        ContactStore.load(ctx);
        assertEquals(List.of("bob"), ids());
    }

    @Test
    public void requestAnswersRequestedConnectedOrTheErrorDetails() {
        as("alice");
        // " Bob " is padded and capitalised yet still reaches bob, as the "requested" reply shows.
        assertEquals("requested", call(d -> ContactSync.request(ctx, " Bob ", d))[2]);
        Object[] again = call(d -> ContactSync.request(ctx, "bob", d));
        assertEquals(409, again[1]);
        assertEquals("already_requested", again[2]);
        assertEquals(404, call(d -> ContactSync.request(ctx, "nobody", d))[1]);
        // 404 is for an unknown user, 400 for requesting yourself.
        assertEquals(400, call(d -> ContactSync.request(ctx, "alice", d))[1]);

        as("bob");
        // A request back to someone who already asked completes the connection at once, and it
        // also puts the new contact into the local list.
        Object[] back = call(d -> ContactSync.request(ctx, "alice", d));
        assertEquals(true, back[0]);
        assertEquals("connected", back[2]);
        assertEquals(List.of("alice"), ids());
        Object[] twice = call(d -> ContactSync.request(ctx, "alice", d));
        assertEquals(409, twice[1]);
        assertEquals("already_connected", twice[2]);
    }

    @Test
    public void listRequestsAndRespond() {
        as("alice");
        call(d -> ContactSync.request(ctx, "bob", d));
        as("carol");
        call(d -> ContactSync.request(ctx, "bob", d));

        as("bob");
        List<ContactSync.Req> incoming = new ArrayList<>();
        // -1 means no answer yet and -2 an error, so the wait ends on either outcome.
        int[] outgoing = {-1};
        ContactSync.listRequests(new ContactSync.RequestsCallback() {
            @Override public void onResult(List<ContactSync.Req> in, int out) {
                incoming.addAll(in);
                outgoing[0] = out;
            }
            @Override public void onError(int code) { outgoing[0] = -2; }
        });
        Wait.until(() -> outgoing[0] != -1);
        assertEquals(0, outgoing[0]);
        assertEquals(2, incoming.size());
        // Index 0 is alice, whose request was sent before carol's.
        assertEquals("alice", incoming.get(0).username);
        assertEquals("Alice Adams", incoming.get(0).displayName);

        // Declining answers "removed"; accepting alice then adds her as bob's only contact.
        assertEquals("removed", call(d -> ContactSync.respond(ctx, "carol", "decline", d))[2]);
        assertEquals(true, call(d -> ContactSync.respond(ctx, "alice", "accept", d))[0]);
        assertEquals(List.of("alice"), ids());

        as("carol");
        List<ContactSync.Req> carolsOutgoing = new ArrayList<>();
        boolean[] done = {false};
        ContactSync.listOutgoing(new ContactSync.OutgoingCallback() {
            @Override public void onResult(List<ContactSync.Req> out) { carolsOutgoing.addAll(out); done[0] = true; }
            @Override public void onError(int code) { done[0] = true; }
        });
        Wait.until(() -> done[0]);
        // Carol's request is gone from her outgoing list once bob declines it.
        assertTrue(carolsOutgoing.isEmpty());
    }

    @Test
    public void aDeletedContactStaysDeletedAfterTheNextRefresh() {
        connect("alice", "bob");
        as("alice");
        call(d -> ContactSync.refresh(ctx, d));
        assertEquals(List.of("bob"), ids());

        // The delete happens locally; refreshUntil allows for its server call landing later, and
        // the extra refresh checks bob does not come back.
        MockData.removeContact("bob");
        refreshUntil(() -> ids().isEmpty());
        assertEquals(List.of(), ids());
        call(d -> ContactSync.refresh(ctx, d));
        assertEquals(List.of(), ids());
    }

    @Test
    public void aCardEditSurvivesTheNextRefresh() {
        connect("alice", "bob");
        as("alice");
        call(d -> ContactSync.refresh(ctx, d));

        // The local card changes name, initials, job, phone and age; after refreshing, the local
        // values must win over the server's.
        MockData.addContact(new Contact("bob", "Bobby", "BO", "Dentist", null, null, "555 0100", "51"));
        refreshUntil(() -> "Dentist".equals(MockData.contacts().get(0).getJob()));
        Contact bob = MockData.contacts().get(0);
        assertEquals("Dentist", bob.getJob());
        assertEquals("Bobby", bob.getRawName());
        assertEquals("555 0100", bob.getPhone());
        assertEquals("51", bob.getAge());
    }
}
