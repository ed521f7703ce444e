// Stand-in for the user feedback API (com.google.userfeedback.android.api), which can't be had
// here: the look of the feedback screen.
package com.google.userfeedback.android.api;

/** Colors and chrome of the feedback screen. */
public class UiConfigurationOptions {

  final int headerBackground;
  final int backgroundColor;
  final int sectionHeaderBackground;
  final boolean titleBarHidden;

  private UiConfigurationOptions(Builder builder) {
    headerBackground = builder.headerBackground;
    backgroundColor = builder.backgroundColor;
    sectionHeaderBackground = builder.sectionHeaderBackground;
    titleBarHidden = builder.titleBarHidden;
  }

  /** Builds the options. */
  public static class Builder {
    private int headerBackground;
    private int backgroundColor;
    private int sectionHeaderBackground;
    private boolean titleBarHidden;

    public Builder setHeaderBackground(int colorResource) {
      headerBackground = colorResource;
      return this;
    }

    public Builder setBackgroundColor(int colorResource) {
      backgroundColor = colorResource;
      return this;
    }

    public Builder setSectionHeaderBackground(int colorResource) {
      sectionHeaderBackground = colorResource;
      return this;
    }

    public Builder hideTitleBar(boolean hide) {
      titleBarHidden = hide;
      return this;
    }

    public UiConfigurationOptions build() {
      return new UiConfigurationOptions(this);
    }
  }
}
