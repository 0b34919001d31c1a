/*
 * Renders each (property name, TestObject) pair as a row showing that property's value through
 * getPropertyByName. The row's delete button builds an id filter and calls SQLiteDB.DeleteData
 * with the object's type, and removes the row from the adapter when the delete reports success.
 * Tapping the row opens ObjectDetailsActivity for that object's type and id.
 */
package com.soldenix.clickmobile.marsupials;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.soldenix.clickmobile.marsupials.Database.SQLiteDB;

import java.util.ArrayList;

public class TestObjectItemsAdapter extends ArrayAdapter<Pair<String, TestObject>>
{
	public TestObjectItemsAdapter(Context context, ArrayList<Pair<String, TestObject>> values)
	{
		super(context, 0, values);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// first names the property to show and second is the object, so rows can show different
		// properties.
		final Pair<String, TestObject> item = getItem(position);
		final TestObject testObject = item.second;
		final String propName = item.first;

		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null)
		{
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.rows_items_list, parent, false);
		}
		// Lookup view for data population
		TextView propValueName = (TextView) convertView.findViewById(R.id.propValueName);
		// Populate the data into the template view using the data object
		propValueName.setText(testObject.getPropertyByName(propName));

		// Listeners are set again on every getView, so a recycled row acts on its current item and
		// not on the one it showed before.
		ImageButton deleteAction = (ImageButton) convertView.findViewById(R.id.deleteItem);
		deleteAction.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// The filter is built as column, operator and value in sequence, for example
					// "id", "=", "42" for id 42.
					ArrayList<Object> filters = new ArrayList<>();
					filters.add("id");
					filters.add("=");
					filters.add(testObject.id);

					// A new SQLiteDB is constructed with the context and "test" on each click.
					SQLiteDB sqLiteDB = new SQLiteDB(TestObjectItemsAdapter.this.getContext(), "test");

					// The object's type is passed as the first argument, together with the
					// filters.
					sqLiteDB.DeleteData(testObject.type, filters, new ICallback<Integer>()
					{
						@Override
						public void onSuccess(Integer result)
						{
							// The row leaves the list only after the delete succeeds, and onError
							// leaves the list as it was.
							TestObjectItemsAdapter.this.remove(item);
							TestObjectItemsAdapter.this.notifyDataSetChanged();
						}

						@Override
						public void onError(Exception error)
						{

						}
					});
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});

		// Define the action of the "row" in the listview
		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Bundle bundle = new Bundle();
				// The ObjectName and itemId keys carry the object's type and id to
				// ObjectDetailsActivity.
				bundle.putString("ObjectName", testObject.type);
				bundle.putString("itemId", testObject.id);

				Intent intent = new Intent(getContext(), ObjectDetailsActivity.class);

				intent.putExtras(bundle);
				getContext().startActivity(intent);
			}
		});


		return convertView;
	}

}
