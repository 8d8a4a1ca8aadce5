/*
 * UserSession must announce account changes to AccountEventRegistry listeners only when the stored
 * user id changes. Saving user 1001 twice, with a new display name the second time, fires once
 * with 1001, and clear fires once more with a null id. The registry is static, so tearDown resets
 * it to keep this listener out of other tests.
 */
package com.solvilix.biz.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.biz.model.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import account.AccountEventRegistry;
import account.AccountListener;

/**
 * The account-changed event the account initializer refreshes on comes only when the stored user
 * changes, so the refresh, which saves the same user again, does not loop.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    @After
    public void tearDown() {
        AccountEventRegistry.reset();
    }

    @Test
    public void onlyAChangeOfUserIsAnnounced() {
        Context context = ApplicationProvider.getApplicationContext();
        List<String> changes = new ArrayList<>();
        AccountEventRegistry.register(new AccountListener() {
            @Override
            public void onAccountChanged(Context c, String userId) {
                changes.add(userId);
            }
        });

        UserSession.saveUser(context, new User("1001", "ann", "Ann", ""));
        // Same id with a new name: no event is expected, as the final count of two proves.
        UserSession.saveUser(context, new User("1001", "ann", "Ann B", ""));
        assertTrue(UserSession.isLoggedIn(context));
        // The key prefix is the user id followed by an underscore, e.g. 1001 gives 1001_.
        assertEquals("1001_", UserSession.getUserKeyPrefix(context));

        UserSession.clear(context);
        assertFalse(UserSession.isLoggedIn(context));
        assertEquals(2, changes.size());
        assertEquals("1001", changes.get(0));
        // Clearing the session announces a null user id.
        assertEquals(null, changes.get(1));
    }
}
