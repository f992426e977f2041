/*
 * Checks ServiceListAdapter on a real RecyclerView under Robolectric. It binds three rows, lays
 * the list out at a fixed size so every row view exists, and then reads each row's text views by
 * resource-id name. It verifies the label and colour for each status, that a row click reports its
 * position to itemClickListener, and that clearItems empties both the adapter and the caller's
 * list.
 */
package app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.dordetor.sdkxy.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class ServiceListAdapterTest {
    /**
     * Gives every row the same date and sort, so only subject and status differ between rows.
     */
    private static ServiceItem item(String subject, String status) {
        ServiceItem item = new ServiceItem();
        item.date = "2026-12-01";
        item.sort = "儲值";
        item.subject = subject;
        item.status = status;
        return item;
    }

    private static String text(RecyclerView list, int row, String id) {
        View view = list.getChildAt(row);
        // Looks ids up by name at run time, so the test needs no generated R class.
        return ((TextView) view.findViewById(view.getResources().getIdentifier(id, "id", view.getContext().getPackageName()))).getText().toString();
    }

    private static int statusColor(RecyclerView list, int row) {
        View view = list.getChildAt(row);
        return ((TextView) view.findViewById(view.getResources().getIdentifier("serviceStatus", "id", view.getContext().getPackageName()))).getCurrentTextColor();
    }

    @Test
    public void rowsShowTheItemsAndTheirStatusAClickReachesTheListenerAndClearEmpties() {
        MainActivity activity = Host.launch().get();
        List<ServiceItem> items = new ArrayList<>(List.of(item("未收到鑽石", "0"), item("帳號問題", "1"), item("活動序號", "2")));
        ServiceListAdapter adapter = new ServiceListAdapter(activity, items);
        List<Integer> clicked = new ArrayList<>();
        adapter.itemClickListener = (view, position) -> clicked.add(position);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // Without an explicit measure and layout the RecyclerView has no size and creates no rows;
        // at 800 by 1200 px all three rows are laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);

        assertEquals(3, list.getChildCount());
        assertEquals("2026-12-01", text(list, 0, "serviceDate"));
        assertEquals("儲值", text(list, 0, "serviceSort"));
        assertEquals("帳號問題", text(list, 1, "serviceSubject"));
        // Statuses 0, 1 and 2 are checked in row order, each with its own label and text colour.
        assertEquals("待回覆", text(list, 0, "serviceStatus"));
        assertEquals(Color.parseColor("#e05f0a"), statusColor(list, 0));
        assertEquals("已結案", text(list, 1, "serviceStatus"));
        assertEquals(Color.BLACK, statusColor(list, 1));
        assertEquals("客服已回覆", text(list, 2, "serviceStatus"));
        assertEquals(Color.parseColor("#00d38e"), statusColor(list, 2));

        list.getChildAt(2).performClick();
        // Clicking row 2 reports position 2, exactly once.
        assertEquals(List.of(2), clicked);

        adapter.clearItems();
        assertEquals(0, adapter.getItemCount());
        // The caller's list is empty as well, so clearItems empties the list it was given rather
        // than a copy.
        assertTrue(items.isEmpty());
    }
}
