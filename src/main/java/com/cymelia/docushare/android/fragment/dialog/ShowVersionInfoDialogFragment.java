/*
 * Shows the CMIS properties of one document version as a read-only table in a dialog.
 * createAndShow puts the version into the fragment arguments, and onCreate reads it back along
 * with a saved flag telling whether the extra properties were expanded. onViewCreated filters the
 * version's properties through two predicates and inserts one row per match right after the
 * matching header row. The second group starts hidden unless that flag is set; the "show all"
 * button reveals it and sets the flag, which onSaveInstanceState carries across recreation.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.DateTimeHelper;
import com.cymelia.docushare.android.helpers.Fragments;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

/**
 * Dialog fragment that is used to show version info
 */
public class ShowVersionInfoDialogFragment extends WideDialogFragment {
	
	private static final String TAG = ShowVersionInfoDialogFragment.class.getSimpleName();
	
	/**
	 * Both keys are prefixed with TAG so they cannot clash with other entries in the shared
	 * argument and state bundles.
	 */
	private static final String KEY_VERSION = TAG + ".version";
	private static final String KEY_OTHER_PROPERTIES_SHOWN = TAG + ".other_properties_shown";
	
	/**
	 * Rows appear in the order of version.getProperties(), not in the order of this list, because
	 * the filter keeps the source order. cmis:creationDate is in both lists, so it is shown in
	 * both groups.
	 */
	private static final ArrayList<String> GENERAL_PROPERTIES_IDS = Lists.newArrayList(
			"cmis:name",
			"cmis:lastModificationDate",
			"cmis:versionLabel",
			"cmis:creationDate");
	
	private static final ArrayList<String> OTHER_PROPERTIES_IDS = Lists.newArrayList(
			"cmis:contentStreamFileName",
			"cmis:objectId",
			"cmis:contentStreamLength",
			"cmis:baseTypeId",
			"cmis:contentStreamMimeType",
			"cmis:creationDate",
			"cmis:isLatestVersion");
	
	/**
	 * Matches a property by its id only; display name and type play no part in the choice.
	 */
	private static final Predicate<Property<?>> GENERAL_PROPERTIES_PREDICATE = 
			new Predicate<Property<?>>() {
				@Override
				public boolean apply(Property<?> input) {
					return GENERAL_PROPERTIES_IDS.contains(input.getId());
				}
			};
			
	private static final Predicate<Property<?>> OTHER_PROPERTIES_PREDICATE = 
			new Predicate<Property<?>>() {
				@Override
				public boolean apply(Property<?> input) {
					return OTHER_PROPERTIES_IDS.contains(input.getId());
				}
			};
			
	/**
	 * The cast throws ClassCastException if the given Document implementation is not Serializable.
	 */
	public static void createAndShow(FragmentManager fragmentManager, Document version) {
		Bundle args = new Bundle();
		args.putSerializable(KEY_VERSION, (Serializable) version);
		Fragments.show(fragmentManager, new ShowVersionInfoDialogFragment(), TAG, args);
	}
	
	private Document version;	
	
	private LayoutInflater layoutInflater;
	
	private boolean otherPropertiesShown;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Relies on the arguments set by createAndShow; a fragment built any other way has no
		// version here.
		version = (Document) getArguments().getSerializable(KEY_VERSION);
		
		layoutInflater = getActivity().getLayoutInflater();
		
		// On first creation the flag keeps its default of false, so the other properties start
		// hidden.
		if (savedInstanceState != null)
			otherPropertiesShown = savedInstanceState.getBoolean(KEY_OTHER_PROPERTIES_SHOWN);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the shared dialog frame first, then attaches this dialog's table into its
		// content_wrapper, so the title and buttons come from the frame.
		View v = layoutInflater.inflate(R.layout.dialog, container, false);
		layoutInflater.inflate(R.layout.dialog_content_show_version_info, 
				(ViewGroup) v.findViewById(R.id.content_wrapper), true);
		return v;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		TextView titleView = (TextView) view.findViewById(R.id.title);
		titleView.setText(version.getName());
		titleView.setTypeface(DocuShareApp.get(getActivity()).typefaceRobotoThin);
		
		final TableLayout table = (TableLayout) view.findViewById(R.id.table);
		
		TableRow generalPropertiesHeader = (TableRow) table.findViewById(R.id.general_properties_header);
		
		Collection<Property<?>> generalProperties = 
				Collections2.filter(version.getProperties(), GENERAL_PROPERTIES_PREDICATE);
		
		// Each ++index places the next row just after the previous one. With the header at child
		// 0, four matches land at 1, 2, 3 and 4. A missing header gives -1, so the first row goes
		// to child 0.
		int index = findIndexOfRow(table, generalPropertiesHeader);
		
