/*
 * Finds child views by integer id through a pluggable lookup (a view hierarchy search, a view's
 * keyed tags, or an activity) and casts the result to common widget types. The static
 * holdViewInTags pairs with inTag: it stores each found child on the root under its own id, so
 * later lookups read the tag instead of searching the tree. The static visibility helpers switch
 * between VISIBLE and GONE and return the view for chaining.
 */
package com.cymelia.docushare.android.fragment.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

public class FindView {

  /**
   * Strategy that maps an id to a view; each factory below supplies one.
   */
  interface ViewSource {
    View get(int id);
  }

  public static FindView inView(final View view) {
    return new FindView(new ViewSource() {
      @Override
      public View get(int id) {
        return view.findViewById(id);
      }
    });
  }

  public static FindView inTag(final View view) {
    return new FindView(new ViewSource() {
      @Override
      public View get(int id) {
        // Only finds views stored earlier, for example by holdViewInTags; a missing tag yields
        // null.
        return (View) view.getTag(id);
      }
    });
  }

  public static FindView inActivity(final Activity activity) {
    return new FindView(new ViewSource() {
      @Override
      public View get(int id) {
        return activity.findViewById(id);
      }
    });
  }

  /**
   * For ids 5 and 7, the root gets tag 5 holding its child with id 5 and tag 7 holding child 7; a
   * child that is not found is stored as null.
   */
  public static View holdViewInTags(View root, int... ids) {
    for (int id : ids) {
      root.setTag(id, root.findViewById(id));
    }
    return root;
  }

  protected final ViewSource viewSource;

  public FindView(ViewSource viewSource) {
    this.viewSource = viewSource;
  }

  /**
   * The cast is unchecked, so a wrong target type fails with ClassCastException where the result
   * is used, not here.
   */
  public <T extends View> T view(final int id) {
    return (T) viewSource.get(id);
  }

  public TextView text(int id) {
    return (TextView) view(id);
  }

  public CheckedTextView checkedText(int id) {
    return (CheckedTextView) view(id);
  }

  public ImageView image(int id) {
    return (ImageView) view(id);
  }

  public ImageButton imageButton(int id) {
    return (ImageButton) view(id);
  }

  public ViewGroup viewGroup(int id) {
    return (ViewGroup) view(id);
  }

  public AbsListView absList(int id) {
    return (AbsListView) view(id);
  }

  public ListView list(int id) {
    return (ListView) view(id);
  }

  public EditText edit(int id) {
    return (EditText) view(id);
  }

  public LinearLayout linear(int id) {
    return (LinearLayout) view(id);
  }

  public Button button(int id) {
    return (Button) view(id);
  }

  public ProgressBar progress(int id) {
    return (ProgressBar) view(id);
  }

  public RadioGroup radioGroup(int id) {
    return (RadioGroup) view(id);
  }

  public Switch switchView(int id) {
    return (Switch) view(id);
  }

  public CompoundButton compoundButton(int id) {
    return (CompoundButton) view(id);
  }

  public Spinner spinner(int id) {
    return (Spinner) view(id);
  }

  /**
   * String.valueOf turns null text into the string "null" instead of failing.
   */
  public String asText(int id) {
    return String.valueOf(text(id).getText());
  }

  public Boolean asChecked(int id) {
    return ((CompoundButton) view(id)).isChecked();
  }

  public View visible(int id) {
    return makeVisible(view(id));
  }

  public View gone(int id) {
    return makeGone(view(id));
  }

  public View visibility(int id, boolean on) {
    return visibility(view(id), on);
  }

  public static View visibility(View view, boolean on) {
    // GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
    view.setVisibility(on ? View.VISIBLE : View.GONE);
    return view;
  }

  public static View makeVisible(View view) {
    return visibility(view, true);
  }

  public static View makeGone(View view) {
    return visibility(view, false);
  }

}
