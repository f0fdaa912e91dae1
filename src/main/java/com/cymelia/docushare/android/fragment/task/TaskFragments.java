/*
 * Static helpers that add, find, remove and set listeners on headless task fragments through a
 * FragmentManager, keyed by each fragment's tag.
 */
package com.cymelia.docushare.android.fragment.task;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.helpers.Fragments;

public class TaskFragments {
  private TaskFragments() {
  }

  public static <T> BaseTaskFragment<?, T> setListener(T listener, BaseTaskFragment<?, T> taskFragment) {
    // A null fragment yields null, so a lookup result can be passed in directly; otherwise the
    // value the fragment's own setListener returns is passed back.
    return (taskFragment != null) ? taskFragment.setListener(listener) : taskFragment;
  }

  /**
   * The type is inferred at the call site, so a fragment of another class under this tag fails
   * there with a ClassCastException.
   */
  public static <T extends Fragment> T findByTag(FragmentManager fragmentManager, String tag) {
    return Fragments.find(fragmentManager, tag);
  }

  public static <T> void addFragment(FragmentManager fragmentManager, T listener,
                                     BaseTaskFragment<?, T> fragment) {
    // The fragment is added with a tag and no container view, and its listener is set before the
    // transaction commits.
    fragmentManager.beginTransaction().add(setListener(listener, fragment), fragment.tag()).commit();
  }

  public static void removeFragment(FragmentManager fragmentManager, BaseTaskFragment<?, ?> fragment) {
    if (fragment != null) {
      // The listener is cleared to null before the fragment is removed.
      fragmentManager.beginTransaction().remove(setListener(null, fragment)).commit();
    }
  }
}
