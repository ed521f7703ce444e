/*
 * Boots the application under Robolectric and checks what start-up leaves in place: initialised
 * preferences with an encryption key, no registered account, a crypto that undoes its own
 * encryption, a provider executor and an activity starter. A second test opens the licences screen
 * and checks that its text view shows the licence text.
 */
package com.google.android.apps.cultural.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.settings.OpenSourceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CulturalApplicationTest {

  @Test
  public void startSetsUpPreferencesAccountCryptoAndExecutors() throws Exception {
    CulturalApplication app = (CulturalApplication) RuntimeEnvironment.getApplication();

    assertTrue(app.getAndroidPreferences().isIntialized());
    assertNotNull(app.getAndroidPreferences().getEncryptionSecretKey());
    assertFalse(app.getAccount().hasGoogleRegisteredAccount());
    byte[] secret = {1, 2, 3, 4};
    // Round-tripping a four-byte array shows that decrypt inverts encrypt under the key that
    // start-up created.
    assertArrayEquals(secret, app.getCrypto().decrypt(app.getCrypto().encrypt(secret)));
    Callable<String> threadName = new Callable<String>() {
      @Override
      public String call() {
        // Returns the thread group of the pool thread that runs the task, so the assertion below
        // checks which group the provider executor's threads belong to.
        return Thread.currentThread().getThreadGroup().getName();
      }
    };
    // The five-second bound stops the test from hanging if the executor never runs the task.
    assertEquals("ci.rp", app.getProviderExecutor().submit(threadName).get(5, TimeUnit.SECONDS));
    assertNotNull(app.getActivityStarter());
  }

  @Test
  public void licencesScreenInflatesItsLayoutThroughPinnedIds() {
    OpenSourceActivity activity = Robolectric.setupActivity(OpenSourceActivity.class);

    TextView text = (TextView) activity.findViewById(R.id.text);
    assertTrue(text.getText().toString().contains("Apache License"));
  }
}
