/*
 * Builds a dialog form for editing CMIS object properties and moves the entered values into and
 * out of Bundles. getFilteredDefinedProperties picks an object type's property definitions by
 * updatability and sorts them by an ordinal at the end of their local names. fillTable then builds
 * one TableRow per property, such as radio buttons, date and time pickers, edit fields or
 * spinners, split into a required and an optional section. Each row is tagged with its
 * DefinedProperty, so restoreUserInput, putUserInputToBundle and the picker callbacks find rows by
 * property id. Required rows add ReadyStateProviders to a list shared with mainActionHelper, which
 * enables or disables the main button; subclasses call buildForm before
 * restoreUserInputAndInitMainActionHelper so the list is filled first.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.datetime.PickDateDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.datetime.PickTimeDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.property.DefinedProperty;
import com.cymelia.docushare.android.fragment.dialog.property.DocumentTypePropertyDefnition;
import com.cymelia.docushare.android.fragment.dialog.property.PropertyTypeId;
import com.cymelia.docushare.android.fragment.view.adapter.ChoiceSpinnerAdapter;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.DateTimeHelper;
import com.cymelia.docushare.android.helpers.InputFilterHelper;
import com.cymelia.docushare.android.helpers.filter.DocumentTitleInputFilter;
import com.cymelia.docushare.android.helpers.stubs.TextWatcherStub;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.commons.definitions.Choice;
import org.apache.chemistry.opencmis.commons.definitions.PropertyBooleanDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDateTimeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDecimalDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyIntegerDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyStringDefinition;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.DateTimeResolution;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ChoiceImpl;

/**
 * Abstract base for the property dialogs; it also receives the date and time picker results,
 * because the pickers are shown through this fragment's child fragment manager.
 */
