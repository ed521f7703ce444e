package com.google.android.apps.cultural;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.google.android.apps.cultural.settings.OpenSourceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

  @Test
  public void openSourceScreenShowsTheLicencesThroughPinnedIds() {
    OpenSourceActivity activity = Robolectric.setupActivity(OpenSourceActivity.class);
    TextView text = (TextView) activity.findViewById(R.id.text);
    assertTrue(text.getText().toString().contains("Apache License"));
  }
}
