// Stand-in for the Cardboard SDK (com.google.vrtoolkit.cardboard), which can't be had here: an
// activity whose Cardboard view's trigger (a tap) reaches onCardboardTrigger.
package com.google.vrtoolkit.cardboard;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

/** An activity that shows a {@link CardboardView} and takes its trigger. */
public class CardboardActivity extends Activity {

  private CardboardView cardboardView;

  public void setCardboardView(CardboardView view) {
    cardboardView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
          onCardboardTrigger();
        }
        return false;
      }
    });
  }

  public CardboardView getCardboardView() {
    return cardboardView;
  }

  /** Called when the viewer's trigger is pulled. */
  public void onCardboardTrigger() {}

  @Override
  protected void onResume() {
    super.onResume();
    if (cardboardView != null) {
      cardboardView.onResume();
    }
  }

  @Override
  protected void onPause() {
    if (cardboardView != null) {
      cardboardView.onPause();
    }
    super.onPause();
  }
}