public abstract class BasePropertiesDialogFragment
        extends WideDialogFragment
        implements PickDateDialogFragment.PickDateDialogFragmentListener,
        PickTimeDialogFragment.PickTimeDialogFragmentListener {

    private static final String TAG = BasePropertiesDialogFragment.class.getSimpleName();

    /**
     * Sentinel meaning "keep the input type from the layout"; initEditText only calls setInputType
     * when the value differs from it.
     */
    private static final int NO_INPUT_TYPE = -1;

    /**
     * Key under which the nested Bundle of per-property input values sits inside the
     * instance-state Bundle; putInputState writes it and getInputState reads it.
     */
    private static final String KEY_INPUT_STATE = TAG + ".inputState";

    /**
     * Fragment argument key; when true, initShowAllPropertiesButton hides the toggle button and
     * shows the optional section at once.
     */
    protected static final String KEY_SHOW_ALL_PROPERTIES = "show_all_properties";

    /**
     * Saved-state key recording whether the show-all button was still visible, so a recreated
     * dialog keeps the optional section hidden or shown as before.
     */
    private static final String KEY_SHOW_ALL_PROPERTIES_BTN_VISIBLE = "show_all_properties_btn_visible";

    /**
     * Value of the placeholder spinner entry; putUserInputToBundle compares the selected value
     * with it and leaves the property out of the output when they match.
     */
    public static final String PROMPT_CHOICE_VALUE = UploadDocumentPropertiesDialogFragment.class.getName()
            + ".PROMPT_CHOICE";

    /**
     * Single placeholder choice shared by all instances; its value is fixed in the static block
     * and its display name is set on each onAttach from a string resource.
     */
    private static final ChoiceImpl<String> PROMPT_CHOICE;

    /**
     * Updatabilities a property needs to be editable when an object is created, for use as the
     * filter argument of buildForm.
     */
    protected static final EnumSet<Updatability> FILTER_CREATE = EnumSet.of(Updatability.ONCREATE,
            Updatability.READWRITE);

    /**
     * Key of the date calendar inside a date/time Bundle built by buildDateTimeBundle.
     */
    private static final String KEY_DATE = "date";

    /**
     * Key of the time calendar inside the same date/time Bundle.
     */
    private static final String KEY_TIME = "time";

    /**
     * Last Bundle passed to onSaveInstanceState; getState falls back to it when no saved state
     * arrives.
     */
    private Bundle lastOutState;

    protected LayoutInflater layoutInflater;

    protected MainActionHelper mainActionHelper;

    /**
     * ReadyStateProviders of the required rows. The list object is handed to MainActionHelper, so
     * providers added later still reach the helper; onCreateDialog clears it so providers tied to
     * old views do not remain.
     */
    private ArrayList<ReadyStateProvider> requiredPropertyReadyStateProviders = Lists.newArrayList();

    /**
     * Orders DefinedProperty items by delegating to propertyDefinitionsComparator; that field is
     * only read when compare runs, after construction, so its later declaration does no harm.
     */
    private Comparator<DefinedProperty> definedPropertyComparator = new Comparator<DefinedProperty>() {

        @Override
        public int compare(DefinedProperty lhs, DefinedProperty rhs) {
            return propertyDefinitionsComparator.compare(lhs.propertyDefinition, rhs.propertyDefinition);
        }
    };

    /**
     * Orders property definitions by the integer after the last ';' in their local name; names
     * without a valid number sort after all numbered ones.
     */
    private Comparator<PropertyDefinition<?>> propertyDefinitionsComparator = new Comparator<PropertyDefinition<?>>() {

        @Override
        public int compare(PropertyDefinition<?> lhs, PropertyDefinition<?> rhs) {
            int ordinalLhs = extractOrdinal(lhs);
            int ordinalRhs = extractOrdinal(rhs);
            // Compares explicitly rather than subtracting, since subtracting near
            // Integer.MAX_VALUE could overflow and flip the sign.
            return ordinalLhs < ordinalRhs ? -1 : ordinalLhs == ordinalRhs ? 0 : 1;
        }

        // For "title;3" the text after the last ';' is "3" and the result is 3; "title" has no ';'
        // and "title;x" fails to parse, so both give Integer.MAX_VALUE.
        private int extractOrdinal(PropertyDefinition<?> propertyDefinition) {
            String localName = propertyDefinition.getLocalName();
            int index = localName.lastIndexOf(';');
            if (index != -1) {
                int i = index + 1;
                try {
                    return Integer.parseInt(localName.substring(i));
                } catch (Exception e) {
                    // ignore
                }
            }
            return Integer.MAX_VALUE;
        }
    };

    private Button showAllPropertiesBtn;

    /**
     * Callback type for a change of the chosen object type.
     */
    public interface OnObjectTypeChangedListener {
        void onObjectTypeChanged(ObjectType objectType);
    }

    /**
     * Callback applied by visitPropertyTableRow to the one row whose property id matches.
     */
    private interface PropertyTableRowVisitor {
        void processPropertyTableRow(TableRow tableRow);
    }

    static {
        PROMPT_CHOICE = createPromptChoice();
    }

    /**
     * Builds the placeholder choice with only its value; its display name needs a Context and is
     * filled in later.
     */
    private static ChoiceImpl<String> createPromptChoice() {
        ChoiceImpl<String> choice = new ChoiceImpl<String>();
        choice.setValue(PROMPT_CHOICE_VALUE);
        // the display name is set in onAttach
        return choice;
    }

    protected Toast toast;

    /**
     * The toast is created once with empty text and not shown here, hence the lint suppression;
     * later calls replace its text and show it.
     */
    @SuppressLint("ShowToast")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        layoutInflater = getActivity().getLayoutInflater();
        // Sets the shared placeholder's label from resources, so the spinner shows a localised
        // prompt; all instances see the same label.
        PROMPT_CHOICE.setDisplayName(activity.getString(R.string.menu_property_prompt_label));
        toast = Toast.makeText(activity, "", Toast.LENGTH_LONG);
    }

    /**
     * Inflates the generic dialog frame and places the properties layout into its content_wrapper,
     * where the TableLayout with id root is expected by the table walks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog, container, false);
        layoutInflater.inflate(R.layout.dialog_content_cmis_object_properties,
                (ViewGroup) view.findViewById(R.id.content_wrapper), true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Sets the header title from the subclass's getTitle and gives it the thin Roboto typeface
        // held by the application object.
        TextView titleLabel = (TextView) view.findViewById(R.id.title);
        titleLabel.setText(getTitle());
        titleLabel.setTypeface(DocuShareApp.get(getActivity()).typefaceRobotoThin);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The form views are rebuilt with the dialog, so providers from a previous build would
        // test detached views; clearing first keeps only the new rows' providers.
        requiredPropertyReadyStateProviders.clear();
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the platform title bar because the layout draws its own title, keeps the dialog
        // open on outside touches, and resizes it when the soft keyboard appears.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    /**
     * Expects a non-null state Bundle and a table already filled by buildForm, since it hides or
     * shows rows by their optional-section tag. On a first open the saved flag is absent and
     * defaults to true, so the button shows and the optional rows start hidden.
     */
    protected void initShowAllPropertiesButton(final View view, Bundle state) {
        showAllPropertiesBtn = (Button) view.findViewById(R.id.btn_show_all_properties);
        if (getArguments().getBoolean(KEY_SHOW_ALL_PROPERTIES)) {
            showAllPropertiesBtn.setVisibility(View.GONE);
            showOptinalProperties(view, true);
        } else {
            if (state.getBoolean(KEY_SHOW_ALL_PROPERTIES_BTN_VISIBLE, true)) {
                showAllPropertiesBtn.setVisibility(View.VISIBLE);
                showAllPropertiesBtn.setOnClickListener(new ClickListener() {

                    @Override
                    protected void click(View v) {
                        // Pressing the button hides it for good and reveals the optional section;
                        // the hidden button is what isShowingAllProperties reads.
                        showAllPropertiesBtn.setVisibility(View.GONE);
                        showOptinalProperties(view, true);
                    }
                });
                showOptinalProperties(view, false);
            } else {
                showAllPropertiesBtn.setVisibility(View.GONE);
                showOptinalProperties(view, true);
            }
        }
    }

    /**
     * Saves the current field values in their restorable form (forOutput false) plus the show-all
     * button visibility, and keeps the Bundle in lastOutState for getState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The table is looked up through the dialog; when it is not there yet, no input state is
        // written and restoreUserInput would later find no input Bundle in this state.
        TableLayout table = (TableLayout) getDialog().findViewById(R.id.root);
        if (table != null) {
            Bundle inputState = putUserInputToBundle(table, new Bundle(), false);
            putInputState(outState, inputState);
        }
        if (showAllPropertiesBtn != null) {
            outState.putBoolean(KEY_SHOW_ALL_PROPERTIES_BTN_VISIBLE,
                    showAllPropertiesBtn.getVisibility() == View.VISIBLE);
        }
        lastOutState = outState;
    }

    /**
     * Re-evaluates the main action on resume, because values may have changed while paused; the
     * null check covers a form whose helper was never created.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mainActionHelper != null) {
            mainActionHelper.evaluateState();
        }
    }

    /**
     * Creates the helper over the shared provider list, wires its decision to the given button,
     * then fills the views from state and evaluates once so the button starts in the right enabled
     * state. The rows must already be built, since their listeners call this helper.
     */
    protected void restoreUserInputAndInitMainActionHelper(Bundle state, TableLayout table, final Button button) {
        mainActionHelper = new MainActionHelper(requiredPropertyReadyStateProviders) {

            @Override
            public void manageMainAction(boolean allowMainAction) {
                button.setEnabled(allowMainAction);
            }
        };
        restoreUserInput(table, state);
        mainActionHelper.evaluateState();
    }

    /**
     * Text shown in the dialog's own title view.
     */
    protected abstract String getTitle();

    @Override
    public void onDestroyView() {
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Clears any previous rows before adding the new ones, so a rebuild after an object type
     * change does not duplicate the form.
     */
    protected void buildForm(TableLayout tableLayout, ObjectType objectType,
            DocumentTypePropertyDefnition docTypeDefnition, EnumSet<Updatability> updatabilities) {
        tableLayout.removeAllViews();
        fillTable(tableLayout, getFilteredDefinedProperties(objectType, docTypeDefnition, updatabilities));
    }

    /**
     * Stores the input Bundle under KEY_INPUT_STATE and returns the outer Bundle for chaining.
     */
    static Bundle putInputState(Bundle state, Bundle inputState) {
        state.putBundle(KEY_INPUT_STATE, inputState);
        return state;
    }

    /**
     * Returns the input Bundle stored by putInputState, or null when none was stored.
     */
    static Bundle getInputState(Bundle state) {
        return state.getBundle(KEY_INPUT_STATE);
    }

    /**
     * Wraps every definition of the object type in a DefinedProperty, keeps those passing both the
     * hidden-id predicate and the updatability filter, adds the document type definition when one
     * is given and returns a sorted copy.
     */
    protected List<DefinedProperty> getFilteredDefinedProperties(ObjectType objectType,
            DocumentTypePropertyDefnition docTypeDefnition, final EnumSet<Updatability> updatabilities) {
        Iterable<DefinedProperty> transformed = Iterables.transform(objectType.getPropertyDefinitions().values(),
                DefinedProperty.BUILDER);

        Predicate<DefinedProperty> byUpdatebility = new Predicate<DefinedProperty>() {

            @Override
            public boolean apply(DefinedProperty definedProperty) {
                return updatabilities.contains(definedProperty.propertyDefinition.getUpdatability());
            }
        };

        // Properties with these type ids get no editable row from the server's definitions.
        EnumSet<PropertyTypeId> hiddenIds = EnumSet.of(PropertyTypeId.ID, PropertyTypeId.OBJECT_TYPE,
                PropertyTypeId.UNKNOWN);
        Predicate<DefinedProperty> byId = new DefinedProperty.NotOneOfIds(hiddenIds);

        Predicate<DefinedProperty> filter = Predicates.and(byId, byUpdatebility);
        Iterable<DefinedProperty> filtered = Iterables.filter(transformed, filter);

        // The document type definition is appended after filtering, so the id and updatability
        // predicates do not apply to it.
        if (docTypeDefnition != null) {
            ArrayList<DefinedProperty> list = Lists.newArrayList(filtered);
            list.add(DefinedProperty.of(docTypeDefnition));
            filtered = list;
        }

        // Guava's sortedCopy is stable, so properties with equal ordinals, for example all
        // unnumbered ones, keep their input order.
        return Ordering.from(definedPropertyComparator).sortedCopy(filtered);
    }

    /**
     * Rows that createTableRow cannot build, returned as null, are dropped, so unsupported types
     * and multi-valued menus get no field. Required rows go first under their header, then
     * optional ones under theirs.
     */
    protected void fillTable(TableLayout tableLayout, List<DefinedProperty> properties) {
        List<TableRow> required = Lists.newArrayList();
        List<TableRow> optional = Lists.newArrayList();
        for (DefinedProperty property : properties) {
            TableRow row = createTableRow(property);
            if (row != null) {
                // The same row layout is inflated for many properties, so its child views share
                // ids; automatic view state saving would mix their values, so state is saved
                // through Bundles keyed by property id instead.
                row.setSaveEnabled(false);
                (property.propertyDefinition.isRequired() ? required : optional).add(row);
            }
        }
        addSection(tableLayout, required, R.string.required_fields, Boolean.FALSE);
        addSection(tableLayout, optional, R.string.optional_fields, Boolean.TRUE);
    }

    /**
     * Adds a header row and then the given rows, tagging each with the section flag. The header
     * carries no property tag, so the table walks skip it, but its TRUE flag lets
     * showOptinalProperties hide the optional header along with its rows.
     */
    @SuppressLint("InflateParams")
    private void addSection(TableLayout table, List<TableRow> tableRows, int textHeaderId, Boolean optional) {
        TableRow headerRow = (TableRow) layoutInflater.inflate(R.layout.property_header_row, null);
        TextView headerLabel = (TextView) headerRow.findViewById(R.id.label);
        headerLabel.setText(textHeaderId);
        headerRow.setTag(R.id.optional_section_row_tag, optional);
        table.addView(headerRow);
        for (TableRow row : tableRows) {
            row.setTag(R.id.optional_section_row_tag, optional);
            table.addView(row);
        }
    }

    /**
     * Builds the row for one property according to its type id and registers readiness checks for
     * required fields unless the dialog is read-only. Returns null for MENU and OBJECT_TYPE
     * properties that are not single-valued and for type ids without a case.
     */
    protected TableRow createTableRow(final DefinedProperty property) {
        TableRow row = null;
        switch (property.propertyTypeId) {
            case BOOLEAN:
                PropertyBooleanDefinition booleanPropertyDefinition = (PropertyBooleanDefinition) property.propertyDefinition;
                row = initTableRow(R.layout.property_row_boolean, property);
                final RadioGroup group = (RadioGroup) row.findViewById(R.id.radio_btn_group);
                group.setSaveEnabled(false);
                initRadioGroup(group, booleanPropertyDefinition);
                // A required boolean counts as ready once either radio button is checked; every
                // change re-evaluates the main action, which must exist by then since there is no
                // null check here.
                if (property.propertyDefinition.isRequired() && !isReadOnly()) {
                    group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            mainActionHelper.evaluateState();
                        }
                    });
                    requiredPropertyReadyStateProviders.add(new ReadyStateProvider() {

                        @Override
                        public boolean isReady() {
                            return group.getCheckedRadioButtonId() != -1;
                        }
                    });
                }
                break;
            case DATETIME:
                // The date and time views keep their calendar as a tag under date_time_tag; that
                // tag, not the shown text, is what restore, output and readiness read. Both start
                // empty with prompt text.
                row = initTableRow(R.layout.property_row_datetime, property);
                final TextView dateView = (TextView) row.findViewById(R.id.date);
                final TextView timeView = (TextView) row.findViewById(R.id.time);
                dateView.setSaveEnabled(false);
                timeView.setSaveEnabled(false);
                PropertyDateTimeDefinition dateTimePropertyDefinition = (PropertyDateTimeDefinition) property.propertyDefinition;
                DateTimeResolution dateTimeResolution = dateTimePropertyDefinition.getDateTimeResolution();
                Log.d(TAG, "createTableRow: dateTimeResolution " + dateTimeResolution);
                setDateToView(null, dateView);
                setTimeToView(null, timeView);
                dateView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Disabling both views on click stops a second picker from opening; they
                        // are re-enabled by onDateSet, onTimeSet or the cancel callbacks, all
                        // found by property id.
                        if (v.isEnabled()) {
                            v.setEnabled(false);
                            timeView.setEnabled(false);
                            final String title = property.propertyDefinition.getDisplayName();
                            // The current calendar, possibly null, is passed as the picker's
                            // starting value together with the property id that the result
                            // callback uses to find this row.
                            final GregorianCalendar initialValue = (GregorianCalendar) v.getTag(R.id.date_time_tag);
                            final String propertyId = property.propertyDefinition.getId();
                            PickDateDialogFragment fragment = PickDateDialogFragment.create(title, initialValue,
                                    propertyId);
                            fragment.show(getChildFragmentManager(), PickDateDialogFragment.TAG);
                        }
                    }
                });
                timeView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (v.isEnabled()) {
                            v.setEnabled(false);
                            dateView.setEnabled(false);
                            final String title = property.propertyDefinition.getDisplayName();
                            final GregorianCalendar initialValue = (GregorianCalendar) v.getTag(R.id.date_time_tag);
                            final String propertyId = property.propertyDefinition.getId();
                            PickTimeDialogFragment fragment = PickTimeDialogFragment.create(title, initialValue,
                                    propertyId);
                            fragment.show(getChildFragmentManager(), PickTimeDialogFragment.TAG);
                        }
                    }
                });
                // A required date/time is ready only when both date and time tags are set; the
                // text watcher fires whenever setDateToView or setTimeToView changes the text,
                // which follows every tag change.
                if (property.propertyDefinition.isRequired() && !isReadOnly()) {
                    TextWatcherStub watcher = new TextWatcherStub() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            mainActionHelper.evaluateState();
                        }
                    };
                    dateView.addTextChangedListener(watcher);
                    timeView.addTextChangedListener(watcher);
                    requiredPropertyReadyStateProviders.add(new ReadyStateProvider() {

                        @Override
                        public boolean isReady() {
                            return dateView.getTag(R.id.date_time_tag) != null
                                    && timeView.getTag(R.id.date_time_tag) != null;
                        }
                    });
                }
                break;
            case DECIMAL:
                row = initTableRow(R.layout.property_row_string, property);
                // Decimal input allows digits and a decimal separator, and the helper applies the
                // definition's minimum and maximum.
                EditText editText = initEditText(property, InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL, row);
                PropertyDecimalDefinition definition = (PropertyDecimalDefinition) property.propertyDefinition;
                InputFilterHelper.setMinMaxValue(editText, definition.getMinValue(), definition.getMaxValue());
                break;
            case INTEGER:
                row = initTableRow(R.layout.property_row_string, property);
                EditText integerEditText = initEditText(property, InputType.TYPE_CLASS_NUMBER, row);
                PropertyIntegerDefinition integerDefinition = (PropertyIntegerDefinition) property.propertyDefinition;
                InputFilterHelper.setMinMaxValue(integerEditText, integerDefinition.getMinValue(), integerDefinition.getMaxValue());
                break;
            case URI:
                row = initTableRow(R.layout.property_row_string, property);
                initEditText(property, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, row);
                break;
            case MENU:
                // Only single-valued menus get a spinner; optional ones get the placeholder as
                // their first entry through prepareChoices.
                if (property.propertyDefinition.getCardinality() == Cardinality.SINGLE) {
                    row = initTableRow(R.layout.property_row_dropdown, property);
                    Spinner spinner = (Spinner) row.findViewById(R.id.spinner);
                    spinner.setSaveEnabled(false);
                    initSpinner(spinner, prepareChoices(property, PROMPT_CHOICE));
                }
                break;
            case OBJECT_TYPE:
                if (property.propertyDefinition.getCardinality() == Cardinality.SINGLE) {
                    row = initTableRow(R.layout.property_row_dropdown, property);
                    Spinner spinner = (Spinner) row.findViewById(R.id.spinner);
                    spinner.setSaveEnabled(false);
                    // Object type choices get no placeholder, so a real type is always selected.
                    final List<Choice<ObjectType>> choices = prepareChoices(property, null);
                    initSpinner(spinner, choices);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Selecting a type whose id differs from the definition's first
                            // default value calls onObjectTypeChanged; picking the default type
                            // again does not. This needs a non-empty default value list.
                            Choice<ObjectType> choice = choices.get(position);
                            ObjectType chosenType = choice.getValue().get(0);
                            ObjectType defaultType = (ObjectType) property.propertyDefinition.getDefaultValue().get(0);
                            if (!chosenType.getId().equals(defaultType.getId())) {
                                onObjectTypeChanged(chosenType);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
                break;
            case NAME:
                row = initTableRow(R.layout.property_row_string, property);
                // NO_INPUT_TYPE keeps the layout's own input type for names, and the title filter
                // is added on top of the length limit set for string definitions.
                EditText nameEditText = initEditTextWithString(property, NO_INPUT_TYPE, row);
                InputFilterHelper.addFilter(nameEditText, new DocumentTitleInputFilter());
                break;
            case EMAIL:
                row = createTableRowWithEditText(property, InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case TEXT:
                row = createTableRowWithEditText(property, InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                break;
            case STRING:
                row = createTableRowWithEditText(property, InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                break;
        }
        return row;
    }

    /**
     * Hook called when the user picks an object type other than the default; empty here.
     */
    protected void onObjectTypeChanged(ObjectType objectType) {
    }

    /**
     * For an optional property with a placeholder, the choices are copied before the placeholder
     * is inserted at index 0, so the definition's own list stays unchanged. Required properties
     * and a null placeholder get the definition's list as is.
     */
    private <T> List<Choice<T>> prepareChoices(DefinedProperty property, Choice<T> promptChoice) {
        @SuppressWarnings("unchecked")
        PropertyDefinition<T> propertyDefinition = (PropertyDefinition<T>) property.propertyDefinition;
        List<Choice<T>> choices = propertyDefinition.getChoices();
        if (!property.propertyDefinition.isRequired() && promptChoice != null) {
            choices = Lists.newArrayList(choices);
            choices.add(0, promptChoice);
        }
        return choices;
    }

    /**
     * Inflates the row, labels it and tags it with its DefinedProperty. The document type
     * definition takes its name and description from string resources; other definitions use the
     * server's texts.
     */
    protected TableRow initTableRow(int layoutResId, DefinedProperty property) {
        TableRow row = (TableRow) layoutInflater.inflate(layoutResId, null);
        TextView labelView = (TextView) row.findViewById(R.id.label);
        labelView.setSaveEnabled(false);
        String propertyName;
        String propertyDescription;
        PropertyDefinition<?> propertyDefinition = property.propertyDefinition;
        if (propertyDefinition instanceof DocumentTypePropertyDefnition) {
            DocumentTypePropertyDefnition docTypePropertyDefnition = (DocumentTypePropertyDefnition) propertyDefinition;
            propertyName = getString(docTypePropertyDefnition.getDisplayNameResId());
            propertyDescription = getString(docTypePropertyDefnition.getDescriptionResId());
        } else {
            propertyName = propertyDefinition.getDisplayName();
            propertyDescription = propertyDefinition.getDescription();
        }
        labelView.setText(propertyName);
        setPropertyHint(labelView, propertyDescription);
        row.setTag(R.id.object_property_tag, property);
        return row;
    }

    /**
     * Only a non-empty description makes the label clickable; the description is kept in the
     * label's tag for the shared click listener.
     */
    protected void setPropertyHint(TextView label, String description) {
        if (!TextUtils.isEmpty(description)) {
            label.setTag(R.id.property_hint_tag, description);
            label.setOnClickListener(propertyLabelClickListener);
        }
    }

    protected final View.OnClickListener propertyLabelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Shows the clicked label's description near the top of the screen through the single
            // reused toast.
            toast.setText(String.valueOf(v.getTag(R.id.property_hint_tag)));
            toast.setGravity(Gravity.TOP, 0, 20);
            toast.show();
        }
    };

    /**
     * Replaces the layout's Yes/No-style labels with the server's choice names only when there are
     * exactly two choices and one with a true and one with a false first value are found;
     * otherwise the layout texts stay.
     */
    private void initRadioGroup(RadioGroup group, PropertyBooleanDefinition propertyDefinition) {
        RadioButton buttonTrue = (RadioButton) group.findViewById(R.id.radio_btn_true);
        RadioButton buttonFalse = (RadioButton) group.findViewById(R.id.radio_btn_false);
        buttonTrue.setSaveEnabled(false);
        buttonFalse.setSaveEnabled(false);
        List<Choice<Boolean>> choices = propertyDefinition.getChoices();
        if (choices != null && choices.size() == 2) {
            Choice<Boolean> choiceTrue = null, choiceFalse = null;
            for (Choice<Boolean> choice : choices) {
                List<Boolean> value = choice.getValue();
                if (value != null && !value.isEmpty()) {
                    if (value.get(0)) {
                        choiceTrue = choice;
                    } else {
                        choiceFalse = choice;
                    }
                }
            }
            if (choiceTrue != null && choiceFalse != null && choiceTrue != choiceFalse) {
                buttonTrue.setText(choiceTrue.getDisplayName());
                buttonFalse.setText(choiceFalse.getDisplayName());
            }
        }
    }

    private TableRow createTableRowWithEditText(DefinedProperty property, int editTextInputType) {
        final TableRow row = initTableRow(R.layout.property_row_string, property);
        initEditTextWithString(property, editTextInputType, row);
        return row;
    }

    /**
     * Adds the string definition's maximum length on top of initEditText, so it may only be used
     * for properties whose definition is a PropertyStringDefinition.
     */
    private EditText initEditTextWithString(DefinedProperty property, int editTextInputType, final TableRow row) {
        EditText editText = initEditText(property, editTextInputType, row);
        PropertyStringDefinition stringPropertyDefinition = (PropertyStringDefinition) property.propertyDefinition;
        InputFilterHelper.setMaxTextLengh(editText, stringPropertyDefinition.getMaxLength());
        return editText;
    }

    /**
     * Finds the row's text field, applies the input type unless it is NO_INPUT_TYPE, and for
     * required editable properties registers a non-blank check.
     */
    private EditText initEditText(DefinedProperty property, int editTextInputType, final TableRow row) {
        final EditText editText = (EditText) row.findViewById(R.id.text);
        editText.setSaveEnabled(false);
        if (editTextInputType != NO_INPUT_TYPE) {
            editText.setInputType(editTextInputType);
        }
        if (property.propertyDefinition.isRequired() && !isReadOnly()) {
            processRequiredPropertyTextView(editText);
        }
        return editText;
    }

    protected <T> void initSpinner(Spinner spinner, List<Choice<T>> choices) {
        ChoiceSpinnerAdapter<T> adapter = new ChoiceSpinnerAdapter<T>(getActivity(), choices);
        spinner.setAdapter(adapter);
    }

    /**
     * Subclasses return true to disable all inputs on restore and to skip registering
     * required-field checks.
     */
    protected boolean isReadOnly() {
        return false;
    }

    /**
     * Adds each property's first default value to inputState only when no value is stored for its
     * id yet, so values already present win over defaults. Values take the same restorable forms
     * that restoreUserInput reads.
     */
    protected static Bundle fillWithDefaultPropertyValues(final Bundle inputState,
            Iterable<DefinedProperty> properties) {
        for (DefinedProperty p : properties) {
            final String id = p.propertyDefinition.getId();
            if (!inputState.containsKey(id)) {
                switch (p.propertyTypeId) {
                    case BOOLEAN:
                        List<Boolean> booleanDefaults = ((PropertyBooleanDefinition) p.propertyDefinition).getDefaultValue();
                        if (booleanDefaults != null && !booleanDefaults.isEmpty()) {
                            inputState.putBoolean(id, booleanDefaults.get(0));
                        }
                        break;
                    case DATETIME:
                        List<GregorianCalendar> dateTimeDefaults = ((PropertyDateTimeDefinition) p.propertyDefinition)
                                .getDefaultValue();
                        if (dateTimeDefaults != null && !dateTimeDefaults.isEmpty()) {
                            GregorianCalendar calendar = dateTimeDefaults.get(0);
                            // The default's instant is copied into a new calendar in the device's
                            // default time zone, and that one calendar serves as both the date
                            // part and the time part.
                            GregorianCalendar fixedTimeZoneCalendar = new GregorianCalendar();
                            fixedTimeZoneCalendar.setTimeInMillis(calendar.getTimeInMillis());
                            inputState.putBundle(id, buildDateTimeBundle(fixedTimeZoneCalendar, fixedTimeZoneCalendar));
                        }
                        break;
                    case DECIMAL:
                    case INTEGER:
                    case URI:
                    case NAME:
                    case EMAIL:
                    case TEXT:
                    case STRING:
                        // Text and number defaults are stored as the toString of their first
                        // value, matching how the edit fields are saved.
                        List<?> defaultValues = p.propertyDefinition.getDefaultValue();
                        if (defaultValues != null && !defaultValues.isEmpty()) {
                            inputState.putString(id, defaultValues.get(0).toString());
                        }
                        break;
                    case MENU: {
                        PropertyStringDefinition psd = (PropertyStringDefinition) p.propertyDefinition;
                        List<String> menuDefaults = psd.getDefaultValue();
                        if (menuDefaults != null && !menuDefaults.isEmpty()) {
                            String defaultMenuValue = menuDefaults.get(0);
                            List<Choice<String>> choices = psd.getChoices();
                            // A menu default is stored as the whole Choice whose first value
                            // equals the default string, since restoreUserInput matches spinner
                            // entries by Choice; with no matching choice nothing is stored.
                            for (Choice<String> c : choices) {
                                List<String> choiceList = c.getValue();
                                if (!choiceList.isEmpty() && defaultMenuValue.equals(choiceList.get(0))) {
                                    inputState.putSerializable(id, c);
                                    break;
                                }
                            }
                        }
                    }
                        break;
                    case OBJECT_TYPE: {
                        DocumentTypePropertyDefnition docTypeDefinition = (DocumentTypePropertyDefnition) p.propertyDefinition;
                        List<ObjectType> objectTypeDefaults = docTypeDefinition.getDefaultValue();
                        if (objectTypeDefaults != null && !objectTypeDefaults.isEmpty()) {
                            ObjectType defaultObjectType = objectTypeDefaults.get(0);
                            List<Choice<ObjectType>> choices = docTypeDefinition.getChoices();
                            // The object type default is stored the same way, as the Choice whose
                            // first value equals the default type.
                            for (Choice<ObjectType> c : choices) {
                                List<ObjectType> choiceList = c.getValue();
                                if (!choiceList.isEmpty() && defaultObjectType.equals(choiceList.get(0))) {
                                    inputState.putSerializable(id, c);
                                    break;
                                }
                            }
                        }
                    }
                        break;
                }
            }
        }
        return inputState;
    }

    /**
     * Pre-fills the name field's value under the id that PropertyTypeId gives for names.
     */
    protected static void fillNameField(Bundle inputState, String name) {
        inputState.putString(PropertyTypeId.getNameId(), name);
    }

    /**
     * Copies values from the input Bundle in state back into the rows and applies read-only mode.
     * state must hold an input Bundle under KEY_INPUT_STATE; rows without a property tag, such as
     * section headers, are skipped.
     */
    protected void restoreUserInput(TableLayout table, Bundle state) {
        Bundle inputState = getInputState(state);
        int count = table.getChildCount();
        for (int childIndex = 0; childIndex < count; childIndex++) {
            TableRow tableRow = (TableRow) table.getChildAt(childIndex);
            DefinedProperty property = (DefinedProperty) tableRow.getTag(R.id.object_property_tag);
            if (property == null) {
                continue;
            }
            PropertyDefinition<?> propertyDefinition = property.propertyDefinition;
            String id = propertyDefinition.getId();
            switch (property.propertyTypeId) {
                case BOOLEAN:
                    RadioGroup group = (RadioGroup) tableRow.findViewById(R.id.radio_btn_group);
                    // A boolean with no stored value leaves both radio buttons unchecked, so a
                    // required boolean stays not ready.
                    if (inputState.containsKey(id)) {
                        group.check(inputState.getBoolean(id) ? R.id.radio_btn_true : R.id.radio_btn_false);
                    }
                    for (int i = 0; i < group.getChildCount(); i++) {
                        group.getChildAt(i).setEnabled(!isReadOnly());
                    }
                    group.setEnabled(!isReadOnly());
                    break;
                case DATETIME:
                    Bundle dateTimeBundle = inputState.getBundle(id);
                    // Both parts are set even if one is null; a null part shows its prompt text
                    // and clears the tag.
                    if (dateTimeBundle != null) {
                        setDateToView(getDate(dateTimeBundle), (TextView) tableRow.findViewById(R.id.date));
                        setTimeToView(getTime(dateTimeBundle), (TextView) tableRow.findViewById(R.id.time));
                    }
                    break;
                case DECIMAL:
                case INTEGER:
                case URI:
                case NAME:
                case EMAIL:
                case TEXT:
                case STRING:
                    EditText editText = (EditText) tableRow.findViewById(R.id.text);
                    editText.setText(inputState.getString(id));
                    editText.setEnabled(!isReadOnly());
                    break;
                case MENU:
                case OBJECT_TYPE:
                    if (propertyDefinition.getCardinality() == Cardinality.SINGLE) {
                        Spinner spinner = (Spinner) tableRow.findViewById(R.id.spinner);
                        Choice<?> selectedChoice = (Choice<?>) inputState.getSerializable(id);
                        // Stays INVALID_POSITION when nothing was saved or the saved value is not among the
                        // spinner's choices; matching uses each choice's first value.
                        int position = AdapterView.INVALID_POSITION;
                        if (selectedChoice != null) {
                            Object selectedChoiceValue = selectedChoice.getValue().get(0);
                            int size = spinner.getCount();
                            for (int k = 0; k < size; k++) {
                                Choice<?> choice = (Choice<?>) spinner.getItemAtPosition(k);
                                if (selectedChoiceValue.equals(choice.getValue().get(0))) {
                                    position = k;
                                    break;
                                }
                            }
                        }
                        // INVALID_POSITION is passed on as is when no stored choice matches.
                        spinner.setSelection(position);
                        spinner.setEnabled(!isReadOnly());
                    }
                    break;
            }
        }
    }

    /**
     * Walks the rows and writes each property's value under its id. With forOutput false the
     * values are restorable forms: Boolean, String, date/time Bundle or Choice. With forOutput
     * true they are typed values to send: Boolean, GregorianCalendar, BigDecimal, BigInteger, a
     * String or list of Strings, or a menu value String, and empty fields are mostly left out.
     */
    protected Bundle putUserInputToBundle(TableLayout table, Bundle inputState, boolean forOutput) {
        Log.v(TAG, "putUserInputToBundle table=" + table + " inputState=" + inputState);
        // Upload dialogs drop blank text values from the output instead of sending empty strings.
        boolean isUploading = this instanceof UploadDocumentPropertiesDialogFragment;
        int count = table.getChildCount();
        for (int i = 0; i < count; i++) {
            TableRow tableRow = (TableRow) table.getChildAt(i);
            DefinedProperty property = (DefinedProperty) tableRow.getTag(R.id.object_property_tag);
            if (property == null) {
                continue;
            }
            PropertyDefinition<?> propertyDefinition = property.propertyDefinition;
            String id = propertyDefinition.getId();
            switch (property.propertyTypeId) {
                case BOOLEAN:
                    RadioGroup group = (RadioGroup) tableRow.findViewById(R.id.radio_btn_group);
                    int checkedBtnId = group.getCheckedRadioButtonId();
                    Boolean value;
                    // Unchecked radio buttons give no value, so nothing is stored in either mode.
                    if (checkedBtnId == -1) {
                        value = null;
                    } else {
                        value = checkedBtnId == R.id.radio_btn_true;
                    }
                    if (forOutput) {
                        if (value != null) {
                            inputState.putSerializable(id, value);
                        }
                    } else {
                        if (value != null) {
                            inputState.putBoolean(id, value);
                        }
                    }
                    break;
                case DATETIME:
                    GregorianCalendar dateCalendar = (GregorianCalendar) tableRow.findViewById(R.id.date).getTag(
                            R.id.date_time_tag);
                    GregorianCalendar timeCalendar = (GregorianCalendar) tableRow.findViewById(R.id.time).getTag(
                            R.id.date_time_tag);
                    // The output calendar takes year, month and day from the date part and hour,
                    // minute and second from the time part; with a date but no time it is midnight
                    // of that day, and with no date nothing is stored.
                    if (forOutput) {
                        if (dateCalendar != null) {
                            int year = dateCalendar.get(Calendar.YEAR);
                            int month = dateCalendar.get(Calendar.MONTH);
                            int day = dateCalendar.get(Calendar.DAY_OF_MONTH);
                            int hour = 0;
                            int minute = 0;
                            int second = 0;
                            if (timeCalendar != null) {
                                hour = timeCalendar.get(Calendar.HOUR_OF_DAY);
                                minute = timeCalendar.get(Calendar.MINUTE);
                                second = timeCalendar.get(Calendar.SECOND);
                            }
                            inputState.putSerializable(id, new GregorianCalendar(year, month, day, hour, minute, second));
                        }
                    } else {
                        // The restorable form keeps both parts separately, even when null, so a
                        // half-set date/time survives recreation.
                        inputState.putBundle(id, buildDateTimeBundle(dateCalendar, timeCalendar));
                    }
                    break;
                case DECIMAL:
                    String decimalText = ((EditText) tableRow.findViewById(R.id.text)).getText().toString();
                    if (forOutput) {
                        if (!decimalText.isEmpty()) {
                            try {
                                inputState.putSerializable(id, new BigDecimal(decimalText));
                            } catch (NumberFormatException e) {
                                // A lone decimal separator is no number; it is left out like an
                                // empty field.
                            }
                        }
                    } else {
                        inputState.putString(id, decimalText);
                    }
                    break;
                case INTEGER:
                    String integerText = ((EditText) tableRow.findViewById(R.id.text)).getText().toString();
                    // An empty integer field is left out of the output; otherwise the text is
                    // parsed into a BigInteger.
                    if (forOutput) {
                        if (!integerText.isEmpty()) {
                            inputState.putSerializable(id, new BigInteger(integerText));
                        }
                    } else {
                        inputState.putString(id, integerText);
                    }
                    break;
                case URI:
                case NAME:
                case EMAIL:
                case TEXT:
                case STRING:
                    String text = ((EditText) tableRow.findViewById(R.id.text)).getText().toString();
                    if (forOutput) {
                        // Output text is trimmed. A single-valued property sends the string; a
                        // multi-valued one is split on commas with parts trimmed and blanks
                        // dropped, so " a, b,,c " becomes the list a, b, c.
                        String str = text.trim();
                        if (isUploading && str.isEmpty()) {
                            // empty values are not sent while uploading
                            break;
                        }
                        if (propertyDefinition.getCardinality() == Cardinality.SINGLE) {
                            inputState.putString(id, str);
                        } else {
                            inputState.putSerializable(
                                    id,
                                    Lists.newArrayList(Splitter.on(',').omitEmptyStrings().trimResults()
                                            .splitToList(str)));
                        }
                    } else {
                        inputState.putString(id, text);
                    }
                    break;
                case MENU:
                case OBJECT_TYPE:
                    if (propertyDefinition.getCardinality() == Cardinality.SINGLE) {
                        Spinner spinner = (Spinner) tableRow.findViewById(R.id.spinner);
                        int selectedItemPosition = spinner.getSelectedItemPosition();
                        // A hidden optional spinner with no selection is read at position 0, which
                        // for an optional menu is the placeholder, so the output omits it.
                        if (selectedItemPosition == AdapterView.INVALID_POSITION && tableRow.getVisibility() == View.GONE) {
                            selectedItemPosition = 0;
                        }
                        final Choice<?> selectedItem = (Choice<?>) spinner.getItemAtPosition(selectedItemPosition);
                        if (forOutput) {
                            // The output is the string form of the choice's first value; the
                            // placeholder's value is never sent.
                            String selectedValue = String.valueOf(selectedItem.getValue().get(0));
                            if (!PROMPT_CHOICE_VALUE.equals(selectedValue)) {
                                inputState.putString(id, selectedValue);
                            }
                        } else {
                            inputState.putSerializable(id, selectedItem);
                        }
                    }
                    break;
            }
        }
        return inputState;
    }

    /**
     * Packs the date and time parts, either of which may be null, into one Bundle read back by
     * getDate and getTime.
     */
    static Bundle buildDateTimeBundle(Calendar dateCalendar, Calendar timeCalendar) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_DATE, dateCalendar);
        bundle.putSerializable(KEY_TIME, timeCalendar);
        return bundle;
    }

    static GregorianCalendar getDate(Bundle dateTimeBundle) {
        return (GregorianCalendar) dateTimeBundle.getSerializable(KEY_DATE);
    }

    static GregorianCalendar getTime(Bundle dateTimeBundle) {
        return (GregorianCalendar) dateTimeBundle.getSerializable(KEY_TIME);
    }

    /**
     * Re-evaluates the main action on each text change and counts the field as ready only when its
     * trimmed text is non-empty, so a field of spaces does not satisfy the requirement. The null
     * check covers changes made before the helper exists.
     */
    private void processRequiredPropertyTextView(final EditText editText) {
        editText.addTextChangedListener(new TextWatcherStub() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mainActionHelper != null) {
                    mainActionHelper.evaluateState();
                }
            }
        });
        requiredPropertyReadyStateProviders.add(new ReadyStateProvider() {

            @Override
            public boolean isReady() {
                return !TextUtils.isEmpty(editText.getText().toString().trim());
            }
        });
    }

    /**
     * Stores the calendar as the view's tag and shows it formatted, or the prompt when null; the
     * view is enabled unless the dialog is read-only.
     */
    private void setTimeToView(GregorianCalendar timeCalendar, final TextView timeView) {
        timeView.setTag(R.id.date_time_tag, timeCalendar);
        if (timeCalendar != null) {
            timeView.setText(DateTimeHelper.formatTime(getActivity(), timeCalendar));
        } else {
            timeView.setText(R.string.set_time_prompt);
        }
        timeView.setEnabled(!isReadOnly());
    }

    /**
     * Same as setTimeToView for the date part, with the date format and date prompt.
     */
    private void setDateToView(GregorianCalendar dateCalendar, final TextView dateView) {
        dateView.setTag(R.id.date_time_tag, dateCalendar);
        if (dateCalendar != null) {
            dateView.setText(DateTimeHelper.formatDate(getActivity(), dateCalendar));
        } else {
            dateView.setText(R.string.set_date_prompt);
        }
        dateView.setEnabled(!isReadOnly());
    }

    /**
     * Puts the picked date into the matching row and re-enables both views that the click had
     * disabled.
     */
    @Override
    public void onDateSet(final GregorianCalendar calendar, final String propertyId) {
        visitPropertyTableRow(propertyId, new PropertyTableRowVisitor() {

            @Override
            public void processPropertyTableRow(TableRow tableRow) {
                setDateToView(calendar, (TextView) tableRow.findViewById(R.id.date));
                enableDateTimeViews(propertyId);
            }
        });
    }

    /**
     * Puts the picked time into the matching row and re-enables both views.
     */
    @Override
    public void onTimeSet(final GregorianCalendar calendar, final String propertyId) {
        visitPropertyTableRow(propertyId, new PropertyTableRowVisitor() {

            @Override
            public void processPropertyTableRow(TableRow tableRow) {
                setTimeToView(calendar, (TextView) tableRow.findViewById(R.id.time));
                enableDateTimeViews(propertyId);
            }
        });
    }

    /**
     * A cancelled picker only re-enables the views, leaving the stored value as it was.
     */
    @Override
    public void onDateSetCancel(String propertyId) {
        enableDateTimeViews(propertyId);
    }

    @Override
    public void onTimeSetCancel(String propertyId) {
        enableDateTimeViews(propertyId);
    }

    /**
     * Enables the date and time views unconditionally; it does not check isReadOnly.
     */
    private void enableDateTimeViews(final String propertyId) {
        visitPropertyTableRow(propertyId, new PropertyTableRowVisitor() {

            @Override
            public void processPropertyTableRow(TableRow tableRow) {
                tableRow.findViewById(R.id.date).setEnabled(true);
                tableRow.findViewById(R.id.time).setEnabled(true);
            }
        });
    }

    /**
     * Applies the visitor to the first row whose property id equals propertyId and stops; with no
     * match nothing happens. Needs the dialog and its root table to exist.
     */
    private void visitPropertyTableRow(final String propertyId, PropertyTableRowVisitor visitor) {
        TableLayout table = (TableLayout) getDialog().findViewById(R.id.root);
        int count = table.getChildCount();
        for (int i = 0; i < count; i++) {
            TableRow tableRow = (TableRow) table.getChildAt(i);
            DefinedProperty property = (DefinedProperty) tableRow.getTag(R.id.object_property_tag);
            if (property != null) {
                PropertyDefinition<?> propertyDefinition = property.propertyDefinition;
                if (propertyDefinition.getId().equals(propertyId)) {
                    visitor.processPropertyTableRow(tableRow);
                    return;
                }
            }
        }
    }

    /**
     * Returns savedInstanceState when not null, otherwise lastOutState, otherwise a new empty
     * Bundle; for example a null saved state after an earlier onSaveInstanceState returns that
     * earlier Bundle.
     */
    protected Bundle getState(Bundle savedInstanceState) {
        Iterable<Bundle> result = Iterables.filter(Lists.newArrayList(savedInstanceState, lastOutState),
                Predicates.<Bundle>notNull());
        return result.iterator().hasNext() ? result.iterator().next() : new Bundle();
    }

    /**
     * Reuses the single toast with a long duration at the bottom centre, keeping its current
     * offsets.
     */
    protected void showToast(int msgId) {
        toast.setText(msgId);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, toast.getXOffset(), toast.getYOffset());
        toast.show();
    }

    /**
     * Lets subclasses add readiness checks for their own inputs to the list the main action helper
     * uses.
     */
    protected void addRequiredPropertyReadyStateProvider(ReadyStateProvider provider) {
        this.requiredPropertyReadyStateProviders.add(provider);
    }

    /**
     * Shows or hides only the rows whose section tag is TRUE, meaning the optional header and its
     * rows; required rows and untagged views are left alone.
     */
    private void showOptinalProperties(View view, boolean show) {
        TableLayout table = (TableLayout) view.findViewById(R.id.root);
        int count = table.getChildCount();
        for (int i = 0; i < count; i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            Object isOptinal = row.getTag(R.id.optional_section_row_tag);
            if (isOptinal != null && Boolean.TRUE.equals(isOptinal)) {
                row.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * True once the show-all button is hidden; requires initShowAllPropertiesButton to have set
     * the button.
     */
    protected boolean isShowingAllProperties() {
        return showAllPropertiesBtn.getVisibility() == View.GONE;
    }
}
