/*
 * Shows a CMIS object's properties read-only in a table dialog, and offers an edit button when the
 * object allows property updates. create snapshots the object's id, name, serialized type and a
 * Bundle of display values from propertiesToUserInputBundle into the fragment arguments. It also
 * caches the live type and Bundle, so a freshly created instance skips deserializing them.
 * onViewCreated seeds the input state with defaults overlaid by the actual values and builds the
 * form, and restoreUserInput writes each stored value into its row's text view. The edit button
 * dismisses the dialog and passes the argument bytes to the parent fragment, which onAttach
 * requires to implement the listener interface.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.property.DefinedProperty;
import com.cymelia.docushare.android.helpers.Bundles;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.DateTimeHelper;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.helpers.Serializables;
import com.google.common.base.Joiner;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.commons.definitions.Choice;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.Updatability;

/**
 * View object properties dialog fragment.
 */

public class ViewObjectPropertiesDialogFragment extends
    BasePropertiesDialogFragment {

  /**
   * Implemented by the parent fragment; it receives the type and properties as the raw serialized
   * argument bytes rather than as deserialized objects.
   */
  public static interface ViewObjectPropertiesDialogListener {
    void onEditObjectPropertiesButtonPressed(String objectId,
        String objectName, byte[] serializedObjectType,
        byte[] serializedObjectProperties, boolean showingAllProperties);
  }

  private static final String TAG = ViewObjectPropertiesDialogFragment.class
      .getSimpleName();

  private static final String KEY_OBJECT_ID = "objectId";
  private static final String KEY_OBJECT_NAME = "objectName";
  private static final String KEY_OBJECT_TYPE = "objectType";
  private static final String KEY_OBJECT_PROPERTIES = "objectProperties";
  /**
   * Holds whether the object's allowable actions include CAN_UPDATE_PROPERTIES; it only controls
   * the edit button's visibility.
   */
  private static final String KEY_CAN_EDIT = "canUpdateProperties";

  /**
   * Passed as the updatability filter so every property is listed, whatever its updatability.
   */
  private static final EnumSet<Updatability> FILTER_ALL_UPDATABILITIES = EnumSet
      .allOf(Updatability.class);

  public static void createAndShow(FragmentManager fragmentManager,
      CmisObject cmisObject) {
    final ViewObjectPropertiesDialogFragment fragment = create(cmisObject);

    fragment.show(fragmentManager, TAG);
  }

  /**
   * Everything the dialog needs is stored in the arguments, so a fragment recreated by the
   * framework can rebuild from them alone; the cached fields are not kept then and are refilled
   * lazily by getObjectType and getObjectProperties.
   */
  public static ViewObjectPropertiesDialogFragment create(CmisObject cmisObject) {
    final Bundle arguments = new Bundle();
    arguments.putString(KEY_OBJECT_ID, cmisObject.getId());
    arguments.putString(KEY_OBJECT_NAME, cmisObject.getName());

    final ObjectType objectType = cmisObject.getType();
    final Bundle objectProperties = propertiesToUserInputBundle(cmisObject,
        new Bundle());

    arguments.putByteArray(KEY_OBJECT_TYPE, Serializables.serialize(objectType));
    arguments.putByteArray(KEY_OBJECT_PROPERTIES,
        Bundles.serialize(objectProperties));
    arguments.putBoolean(
        KEY_CAN_EDIT,
        cmisObject.getAllowableActions().getAllowableActions()
            .contains(Action.CAN_UPDATE_PROPERTIES));

    final ViewObjectPropertiesDialogFragment fragment = new ViewObjectPropertiesDialogFragment();

    // The same instances that were just serialized are cached, so a new dialog does not
    // deserialize them again.
    fragment.setCachedObjectType(objectType);
    fragment.setCachedObjectProperties(objectProperties);

    return Fragments.setArguments(fragment, arguments);
  }

  // optimization: take the object type and properties from the cmis object
  // to avoid deserialization in #buildForm and #getObjectProperties
  private ObjectType cachedObjectType;
  private Bundle cachedObjectProperties;

  public void setCachedObjectType(ObjectType objectType) {
    this.cachedObjectType = objectType;
  }

  public void setCachedObjectProperties(Bundle objectProperties) {
    this.cachedObjectProperties = objectProperties;
  }

  private ViewObjectPropertiesDialogListener listener;

  /**
   * The listener must be the parent fragment, not the activity; a parent that does not implement
   * the interface fails here with a message naming its class, instead of at the first click.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    final Fragment parentFragment = getParentFragment();

    try {
      this.listener = (ViewObjectPropertiesDialogListener) parentFragment;

    } catch (ClassCastException e) {

      throw new ClassCastException("Parent fragment " + parentFragment.getClass()
          + " must implement " + ViewObjectPropertiesDialogListener.class);
    }
  }

  @Override
  protected String getTitle() {
    return getObjectName();
  }

  @Override
  public void onViewCreated(View view, Bundle savedState) {
    super.onViewCreated(view, savedState);

    final TableLayout tableLayout = (TableLayout) view.findViewById(R.id.root);
    final Button button = (Button) view.findViewById(R.id.btn_positive);

    button.setText(R.string.view_object_properties_dialog_edit_btn_label);
    // GONE rather than INVISIBLE, so the hidden button takes no space.
    button.setVisibility(getCanUpdateProtperties() ? View.VISIBLE : View.GONE);
    button.setOnClickListener(new ClickListener() {

      @Override
      protected void click(View v) {
        dismiss();

        // The argument bytes are forwarded unchanged, so the listener gets the values as captured
        // when create ran.
        final Bundle arguments = getArguments();

        listener.onEditObjectPropertiesButtonPressed(getObjectId(),
            getObjectName(), arguments.getByteArray(KEY_OBJECT_TYPE),
            arguments.getByteArray(KEY_OBJECT_PROPERTIES),
            isShowingAllProperties());
      }
    });

    final Bundle state = getState(savedState);

    // Input state is seeded only when none exists, so state saved across recreation is kept.
    // Defaults go in first and putAll then overwrites them for each property that has a value;
    // properties skipped by propertiesToUserInputBundle keep their default.
    if (getInputState(state) == null) {
      final Bundle inputState = new Bundle();

      // put default property values
      fillWithDefaultPropertyValues(
          inputState,
          getFilteredDefinedProperties(getObjectType(), null,
              FILTER_ALL_UPDATABILITIES));

      // put actual property values
      inputState.putAll(getObjectProperties());
      putInputState(state, inputState);
    }

    // build form
    buildForm(tableLayout, getObjectType(), null, FILTER_ALL_UPDATABILITIES);
    initShowAllPropertiesButton(view, state);
    restoreUserInputAndInitMainActionHelper(state, tableLayout, button);
  }

  @Override
  public void onDetach() {
    super.onDetach();

    this.listener = null;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);

    dialog.setCanceledOnTouchOutside(true);

    return dialog;
  }

  @Override
  protected void fillTable(TableLayout tableLayout, List<DefinedProperty> dps) {
    // Every property gets a row; its tag is true for properties that are not required, so optional
    // rows can be told apart from required ones.
    for (final DefinedProperty dp : dps) {
      final TableRow tableRow = createTableRow(dp);

      tableRow
          .setTag(R.id.optional_section_row_tag,
              !dp.propertyDefinition.isRequired());
      tableLayout.addView(tableRow);
    }
  }

  @Override
  protected TableRow createTableRow(DefinedProperty dp) {
    // Rows use the read-only layout, which shows a text value instead of an input widget.
    return initTableRow(R.layout.property_row_readonly, dp);
  }

  @Override
  protected Bundle putUserInputToBundle(TableLayout tableLayout,
      Bundle bundle, boolean isForOutput) {
    // Nothing in the table is editable, so the table and isForOutput are ignored and the stored
    // object properties are returned as the user input.
    bundle.putAll(getObjectProperties());

    return bundle;
  }

  @Override
  protected void restoreUserInput(TableLayout tableLayout, Bundle bundle) {
    final Bundle inputState = getInputState(bundle);
    final int count = tableLayout.getChildCount();

    // Each row's DefinedProperty tag identifies its property; rows without that tag are skipped.
    for (int i = 0; i < count; i++) {
      final TableRow tableRow = (TableRow) tableLayout.getChildAt(i);
      final DefinedProperty dp = (DefinedProperty) tableRow
          .getTag(R.id.object_property_tag);

      if (dp == null) {
        continue;
      }

      @SuppressWarnings("rawtypes")
      final PropertyDefinition propertyDefinition = dp.propertyDefinition;
      final String id = propertyDefinition.getId();

      // Only properties present in the input state get text; the others keep their layout's
      // default text.
      if (inputState.containsKey(id)) {
        final TextView textView = (TextView) tableRow.findViewById(R.id.value);

        @SuppressWarnings("unchecked")
        final DefinedProperty dpCasted = DefinedProperty
            .of(propertyDefinition);

        switch (dpCasted.propertyTypeId) {

        case BOOLEAN:
          final boolean value = inputState.getBoolean(id);

          textView
              .setText(value ? R.string.view_object_properties_value_true
                  : R.string.view_object_properties_value_false);

          break;

        case MENU:
        case OBJECT_TYPE:
          // Both menu and object-type values are stored as a serializable Choice, and the row
          // shows its display name.
          final Choice<?> menuValue = (Choice<?>) inputState.getSerializable(id);

          textView.setText(menuValue.getDisplayName());

          break;

        // The stored bundle keeps date and time apart, so they are recombined: year, month and day
        // come from the date part, hour, minute and second from the time part. For example, day 5
        // and 14:30:00 become day 5 at 14:30:00, with milliseconds dropped.
        case DATETIME:
          final Bundle dateTimeBundle = inputState.getBundle(id);
          final GregorianCalendar date = getDate(dateTimeBundle);
          final GregorianCalendar time = getTime(dateTimeBundle);

          final GregorianCalendar calendar = new GregorianCalendar(
              date.get(Calendar.YEAR), date.get(Calendar.MONTH),
              date.get(Calendar.DAY_OF_MONTH), time.get(Calendar.HOUR_OF_DAY),
              time.get(Calendar.MINUTE), time.get(Calendar.SECOND));

          calendar.setTimeZone(date.getTimeZone());

          textView.setText(DateTimeHelper.formatDateTime(getActivity(),
              calendar));

          break;

        // Numeric, id and text kinds are all stored as strings, so they are shown as they are.
        case DECIMAL:
        case EMAIL:
        case INTEGER:
        case NAME:
        case STRING:
        case TEXT:
        case OBJECT_ID:
        case URI:
          textView.setText(inputState.getString(id));

          break;

        // Any other property type leaves the row's text untouched.
        default:
          break;
        }

      }
    }
  }

  @Override
  protected boolean isReadOnly() {
    return true;
  }

  /**
   * Builds the Bundle form used as input state. Booleans become booleans, datetimes a nested
   * date/time bundle, menu and object-type values a Choice, and the rest strings. A property that
   * is absent or null is skipped, so its key never appears. Being package-private and static, it
   * needs no fragment instance.
   */
  static Bundle propertiesToUserInputBundle(CmisObject cmisObject, Bundle output) {
    final ObjectType type = cmisObject.getType();

    for (final String id : type.getPropertyDefinitions().keySet()) {
      final Property<Object> property = cmisObject
          .getProperty(id);

      if (property == null || property.getValue() == null) {
        continue;
      }

      @SuppressWarnings({ "rawtypes", "unchecked" })
      final PropertyDefinition propertyDefinition = property.getDefinition();
      @SuppressWarnings("unchecked")
      final DefinedProperty dp = DefinedProperty.of(propertyDefinition);

      switch (dp.propertyTypeId) {

      case BOOLEAN:
        // Any value other than Boolean.TRUE is stored as false.
        output.putBoolean(id, Boolean.TRUE.equals(property.getValue()));

        break;

      case DATETIME:
        final GregorianCalendar v = (GregorianCalendar) property.getValue();
        final GregorianCalendar calendar = new GregorianCalendar();

        // same instant, expressed in the default time zone
        calendar.setTimeInMillis(v.getTimeInMillis());

        // The same calendar supplies both the date part and the time part.
        output.putBundle(id, buildDateTimeBundle(calendar, calendar));

        break;

      case EMAIL:
      case NAME:
      case STRING:
      case TEXT:
      case URI:
        // A multi-valued text property holds all its values joined with ", ", as the save path
        // splits them on commas.
        if (propertyDefinition.getCardinality() == Cardinality.MULTI) {
          // For example, the values a and b are stored as "a, b".
          output.putString(id, Joiner.on(", ").join(property.getValues()));

          break;
        }
        // a single value falls through
      case DECIMAL:
      case INTEGER:
      case OBJECT_ID:
        // Single-valued text, numbers and ids are stored as the string from getValueAsString.
        output.putString(id, property.getValueAsString());

        break;

      case MENU:
      case OBJECT_TYPE:
        // When no choice matches, the key is left out and the row keeps its default value.
        final Choice<?> choice = findChoice(property, propertyDefinition);

        if (choice != null) {
          output.putSerializable(id, choice);
        }

        break;

      default:
        break;
      }
    }

    return output;
  }

  /**
   * Only first values are compared: the property's first value against each choice's first value.
   * Choices with an empty value list are skipped, the first match wins and null means none
   * matched. For example, value B against choices A and B returns the second.
   */
  private static <T> Choice<T> findChoice(Property<Object> property,
      PropertyDefinition<T> propertyDefinition) {
    for (final Choice<T> choice : propertyDefinition.getChoices()) {
      final List<T> value = choice.getValue();

      if (value.isEmpty()) {
        continue;
      }

      if (property.getFirstValue().equals(value.get(0))) {
        return choice;
      }
    }

    return null;
  }

  private String getObjectId() {
    return getArguments().getString(KEY_OBJECT_ID);
  }

  private String getObjectName() {
    return getArguments().getString(KEY_OBJECT_NAME);
  }

  /**
   * The cache is empty after the framework recreates the fragment, so the type is deserialized
   * once from the arguments and kept.
   */
  private ObjectType getObjectType() {
    if (cachedObjectType == null) {
      cachedObjectType = (ObjectType) Serializables.deserialize(getArguments()
          .getByteArray(KEY_OBJECT_TYPE));
    }

    return cachedObjectType;
  }

  /**
   * Deserialized once on first use when the cache is empty, like the object type.
   */
  private Bundle getObjectProperties() {
    if (cachedObjectProperties == null) {
      cachedObjectProperties = Bundles.deserialize(getArguments().getByteArray(
          KEY_OBJECT_PROPERTIES));
    }

    return cachedObjectProperties;
  }

  private boolean getCanUpdateProtperties() {
    return getArguments().getBoolean(KEY_CAN_EDIT);
  }

}
