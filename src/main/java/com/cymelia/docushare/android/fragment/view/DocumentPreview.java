/*
 * Answers two questions about the screen a fragment is shown on, both read from its resources'
 * current configuration: whether it is in landscape, and whether the screen layout size is at
 * least large.
 */
package com.cymelia.docushare.android.fragment.view;

import android.content.res.Configuration;
import android.support.v4.app.Fragment;

public class DocumentPreview {

  private static Configuration getConfiguration(Fragment fragment) {
    return fragment.getResources().getConfiguration();
  }

  public static boolean isOrientationLandscape(Fragment fragment) {
    return getConfiguration(fragment).orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  public static boolean isLayoutAtLeastLarge(Fragment fragment) {
    return getConfiguration(fragment).isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);
  }

}
