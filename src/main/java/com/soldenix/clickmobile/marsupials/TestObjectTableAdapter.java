package com.soldenix.clickmobile.marsupials;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Each item pairs a table name with a property name the user can edit in the row.
 */
public class TestObjectTableAdapter extends ArrayAdapter<Pair<String, String>>
{

	public TestObjectTableAdapter(Context context, ArrayList<Pair<String, String>> values)
	{
		super(context, 0, values);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Pair<String, String> item = getItem(position);

		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null)
		{
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.rows_table_list, parent, false);
		}

		// Lookup view for data population
		TextView tableNamePropName = (TextView) convertView.findViewById(R.id.tableName);
		// Lookup view for data population
		final EditText propName = (EditText) convertView.findViewById(R.id.propValueName);
		// Populate the data into the template view using the data object
		tableNamePropName.setText(item.first);
		// Populate the data into the template view using the data object
		propName.setText(item.second);


		// Define the action of the "row" in the listview
		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Bundle bundle = new Bundle();
				bundle.putString("ObjectName", item.first);
				// The property name is read when tapped, so edits typed into the field are passed
				// on.
				bundle.putString("propName", propName.getText().toString());

				Intent intent = new Intent(getContext(), ItemsListActivity.class);

				intent.putExtras(bundle);
				getContext().startActivity(intent);
			}
		});

		return convertView;
	}
}
