/*
 * Robolectric test of Datastore: it stores Ticket records built from JSON and checks that a write
 * with a lower version leaves the stored one in place. It then reads the waiting tickets back
 * through an AQuery request on a datastore: URL, whose results reach ticketsCb by name, and
 * finally deletes one record.
 */
package com.androidquery.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.androidquery.AQuery;
import com.elvovia.TestSupport;
import com.elvovia.base.data.Data;
import com.elvovia.data.Ticket;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatastoreTest {

    private List<?> found;

    @Before
    public void setUp() {
        // Static fields, including Datastore's, are cleared so rows or singletons from an earlier
        // test don't leak in.
        TestSupport.resetStatics();
    }

    private static Ticket ticket(String uuid, String number, String status, long version) throws Exception {
        return Data.transform(Ticket.class, new JSONObject().put("uuid", uuid).put("number", number)
                .put("status", status).put("version", version));
    }

    /**
     * Called by name through queryHandler(this, "ticketsCb"), so its name and public signature
     * must stay as they are; setting found ends the wait in the test.
     */
    public void ticketsCb(Query query, List<?> tickets) {
        found = tickets;
    }

    @Test
    public void ticketsAreStoredByVersionAndQueriedBackThroughAQuery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Datastore store = new Datastore(app);
        store.store(Arrays.asList(ticket("t1", "A001", "waiting", 2), ticket("t2", "A002", "waiting", 1)));
        store.store(ticket("t1", "A001", "calling", 3));
        // t2 is held at version 1 and this write has version 0, so it is dropped, while t1 went
        // from version 2 to 3 and now reads calling.
        store.store(ticket("t2", "A002", "done", 0));

        assertEquals("calling", store.fetch(Ticket.class, "uuid", "t1").getStatus());
        assertEquals("an older version is not written over a newer one", "waiting", store.fetch(Ticket.class, "uuid", "t2").getStatus());

        Query query = new Query(Ticket.class).selection("status = ?", new String[]{"waiting"}).queryHandler(this, "ticketsCb");
        query.setDatastore(store);
        new AQuery(app).ajax(query.url("datastore:Ticket"));
        // The reply comes back off the main thread, so the main looper is run until the callback
        // has fired or ten seconds pass.
        TestSupport.waitFor(() -> found != null);
        assertEquals(1, found.size());
        assertEquals("A002", ((Ticket) found.get(0)).getNumber());

        store.delete(Ticket.class, "uuid = ?", new String[]{"t1"});
        assertNull(store.fetch(Ticket.class, "uuid", "t1"));
    }
}