		for (Property<?> property : generalProperties) {
			TableRow row = (TableRow) layoutInflater.inflate(R.layout.property_row_readonly, null);
			TextView label = (TextView) row.findViewById(R.id.label);
			// Every row reuses the same label and value ids, so saved view state would collide
			// between rows; the text is rebuilt from the version each time instead.
			label.setSaveEnabled(false);
			label.setText(property.getDisplayName());
			TextView value = (TextView) row.findViewById(R.id.value);
			value.setSaveEnabled(false);
			value.setText(mapPropertyValueToString(property.getType(), property.getValue()));
			table.addView(row, ++index);
		}
		
		TableRow otherPropertiesHeader = (TableRow) table.findViewById(R.id.other_properties_header);
		// The same visibility is applied to the header and to every row of this group, so the
		// group shows or hides as a unit.
		int otherPropertiesVisibility = otherPropertiesShown ? View.VISIBLE : View.GONE;
		otherPropertiesHeader.setVisibility(otherPropertiesVisibility);
		
		Collection<Property<?>> otherProperties = 
				Collections2.filter(version.getProperties(), OTHER_PROPERTIES_PREDICATE);
		
		index = findIndexOfRow(table, otherPropertiesHeader);
		
		for (Property<?> property : otherProperties) {
			TableRow row = (TableRow) layoutInflater.inflate(R.layout.property_row_readonly, null);
			row.setVisibility(otherPropertiesVisibility);
			TextView label = (TextView) row.findViewById(R.id.label);
			label.setSaveEnabled(false);
			label.setText(property.getDisplayName());
			TextView value = (TextView) row.findViewById(R.id.value);
			value.setSaveEnabled(false);
			value.setText(mapPropertyValueToString(property.getType(), property.getValue()));
			table.addView(row, ++index);
		}
		
		Button showAllPropertiesBtn = (Button) view.findViewById(R.id.btn_show_all_properties);
		
		// After restoring an expanded state, the button stays hidden because there is nothing left
		// to reveal.
		if (otherPropertiesShown)
			showAllPropertiesBtn.setVisibility(View.GONE);
		
		showAllPropertiesBtn.setOnClickListener(new ClickListener() {
			@Override
			protected void click(View v) {				
			    // Setting the flag here lets onSaveInstanceState keep the expanded state across
			    // recreation.
			    otherPropertiesShown = true;
			    
			    v.setVisibility(View.GONE);
			    
			    TableRow otherPropertiesHeader = (TableRow) table.findViewById(R.id.other_properties_header);
			    
			    int otherPropertiesHeaderIndex = findIndexOfRow(table, otherPropertiesHeader);
			    
			    int len = table.getChildCount();
			    // Everything from the header to the table's last child becomes visible, including
			    // any row that follows this group.
			    for (int i = otherPropertiesHeaderIndex; i < len; i++)
			    	table.getChildAt(i).setVisibility(View.VISIBLE);
			}
		});
		
		Button okButton = (Button) view.findViewById(R.id.btn_positive);
		okButton.setText(R.string.ok);
		okButton.setOnClickListener(new ClickListener() {
			@Override
			protected void click(View v) {
				dismiss();
			}
		});		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title comes from the layout's own title view, so the window title bar is removed.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_OTHER_PROPERTIES_SHOWN, otherPropertiesShown);
	}
	
	private String mapPropertyValueToString(PropertyType propertyType, Object propertyValue) {
		// A property without a value shows as an empty cell rather than the text "null".
		if (propertyValue == null)
			return "";
		
		switch (propertyType) {
		case STRING:
		case HTML:
		case ID:
		case URI:
			return String.valueOf(propertyValue);
		case BOOLEAN:
			return ((Boolean) propertyValue).toString();
		case INTEGER:
			return ((BigInteger) propertyValue).toString();
		case DECIMAL:
			return ((BigDecimal) propertyValue).toString();
		case DATETIME:
			// DATETIME values are cast to GregorianCalendar and formatted for the activity's
			// locale settings through DateTimeHelper.
			return DateTimeHelper.formatDateTime(getActivity(), (GregorianCalendar) propertyValue);
		default:
			// Any other type throws, which aborts building the view.
			throw new IllegalArgumentException("unexpected property type " + propertyType);
		}
	}
	
	/**
	 * Compares children by identity and returns -1 when the row is not a direct child of the
	 * table.
	 */
	private int findIndexOfRow(TableLayout table, TableRow row) {
		int index = -1;
		
		int size = table.getChildCount();
		
		for (int i = 0; i < size; i++) {
			if (table.getChildAt(i) == row) {
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	@Override
	public void onDestroyView() {
		// Clear the dismiss message before the view is destroyed
        if (getDialog() != null)
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
	
}
