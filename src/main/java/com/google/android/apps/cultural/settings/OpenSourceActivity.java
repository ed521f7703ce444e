/*
 * Displays the licenses asset with an up arrow in the action bar, and closes itself when the asset
 * cannot be read.
 */
package com.google.android.apps.cultural.settings;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.util.DisplayUtil;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;

/**
 * Activity to show list of open source licenses. It reads licenses.txt from the assets folder
 * and shows it as HTML in a text view.
 */
public class OpenSourceActivity extends Activity {

  private static final String TAG = "ci.OpenSourceActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.open_source);
    DisplayUtil.setOrientationFromResources(this);

    setupActionbar();

    TextView tv = (TextView) findViewById(R.id.text);
    String text = getText();
    // A null value means reading the asset failed, so the screen closes instead of showing empty
    // text.
    if (text == null) {
      finish();
    } else {
      tv.setText(Html.fromHtml(text));
    }

  }

  private void setupActionbar() {
    getActionBar().setDisplayHomeAsUpEnabled(true);
    // A transparent drawable hides the icon while the up arrow stays in place.
    getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private String getText() {
    String licenses = null;
    try {
      InputStream serveLicensesStream = this.getAssets().open("licenses.txt");
      byte[] buffer = ByteStreams.toByteArray(serveLicensesStream);
      // The bytes are decoded with the platform default charset.
      licenses = new String(buffer);
      serveLicensesStream.close();
    } catch (IOException e) {
      Log.e(TAG, "Error reading licenses", e);
      e.printStackTrace();
    }
    // Returns null when an IOException occurred, which onCreate handles by finishing.
    return licenses;
  }

}
