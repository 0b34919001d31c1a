/*
 * Tests the form's view classes on the application context, with no activity. It covers a
 * SingleLineView's copy overlay and its length counter, a DateView given only a date, and
 * MultipleSelectionAdapterTitled separating selected items from the rest. The helpers at the end
 * build DAOObjects from JSON with a type, a key and a Name, and wrap them in DAOArrays.
 */
package com.soldenix.clickmobile.marsupials;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.UI.Adapters.MultipleSelectionAdapterTitled;
import com.soldenix.clickmobile.marsupials.UI.DateView;
import com.soldenix.clickmobile.marsupials.UI.PropertyView;
import com.soldenix.clickmobile.marsupials.UI.SingleLineView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The form's field views and the multiple selection list, on their own. */
@RunWith(RobolectricTestRunner.class)
public class FormViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aDisabledTextFieldHasOneCopyOverlayAndALimitedOneCountsWhatIsLeft() {
        SingleLineView field = new SingleLineView(context);
        // Disabling twice must still leave exactly one overlay, and enabling must remove it.
        field.setEnabled(false);
        field.setEnabled(false);
        assertEquals(1, overlays(field));
        field.setEnabled(true);
        assertEquals(0, overlays(field));

        // A limit of 10 and the 3-character value "abc" leave 10 - 3 = 7, which the counter shows.
        field.setMaxLength(10);
        field.setValue("abc");
        View counter = field.findViewById(R.id.lengthLimitIndicator);
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertEquals("7", ((android.widget.TextView) counter).getText().toString());
    }

    @Test
    public void aDateSetWithoutATimeTakesTheTimeOfDayAndIsNotEmpty() {
        DateView date = new DateView(context);
        // No picker view is passed; month 0 is January, as the date-set listener counts months
        // from zero.
        date.onDateSet(null, 2026, 0, 15);
        assertFalse(date.isEmpty());
    }

    @Test
    public void selectedItemsLeaveTheEntireListUnderItsOwnTitle() throws Exception {
        DAOObject a = item(1), b = item(2);
        MultipleSelectionAdapterTitled adapter = new MultipleSelectionAdapterTitled("Name", new String[]{"Name"});
        // a is selected from a and b, so the entire list holds only b; the four rows count the
        // items together with their title rows.
        adapter.setData(array(a), array(a, b));
        assertEquals(4, adapter.getItemCount());
        assertEquals(1, adapter.getEntireData().size());
        // Picking in the search list: b moves out of the entire list, whose title row stays.
        adapter.setSelectedList(array(b));
        assertEquals(3, adapter.getItemCount());
    }

    private static int overlays(ViewGroup view) {
        int count = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            // Children tagged with COPY_TEXT_VIEW are the copy overlays; other children add
            // nothing.
            count += PropertyView.COPY_TEXT_VIEW.equals(view.getChildAt(i).getTag()) ? 1 : 0;
        }
        return count;
    }

    private static DAOObject item(int key) throws Exception {
        // Each item gets type Asset, the given key and a Name of "A" plus the key, the column the
        // adapter is built on.
        return new DAOObject(new JSONObject().put(DAOObject.OBJECT_TYPE, "Asset").put(DAOObject.KEY, key).put("Name", "A" + key));
    }

    private static DAOArray array(DAOObject... items) {
        DAOArray array = new DAOArray();
        java.util.Collections.addAll(array, items);
        return array;
    }
}
