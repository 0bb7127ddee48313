/*
 * Tests push messaging through the app's GCMIntentService under Robolectric: a launch queues a
 * service intent, which handle() runs, and the registration id that results must match the tokens
 * the server holds for uid(). A received message must appear as notification 1, and an
 * unregistered intent must empty the server's token set.
 */
package lt.solderel.android.akropolis.shopmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.Set;

import lt.solderel.android.akropolis.AppTestCase;
import lt.solderel.android.akropolis.GCMIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J20: registration token to the server, a message as a notification, unregistering. */
public class PushTest extends AppTestCase {

    /** Runs an intent through the app's GCMIntentService, as the system would. */
    private void handle(Intent intent) {
        // Calling create() before onHandleIntent follows the service lifecycle order. Because
        // onHandleIntent is called directly on the test thread, its effects are visible as soon as
        // handle() returns.
        Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void firstStartRegistersAndMessagesNotifyUntilUnregistered() {
        launch();
        handle(shadowOf(activity.getApplication()).getNextStartedService());
        String token = GCMRegistrar.getRegistrationId(activity);
        assertEquals(Set.of(token), server.tokens(uid()));
        launch();
        // The second launch finds the id stored by the first one, so no new registration service
        // is queued and the queue gives null.
        assertNull("a stored id is kept", shadowOf(activity.getApplication()).getNextStartedService());

        handle(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("message", "ShopMob jau prasidėjo!"));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("ShopMob jau prasidėjo!", shadowOf(n).getContentText());

        handle(new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
                .putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, "lt.solderel.android.akropolis"));
        assertTrue(server.tokens(uid()).isEmpty());
    }

    @Test
    public void tokenThatFailedToReachTheServerIsSentAtTheNextStart() throws Exception {
        // With no server running, the token from the first launch cannot be delivered. The app
        // must remember this and send the token at the next launch, after startServer().
        server.stop();
        server = null;
        launch();
        handle(shadowOf(activity.getApplication()).getNextStartedService());
        startServer();
        launch();
        handle(shadowOf(activity.getApplication()).getNextStartedService());
        assertEquals(Set.of(GCMRegistrar.getRegistrationId(activity)), server.tokens(uid()));
    }
}
